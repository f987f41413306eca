package com.zendelix.framework.display

import android.content.res.Resources
import kotlin.jvm.JvmStatic

enum class Density constructor(val rawValue: String) {

    DEFAULT("1x"),
    XDPI("2x"),
    XXDPI("3x"),
    XXXDPI("4x");

    /**
     * Builds the image file name suffix for a given density.
     *
     * [XXXDPI] uses the suffix of [XXDPI].
     */
    val suffix: String
        get() = if (this == DEFAULT) {
            ".png"
        } else "@" + (if (this == XXXDPI) XXDPI else this).rawValue + ".png"

    companion object {

        /**
         * Builds the density from a [Resources] object.
         */
        @JvmStatic
        fun fromResources(resources: Resources): Density {
            val metrics = resources.displayMetrics
            return fromDpi(metrics.densityDpi)
        }

        /**
         * Maps a screen density in dpi to a [Density].
         */
        private fun fromDpi(dpi: Int): Density {
            // Boundaries are exclusive: 480 dpi maps to XXDPI and 320 dpi to XDPI.
            return if (dpi > 480) {
                Density.XXXDPI
            } else if (dpi > 320) {
                Density.XXDPI
            } else if (dpi > 240) {
                Density.XDPI
            } else {
                Density.DEFAULT
            }
        }
    }
}
