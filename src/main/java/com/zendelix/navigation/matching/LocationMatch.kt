package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.navigation.NavigationUtils

import com.zendelix.sdk.objects.geojson.GeoJsonFeature

import java.lang.System.currentTimeMillis

/**
 * Snapshot of one matching step; the since-timestamps carry state into the next match, while the
 * durations below are fixed when this object is built.
 */
data class LocationMatch(
        val featureIndex: Int?,
        val locationIndex: Int?,
        val distanceToRoute: Float,
        val rawLocation: Location,
        val matchedLocation: Location,
        val skippedFeatures: List<GeoJsonFeature> = emptyList(),
        internal val onRouteSinceMillis: Long? = null,
        internal val offRouteSinceMillis: Long? = null,
        internal val wrongDirectionSinceMillis: Long? = null,
        val wasEverOnRouteBefore: Boolean,
        val previousMatchWasOnRoute: Boolean,
        val previousMatchWasWrongDirection: Boolean,
) {

    /**
     * True if both indices are known and the distance to the route is within the matching distance.
     */
    internal val isMatch = featureIndex != null && locationIndex != null && distanceToRoute <= RouteMatching.distanceToMatchOnRoute(matchedLocation)

    /**
     * The number of millis since the `onRouteSinceMillis` timestamp.
     */
    val onRouteMillis = if (onRouteSinceMillis != null) {
        // Elapsed time is measured once at construction, so onRoute and wrongDirection do not
        // change as the object ages.
        currentTimeMillis() - onRouteSinceMillis
    } else {
        // A missing timestamp counts as zero elapsed time, so onRoute and wrongDirection stay
        // false.
        0L
    }

    /**
     * The number of millis since the `offRouteSinceMillis` timestamp.
     */
    val offRouteMillis = if (offRouteSinceMillis != null) {
        currentTimeMillis() - offRouteSinceMillis
    } else {
        0L
    }

    /**
     * The user is only on route after [onRouteMillis] passed the threshold.
     */
    val onRoute = isMatch && onRouteMillis >= NavigationUtils.MIN_MILLIS_TO_BE_CONSIDERED_BACK_ON_ROUTE

    /**
     * The number of millis since the `wrongDirectionSinceMillis` timestamp.
     */
    val wrongDirectionMillis = if (wrongDirectionSinceMillis != null) {
        // Example: a timestamp set 12,000 ms before construction gives 12,000, which passes the
        // 10,000 ms threshold.
        currentTimeMillis() - wrongDirectionSinceMillis
    } else {
        0L
    }

    /**
     * The user is only considered to move in the wrong direction of the route
     * after [wrongDirectionMillis] passed the threshold.
     *
     * This is always derived from an on-route match.
     */
    val wrongDirection = onRoute && wrongDirectionMillis >= NavigationUtils.MIN_MILLIS_TO_BE_CONSIDERED_WRONG_DIRECTION

    /**
     * If the match is considered on route then the `matchedLocation` is used,
     * otherwise the `rawLocation`.
     */
    val location = if (onRoute) {
        // The matched position is only reported after the 5,000 ms on-route hold; a brief match
        // still yields the raw location.
        matchedLocation
    } else {
        rawLocation
    }

}
