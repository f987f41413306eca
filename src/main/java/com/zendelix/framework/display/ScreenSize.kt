/*
 * Takes a snapshot of the display's pixel width and height from a Context's resources when it is
 * created.
 */
package com.zendelix.framework.display

import android.content.Context
import android.util.DisplayMetrics
import kotlin.jvm.JvmStatic

class ScreenSize private constructor(metrics: DisplayMetrics) {

    val width: Int = metrics.widthPixels
    val height: Int = metrics.heightPixels

    companion object {

        @JvmStatic
        fun fromContext(context: Context): ScreenSize {
            val metrics = context.resources.displayMetrics
            return ScreenSize(metrics)
        }
    }
}
