package com.zendelix.sdk.api.util

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.Routing
import kotlin.math.sqrt

/**
 * This is the implementation of a mathematical model to calculate
 * the duration of a tour with existing gradient velocity values.
 * It calculates durations between track points by using the track elevation and distance.
 *
 */

internal class DurationCalculator {

    companion object {

        /**
         * Calculates the duration of a tour based on the gradient velocity values of the routing category.
         *
         * @param segmentLocations List of station locations
         * @param routingCategoryTree Routing category tree retrieved for one of the stations
         * @return The calculated duration value for one segment
         */
        @JvmStatic
        fun calculateDuration(
            segmentLocations: List<ApiLocation>,
            routingCategoryTree: CategoryTree?,
        ): Double {
            val functionString = routingCategoryTree?.routing?.gvFunction

            var duration = 0.0

            // Without a function or without points, the duration stays 0.0.
            if (functionString != null && segmentLocations.isNotEmpty()) {
                // The gradient-velocity function is a text list of "[gradient, km/h]" pairs;
                // splitting on "], [" yields one pair per piece, with the outer brackets left on
                // the first and last pieces.
                val velocityValues = functionString.split("], [")
                val gvFunction = velocityValues.mapNotNull {
                    // Pieces without exactly two numbers are dropped, so a malformed pair does not
                    // abort the whole calculation.
                    val elements = it.replace("[$\\[\\]]".toRegex(), "").split(", ")
                    if (elements.size == 2) {
                        val gradientValue = elements[0].toDoubleOrNull() ?: return@mapNotNull null
                        val velocityValue = elements[1].toDoubleOrNull() ?: return@mapNotNull null
                        // Velocities are given in km/h and converted to m/s here, so that metres
                        // divided by velocity give seconds.
                        GradientVelocityTuple(gradientValue, velocityValue / 3.6)
                    } else {
                        null
                    }
                }

                var distance = 0.0
                // Each point gets its cumulative distance from the first point; for example, legs
                // of 100 m and 50 m yield 0, 100 and 150.
                val distanceElevationTuple = segmentLocations.mapIndexed { index, location ->
                    if (index > 0) {
                        distance += location.distanceTo(segmentLocations[index - 1])
                    }
                    ElevationDistanceTuple(location.altitude, distance)
                }
                val vActivityFunction = gvFunction.getVActivityFunction()

                distanceElevationTuple.forEachIndexed { index, currentElevationDistance ->
                    if (index == 0) {
                        return@forEachIndexed
                    }

                    val previousElevationDistance = distanceElevationTuple[index - 1]
                    val deltaS = currentElevationDistance.distance - previousElevationDistance.distance
                    // Repeated points add no distance and are skipped, which keeps the gradient
                    // division below from dividing by zero.
                    if (deltaS <= 0 || gvFunction.isEmpty()) {
                        return@forEachIndexed
                    }

                    // Without both elevations the height difference counts as zero
                    val deltaH = currentElevationDistance.elevation?.let { current ->
                        previousElevationDistance.elevation?.let { previous -> current - previous }
                    } ?: 0.0
                    // The slope length is used rather than the flat distance; for example, 100 m
                    // across with a 10 m rise gives about 100.5 m.
                    val deltaL = sqrt((deltaS * deltaS) + (deltaH * deltaH))
                    // The gradient is a ratio, for example 0.1 for a 10 m rise over 100 m.
                    val deltaI = deltaH / deltaS
                    val vActivity = vActivityFunction.vActivityOf(deltaI, gvFunction)
                    duration += deltaL / vActivity
                }
            }

            return duration // unit is seconds
        }

        private fun List<GradientVelocityTuple>.getVActivityFunction(): List<VelocityActivity> {
            val result = mutableListOf<VelocityActivity>()
            forEachIndexed { pos, currentTuple ->
                if (pos < size - 1) {
                    // Each adjacent pair of points defines a straight line v = a*i + b, so
                    // velocity is interpolated linearly between the given gradients. Pairs with
                    // equal gradients make dI zero.
                    val dI = this[pos + 1].gradient - currentTuple.gradient
                    val a = (this[pos + 1].velocity - currentTuple.velocity) / dI
                    val b = (this[pos + 1].gradient * currentTuple.velocity - currentTuple.gradient * this[pos + 1].velocity) / dI
                    result.add(VelocityActivity(currentTuple.gradient, this[pos + 1].gradient, a, b))
                }
            }

            return result
        }

        private fun List<VelocityActivity>.vActivityOf(deltaI: Double, gvFunction: List<GradientVelocityTuple>): Double {
            forEach {
                // Lower bound inclusive, upper bound exclusive, so a gradient on a boundary
                // belongs to exactly one interval.
                if (it.currentGradient <= deltaI && deltaI < it.nextGradient) {
                    return it.a * deltaI + it.b
                }
            }

            // Outside the covered range the velocity of the nearest end point is held constant.
            // This needs at least one parsed pair.
            return (if (deltaI < gvFunction[0].gradient) gvFunction[0] else gvFunction[gvFunction.size - 1]).velocity
        }
    }
}
