/*
 * Kotlin extension forms of the DisplayUtils dp conversions, with the receiver as context.
 */
package com.zendelix.framework.display

import android.content.Context

fun Context.dpToPx(dp: Float): Float = DisplayUtils.dpToPx(this, dp)

fun Context.dpToPixelSize(dp: Float): Int = DisplayUtils.dpToPixelSize(this, dp)
