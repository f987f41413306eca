package com.zendelix.framework.display

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.TypedValue
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.roundToInt

object DisplayUtils {

    /**
     * Converts a dp value to pixel.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float {
        // The result stays fractional; use dpToPixelSize for a whole pixel count.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    /**
     * Converts a dp value to a rounded pixel size.
     */
    @JvmStatic
    fun dpToPixelSize(context: Context, dp: Float): Int {
        return dpToPx(context, dp).roundToInt()
    }

    /**
     * Converts an sp value to pixel.
     */
    fun spToPx(context: Context, sp: Float): Float {
        // The input is treated as sp and scaled by the font scale, so the result is pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)
    }

    /**
     * Converts a pixel value to sp.
     */
    fun pxToSp(context: Context, px: Float): Float {
        // scaledDensity includes the user's font scale, so this is the inverse of spToPx.
        return px / context.resources.displayMetrics.scaledDensity
    }

    /**
     * The top of the visible display frame of the activity's window.
     *
     * @param activity is required to get the decorView
     * @return the top of the visible screen, or -1 without an activity
     */
    @JvmStatic
    fun getVisibleTop(activity: Activity?): Int {
        if (activity == null) {
            return -1
        }
        val rect = Rect()
        val decorView = activity.window.decorView
        decorView.getWindowVisibleDisplayFrame(rect)
        return rect.top
    }

    /**
     * Reads the platform "status_bar_height" dimension; returns -1 without a context or when the
     * resource is not found.
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int {
        if (context == null) {
            return -1
        }

        val resId: Int = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else -1
    }

    /**
     * Resolves the theme's actionBarSize attribute; returns -1 when the theme does not define it.
     */
    @JvmStatic
    fun getActionBarHeight(context: Context): Int {
        val actionBarHeight: Int
        val typedValue = TypedValue()
        actionBarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        } else {
            -1
        }
        return actionBarHeight
    }

    @JvmStatic
    fun getToolbarHeight(context: Context): Int {
        // A fixed 56 dp, independent of the theme; for example 168 px at density 3.
        return dpToPixelSize(context, 56f)
    }

    /**
     * Returns the longer display side in dp; for example 1080x2400 px at density 3 gives 800.
     */
    fun getMaxDpDimension(activity: Activity): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)

        return max(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density).toInt()
    }
}
