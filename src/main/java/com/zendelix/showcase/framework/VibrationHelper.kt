/*
 * Turns a context into a short one-shot vibration. The three public entry points differ only in
 * length (80, 20 or 40 ms), and each passes its length to the private method, which checks for a
 * vibrator and picks the API by platform level. HapticFeedback sends clicks to the 20 ms pulse and
 * long clicks to the 40 ms pulse.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short vibrations as feedback for map and recorder events; silent on devices without a vibrator.
 */
object VibrationHelper {

    private const val LIGHT_MS = 20L
    private const val MEDIUM_MS = 40L
    private const val DEFAULT_MS = 80L

    @JvmStatic
    fun vibrate(context: Context?) = vibrate(context, DEFAULT_MS)

    @JvmStatic
    fun vibrateLight(context: Context?) = vibrate(context, LIGHT_MS)

    @JvmStatic
    fun vibrateMedium(context: Context?) = vibrate(context, MEDIUM_MS)

    private fun vibrate(context: Context?, millis: Long) {
        // A null context, or a service that is not a Vibrator, ends the call through the safe cast
        // and the elvis return.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(millis)
        }
    }
}

/**
 * Touch feedback of the planner's map taps.
 */
object HapticFeedback {

    @JvmStatic
    fun click(context: Context?) = VibrationHelper.vibrateLight(context)

    @JvmStatic
    fun longClick(context: Context?) = VibrationHelper.vibrateMedium(context)
}
