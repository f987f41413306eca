package com.zendelix.navigation

import android.location.Location
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation

/**
 * Convert a [android.location.Location] into an [ApiLocation].
 */
fun Location.asApiLocation(): ApiLocation =
    ApiLocation(
        latitude,
        longitude,
        if (hasAltitude()) altitude else Double.NaN
    )

/**
 * Convert an [ApiLocation] into an [android.location.Location].
 */
fun ApiLocation.asLocation(): Location =
    Location("").also {
        it.latitude = latitude
        it.longitude = longitude
        // Without an altitude the new Location keeps its default altitude and reports no altitude.
        if (hasAltitude()) {
            it.altitude = altitude
        }
    }

/**
 * Copies the Location and sets the given latitude/longitude/altitude.
 */
fun Location.copy(latitude: Double, longitude: Double, altitude: Double?): Location =
    Location(this).also { copy ->
        copy.latitude = latitude
        copy.longitude = longitude
        // A missing or NaN altitude leaves the copy without an altitude.
        val newAltitude = altitude?.takeUnless { it.isNaN() }
        if (newAltitude != null) copy.altitude = newAltitude else copy.removeAltitude()
    }

/**
 * The bearing relative to true north, or 0 if the location has no bearing.
 */
fun Location.getTrueNorthBearing() =
    if (hasBearing()) {
        // Locations without a bearing report 0, which cannot be told apart from a real bearing of
        // due north.
        RouteMatching.trueNorthBearing(bearing)
    } else {
        0f
    }
