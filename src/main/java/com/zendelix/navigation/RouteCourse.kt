package com.zendelix.navigation

import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils.getDefaultSpeed
import com.zendelix.navigation.NavigationUtils.isCrossingFeature
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign

/**
 * Get updates about the progress of a course, e.g. distance to the next turn or time to reach the destination.
 */
class RouteCourse(
    val route: GeoJsonFeatureCollection,
    val locationMatch: LocationMatch,
    val state: DataCollector.TrackingState,
    val dataCollectorBundle: DataCollectorBundle
) {

    class RouteCrossing(
        /**
         * Distance until [crossing], in meters.
         */
        val distance: Float,

        /**
         * The feature index of [crossing].
         */
        val featureIndex: Int,

        val crossing: Crossing
    )

    val onRouteMillis: Long
        get() = locationMatch.onRouteMillis
    val offRouteMillis: Long
        get() = locationMatch.offRouteMillis

    /**
     * The current location is on the route.
     */
    val onRoute: Boolean
        get() = locationMatch.onRoute

    /**
     * True if the route has ever been matched before.
     */
    val wasEverOnRouteBefore: Boolean
        get() = locationMatch.wasEverOnRouteBefore

    val previousMatchWasOnRoute: Boolean
        get() = locationMatch.previousMatchWasOnRoute
    val previousMatchWasWrongDirection: Boolean
        get() = locationMatch.previousMatchWasWrongDirection

    /**
     * Meters between the current [locationMatch] and the finish.
     */
    val remainingDistance: Float

    /**
     * The total distance of the route, in meters.
     */
    val routeDistance: Float

    /**
     * The part of the route already covered, in meters.
     */
    val coveredDistance: Float

    /**
     * The remaining time, in milliseconds.
     */
    val remainingTimeMillis: Long?

    /**
     * The direction to the route in case the location match is not on the route.
     */
    val directionToRoute: Float?

    /**
     * The finish coordinate is part of this crossing.
     */
    val finishCrossing: RouteCrossing? = findFinishCrossing(route, locationMatch)

    /**
     * The first [RouteCrossing] of the route.
     */
    val startCrossing: RouteCrossing?

    /**
     * The finish of the route is reached.
     */
    val finishReached: Boolean
        get() = onRoute && finishCrossing?.let {
            // The finish counts as reached only while on route and within the at-crossing
            // threshold.
            shouldAnnounceAtCrossing(it)
        } == true

    init {
        // Without a finish crossing ahead, remaining distance is 0 and covered distance equals the
        // full route length.
        remainingDistance = finishCrossing?.distance ?: 0f
        routeDistance = GeoJsonUtils.length(route).toFloat()
        coveredDistance = routeDistance - remainingDistance

        remainingTimeMillis = calculateRemainingTime(
            routeDistance,
            coveredDistance,
            remainingDistance,
            defaultSpeed = getDefaultSpeed(route),
            approximatedSpeed = approximatedSpeed(dataCollectorBundle.currentSpeed, dataCollectorBundle.averageSpeed, 0f)
        )

        startCrossing = findStartCrossing(route, coveredDistance)

        // The bearing from the raw location to its match on the route is only meaningful when off
        // route.
        directionToRoute = if (locationMatch.onRoute) {
            null
        } else {
            locationMatch.rawLocation.bearingTo(locationMatch.matchedLocation)
        }
    }

    fun nextCrossing(outputChannel: OutputChannel? = null): RouteCrossing? {
        return findNextCrossing(route, locationMatch, locationMatch.featureIndex, outputChannel)
    }

    fun crossingAfterNext(outputChannel: OutputChannel? = null): RouteCrossing? {
        // The search restarts after the next crossing's feature, so the result lies strictly
        // beyond it.
        val next = findNextCrossing(route, locationMatch, locationMatch.featureIndex, outputChannel) ?: return null
        return findNextCrossing(route, locationMatch, next.featureIndex, outputChannel)
    }

    fun approximatedMillisTo(routeCrossing: RouteCrossing, speed: Double? = null): Long? {
        return approximatedMillisFor(
            routeCrossing.distance,
            speed
                ?: approximatedSpeed(
                    dataCollectorBundle.currentSpeed,
                    dataCollectorBundle.averageSpeed,
                    currentSpeedWeight = 2f
                )
        )
    }

    /**
     * Whether [routeCrossing] is close enough to be announced now.
     */
    fun shouldAnnounceAtCrossing(routeCrossing: RouteCrossing): Boolean {
        val millis = approximatedMillisTo(routeCrossing)
        return if (millis != null) {
            // Roughly 3.5 seconds away counts as "at" the crossing; without a speed, 20 meters is
            // used instead.
            millis <= 3500L
        } else {
            routeCrossing.distance <= 20f
        }
    }

    /**
     * Whether [routeCrossing] is at the distance for an announcement ahead of it.
     */
    fun shouldAnnounceBeforeCrossing(routeCrossing: RouteCrossing): Boolean {
        val millis = approximatedMillisTo(routeCrossing)
        return if (millis != null) {
            // The early announcement window is 10 to 15 seconds ahead, or else 50 to 80 meters.
            millis in 10000L..15000L
        } else {
            routeCrossing.distance in 50f..80f
        }
    }

    /**
     * The match is in the wrong direction.
     */
    val wrongDirection: Boolean
        get() = locationMatch.wrongDirection

    /**
     * @see [wrongDirection]
     */
    val wrongDirectionMillis: Long
        get() = locationMatch.wrongDirectionMillis

    companion object {

        /**
         * @param currentSpeedWeight The higher the weight, the more [currentSpeed] counts toward the result.
         */
        private fun approximatedSpeed(currentSpeed: Double, averageSpeed: Double, currentSpeedWeight: Float) =
            when {
                // A missing or non-positive speed falls back to the other one, which may itself be
                // NaN or zero.
                currentSpeed.isNaN() || currentSpeed <= 0.0 -> averageSpeed
                averageSpeed.isNaN() || averageSpeed <= 0.0 -> currentSpeed
                else -> (averageSpeed + (currentSpeed * currentSpeedWeight)) / (1 + currentSpeedWeight)
            }

        /**
         * Whole seconds are truncated before scaling, e.g. 95 m at 2.0 m/s gives 47 s, which is
         * 47000 ms.
         */
        private fun approximatedMillisFor(distance: Float, speed: Double) =
            if (speed.isNaN() || speed <= 0.0) {
                // Null means no usable speed, so callers fall back to distance thresholds or
                // report no time.
                null
            } else {
                (distance / speed).toLong() * 1000L
            }

        private fun calculateRemainingTime(
            totalDistance: Float,
            coveredDistance: Float,
            remainingDistance: Float,
            defaultSpeed: Double?,
            approximatedSpeed: Double
        ): Long? {
            // Both branches below also return null when the remaining speed is unusable.
            return if (defaultSpeed == null || defaultSpeed.isNaN() || defaultSpeed <= 0.0) {
                // Fully adapted to the current speed
                approximatedMillisFor(remainingDistance, approximatedSpeed)
            } else if (approximatedSpeed.isNaN() || approximatedSpeed <= 0.0) {
                // Use default speed only
                approximatedMillisFor(remainingDistance, defaultSpeed)
            } else {
                // The default speed dominates early and the measured speed dominates later. On a
                // 1000 m route with 250 m covered, a default speed of 4 and a measured speed of 2
                // blend to 4*0.75 + 2*0.25 = 3.5 m/s.
                approximatedMillisFor(
                    distance = remainingDistance,
                    speed = (defaultSpeed * (remainingDistance / totalDistance))
                        .plus(approximatedSpeed * (coveredDistance / totalDistance))
                )
            }
        }

        /**
         * The matched location, followed by the coordinates of the matched feature
         * after the matched location index.
         */
        private fun remainingFeatureCoordinates(route: GeoJsonFeatureCollection, locationMatch: LocationMatch): List<ApiLocation> {
            val featureIndex = locationMatch.featureIndex ?: return emptyList()
            // A missing location index starts from the first coordinate, so only coordinates after
            // index 0 follow the match.
            val locationIndex = (locationMatch.locationIndex ?: 0)
            val matchedLocation = locationMatch.matchedLocation.asApiLocation()

            val feature = route.features[featureIndex]
            val mainFeatureRemaining = feature.joinedCoordinates().run {
                val first = locationIndex + 1
                // The matched location always comes first, so the distance is measured from the
                // match and not from the preceding vertex.
                if (first >= size) listOf(matchedLocation) else listOf(matchedLocation) + subList(first, size)
            }
            return mainFeatureRemaining
        }

        /**
         * Search the route for the [Crossing] in the beginning.
         */
        private fun findStartCrossing(route: GeoJsonFeatureCollection, coveredDistance: Float): RouteCrossing? {

            // The start crossing is the first crossing feature anywhere on the route, regardless
            // of the current match.
            val crossingIndex = route.features.indexOfFirst {
                isCrossingFeature(it)
            }.takeUnless {
                it == -1
            } ?: return null

            val crossing = route.features[crossingIndex].let {
                ObjectMappers.getSharedValidatingMapper().convertValue(it.properties, Crossing::class.java)
            }

            // Its distance is the covered distance, meaning how far the route has been travelled
            // since its start.
            return if (crossing != null) RouteCrossing(coveredDistance, crossingIndex, crossing) else null
        }

        private fun findFinishCrossing(route: GeoJsonFeatureCollection, locationMatch: LocationMatch) =
            findNextCrossing(route, locationMatch, locationMatch.featureIndex, null, signCode = Sign.Code.FINISH)

        /**
         * Search the route for the next matching crossing.
         */
        private fun findNextCrossing(
            route: GeoJsonFeatureCollection,
            locationMatch: LocationMatch,
            startFeatureIndex: Int?,
            outputChannel: OutputChannel? = null,
            signCode: Sign.Code? = null
        ): RouteCrossing? {

            val startIndex = startFeatureIndex ?: return null

            // A start that lies behind the matched feature, or past the route end, yields no
            // crossing.
            if (startIndex >= route.features.size || startIndex < (locationMatch.featureIndex ?: 0)) {
                return null
            }

            // Only features after the start feature are searched, so a crossing at the start
            // feature itself is never returned.
            val nextIndex = route.features
                .subList(startIndex + 1, route.features.size)
                .indexOfFirst { isCrossingFeature(it, outputChannel, signCode) }
                .takeUnless { it == -1 }
                ?.plus(startIndex + 1)
                ?: return null
            val crossingFeature = route.features[nextIndex]

            val crossing = crossingFeature.let {
                ObjectMappers.getSharedValidatingMapper().convertValue(it.properties, Crossing::class.java)
            } ?: return null

            // The coordinates of the features between the matched feature and the crossing.
            val featureCoordinates = route.features
                .subList((locationMatch.featureIndex ?: startIndex) + 1, nextIndex)
                .let { GeoJsonUtils.merge(it) }
                .joinedCoordinates()

            val remainingFeatureCoordinates = remainingFeatureCoordinates(route, locationMatch)

            val coordinates = (remainingFeatureCoordinates + featureCoordinates).let { locations ->
                // Drop the trailing coordinates that lie within a meter of the crossing point
                val point = crossingFeature.point ?: return@let locations

                // If every coordinate lies that close, nothing is left.
                val pointIndexBackwards = locations.listIterator(locations.size)
                // AtEnd marks that every coordinate lies within a meter of the crossing point.
                var atEnd = false
                while (true) {
                    if (!pointIndexBackwards.hasPrevious()) {
                        atEnd = true
                        break
                    }
                    val location = pointIndexBackwards.previous()
                    if (!(point.distanceTo(location) < 1f)) {
                        break
                    }
                }
                return@let if (atEnd) {
                    emptyList()
                } else {
                    // After the loop the iterator sits just before the last far coordinate, so
                    // nextIndex() + 1 keeps everything up to it.
                    locations.take(pointIndexBackwards.nextIndex() + 1)
                }
            }
                .let { locations ->
                    // End at the announcement point, or else at the crossing point
                    val endPoint = crossing.announcement?.point ?: crossingFeature.point
                    // The end point is appended after trimming, so the measured length ends
                    // exactly there.
                    if (endPoint != null) locations + endPoint else locations
                }

            val distance = LineString.builder()
                .coordinates(coordinates)
                .build()
                .let {
                    GeoJsonUtils.length(it)
                }

            // The distance runs along the remaining matched feature, the features in between, and
            // then to the announcement or crossing point.
            return RouteCrossing(distance.toFloat(), nextIndex, crossing)
        }

    }

}
