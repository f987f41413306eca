/*
 * Places an ElevationProfileView between two empty spacer views in a horizontal row, so horizontal
 * padding becomes spacer width beside the profile.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class ElevationProfileLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val leftSpacer: View = View(context)
    private val rightSpacer: View
    val elevationProfileView: ElevationProfileView

    init {
        orientation = HORIZONTAL
        addView(leftSpacer)
        elevationProfileView = ElevationProfileView(context)
        addView(elevationProfileView)
        rightSpacer = View(context)
        addView(rightSpacer)
    }

    /**
     * Left padding becomes both the left spacer's width and the profile's left padding, while
     * right padding only sets the right spacer's width. For example, setPadding(16, 8, 24, 8)
     * gives this layout (0, 8, 0, 8), a 16 px left spacer, profile padding (16, 8, 0, 8) and a 24
     * px right spacer.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(0, top, 0, bottom)
        elevationProfileView.setPadding(left, top, 0, bottom)
        leftSpacer.layoutParams = leftSpacer.layoutParams.apply {
            width = left
        }
        rightSpacer.layoutParams = rightSpacer.layoutParams.apply {
            width = right
        }
    }
}
