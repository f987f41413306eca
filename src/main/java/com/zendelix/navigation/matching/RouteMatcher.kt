package com.zendelix.navigation.matching

import android.location.Location

import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils

/**
 * Matches a sequence of raw (`Location`) points to a given `route` (a `GeoJsonFeatureCollection`) and
 * uses the last [match] to determine if a user is on track.
 */
class RouteMatcher constructor(route: GeoJson) {

    /**
     * The normalized route.
     */
    val route = prepareRoute(route)

    /**
     * The previous match. If this is null the users location was never on track, never
     * off track and their direction not wrong.
     */
    var locationMatch: LocationMatch? = null
        private set

    /**
     * Call this with a newly obtained `Location` to get a [LocationMatch]
     * assuming `rawLocation` contains at least the coordinates.
     *
     * This will also assign the obtained [LocationMatch] to [locationMatch].
     */
    fun match(rawLocation: Location): LocationMatch? {
        // The previous match is passed in so its timestamps and flags can be carried forward; a
        // null result resets that history for the next call.
        locationMatch = RouteMatching.matchLocation(route, rawLocation, locationMatch)
        return locationMatch
    }

    companion object {

        /**
         * Runs once in the constructor; later matches always use this filtered collection.
         */
        private fun prepareRoute(route: GeoJson): GeoJsonFeatureCollection {
            val normalizedRoute = GeoJsonUtils.normalize(route)
            return normalizedRoute
                    .newBuilder()
                    .features(normalizedRoute.features.filter { it.properties?.path("type")?.asText() != "wayattribute" })
                    .build()
        }

    }

}
