package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils

/**
 * A horizontal divider line one dp high. [marginTop] and [marginBottom] add the vertical view
 * margin above or below the line.
 */
class DividerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val lineHeight = DisplayUtils.dpToPixelSize(context, 1f)

    constructor(context: Context, marginTop: Boolean, marginBottom: Boolean) : this(context) {
        val margin = resources.getDimensionPixelSize(R.dimen.view_vertical_margin)
        setPadding(0, if (marginTop) margin else 0, 0, if (marginBottom) margin else 0)
    }

    private val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.oa_gray_divider) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            lineHeight + paddingTop + paddingBottom
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, paddingTop.toFloat(), width.toFloat(), (paddingTop + lineHeight).toFloat(), paint)
    }
}
