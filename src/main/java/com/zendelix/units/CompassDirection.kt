/*
 * Maps latitudes, longitudes and integer bearings onto eight compass points and turns each point
 * into a localized short or long label from string resources. The companion's finders pick a
 * constant, and format reads the chosen resource through a Context; bearings pass through
 * normalizeDegrees before the sector lookup.
 */
package com.zendelix.units

import android.content.Context
import com.zendelix.resources.R

@Suppress("MemberVisibilityCanBePrivate", "unused")
public enum class CompassDirection(
    private val code: String,
    private val resIdShort: Int,
    private val resIdLong: Int,
) {

    NORTH("N", R.string.oad2_units_n, R.string.oad2_units_north),
    SOUTH("S", R.string.oad2_units_s, R.string.oad2_units_south),
    EAST("E", R.string.oad2_units_e, R.string.oad2_units_east),
    WEST("W", R.string.oad2_units_w, R.string.oad2_units_west),
    NORTH_EAST("NE", R.string.oad2_units_ne, R.string.oad2_units_north_east),
    SOUTH_EAST("SE", R.string.oad2_units_se, R.string.oad2_units_south_east),
    NORTH_WEST("NW", R.string.oad2_units_nw, R.string.oad2_units_north_west),
    SOUTH_WEST("SW", R.string.oad2_units_sw, R.string.oad2_units_south_west),
    ;

    /**
     * Only ACCESSIBILITY_LABEL reads the long name; STANDARD and every other OutputFormat fall to
     * the short resource.
     */
    public fun format(
        context: Context,
        outputFormat: OutputFormat = OutputFormat.STANDARD,
    ): String = when (outputFormat) {
        OutputFormat.ACCESSIBILITY_LABEL -> context.getString(resIdLong)
        else -> context.getString(resIdShort)
    }

    public companion object {

        /**
         * Retrieve a CompassDirection from latitude degrees.
         */
        public fun fromLatitude(value: Double): CompassDirection = if (value < 0) SOUTH else NORTH

        /**
         * Retrieve a CompassDirection from longitude degrees.
         */
        public fun fromLongitude(value: Double): CompassDirection = if (value < 0) WEST else EAST

        /**
         * Retrieve the correct CompassDirection from a given bearing.
         */
        public fun fromBearing(degrees: Int): CompassDirection {
            // Each sector spans about 45 degrees: 100 stays 100 and gives EAST, and -30 becomes
            // 330 and gives NORTH_WEST. Zero matches no range and lands in else, so 0, 360 and
            // 1..22 all give NORTH.
            when (normalizeDegrees(degrees)) {
                in 23 until 68 -> return NORTH_EAST
                in 68 until 112 -> return EAST
                in 112 until 157 -> return SOUTH_EAST
                in 157 until 202 -> return SOUTH
                in 202 until 247 -> return SOUTH_WEST
                in 247 until 292 -> return WEST
                in 292 until 337 -> return NORTH_WEST
                in 337..359 -> return NORTH
                in 1 until 23 -> return NORTH
                else -> return NORTH
            }
        }

        /**
         * Adds 360 until the value is non-negative and then takes the remainder, giving 0..359;
         * for example -30 becomes 330 and 725 becomes 5.
         */
        public fun normalizeDegrees(degrees: Int): Int {
            var newDegrees = degrees
            while (newDegrees < 0) {
                newDegrees += 360
            }
            return newDegrees % 360
        }

    }

}
