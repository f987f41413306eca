/*
 * Gives the pager a fixed height of three quarters of the smaller screen dimension, whatever
 * height its parent offers.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import com.zendelix.framework.display.ScreenSize
import kotlin.math.min

class HeightWrapViewPager(context: Context, attributeSet: AttributeSet) : ViewPager(
    context,
    attributeSet
) {
    /**
     * The parent's heightMeasureSpec is ignored, while the width passes through. For a 1080 by
     * 1920 screen, min is 1080 and 1080 * 3 / 4 = 810.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val screenSize = ScreenSize.fromContext(context)
        val minSize = min(screenSize.width, screenSize.height) * 3 / 4
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY)
        )
    }
}
