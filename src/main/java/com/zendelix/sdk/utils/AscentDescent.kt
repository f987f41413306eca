/*
 * Sums the climbing and the falling along a track of locations and returns them as a two-element
 * array, with ascent first and descent second, in the altitude's units. A first pass finds the
 * altitude range of the track. A second pass adds up the change between neighbouring points, using
 * a 30 m turnover band so that small wiggles against the current direction are not booked.
 */
package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.ApiLocation
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object AscentDescent {

    /**
     * Stores the limit in meters for setting up the hysteresis.
     */
    private const val ASCENT_DESCENT_TURNOVER_LIMIT = 30.0

    /**
     * After an ascent, a drop is booked only once it reaches 30 or lands on the track minimum. For
     * example, the altitudes 100, 90, 80, 95, 105 after a climb book no descent and 5 of ascent,
     * as long as none of them is the minimum.
     */
    @JvmStatic
    public fun calculateFor(locations: List<ApiLocation>): DoubleArray {
        var ascent = 0.0
        var descent = 0.0
        var minimum = Double.MAX_VALUE
        var maximum = -Double.MAX_VALUE
        var altitudeAdjustment = 0.0

        // Thresholds the accumulated change must pass before it counts as ascent or descent
        var previousHysteresis = 0.0
        var descentHysteresis = 0.0

        for (location in locations) {
            if (location.hasAltitude()) {
                minimum = min(minimum, location.altitude)
                maximum = max(maximum, location.altitude)
            }
        }

        val size = locations.size
        if (size > 1) {
            for (i in 1 until size) {
                // A pair where either point lacks an altitude is skipped, and its change is not
                // counted at all.
                if (locations[i].hasAltitude() && locations[i - 1].hasAltitude()) {
                    altitudeAdjustment += locations[i].altitude - locations[i - 1].altitude

                    if (altitudeAdjustment >= previousHysteresis || locations[i].altitude == maximum) {
                        ascent += altitudeAdjustment
                        altitudeAdjustment = 0.0
                        previousHysteresis = 0.0
                        descentHysteresis = -ASCENT_DESCENT_TURNOVER_LIMIT
                    } else if (altitudeAdjustment <= descentHysteresis || locations[i].altitude == minimum) {
                        descent += abs(altitudeAdjustment)
                        altitudeAdjustment = 0.0
                        previousHysteresis = ASCENT_DESCENT_TURNOVER_LIMIT
                        descentHysteresis = 0.0
                    }
                }
            }
        }

        // Change still pending at the end is added to ascent or descent by its sign.
        return doubleArrayOf(
            if (altitudeAdjustment > 0) {
                ascent + altitudeAdjustment
            } else {
                ascent
            },
            if (altitudeAdjustment < 0) {
                descent + abs(altitudeAdjustment)
            } else {
                descent
            }
        )
    }

}
