package com.zendelix.framework.util

import android.content.Context
import com.zendelix.framework.display.DisplayUtils

object ScreenUtils {

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = DisplayUtils.dpToPx(context, dp)

    /** Height of the system navigation bar in pixels, or 0 when there is none. */
    @JvmStatic
    fun getNavigationBarHeight(context: Context?): Int {
        val resources = context?.resources ?: return 0
        val resId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
    }
}
