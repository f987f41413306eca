/*
 * Converts between Mapbox LatLngBounds, the SDK's BoundingBox and BoundingBox2. BoundingBox2 is
 * built from four edge values plus a LocationFactory that makes plain Location objects. The
 * converters only reorder coordinates and check nothing.
 */
package com.zendelix.showcase.geo

import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.geo.BoundingBox2
import com.zendelix.geo.LocationFactory
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.framework.extensions.toLatLng

object BoundingBoxConverter {
    @JvmStatic
    fun toMapBounds(bounds: LatLngBounds): BoundingBox2 {
        // After the factory, BoundingBox2 takes north, south, east, west, while BoundingBox in
        // toBoundingBox takes south, west, north, east.
        return BoundingBox2(
            createLocationFactory(), bounds.latNorth, bounds.latSouth,
            bounds.lonEast, bounds.lonWest
        )
    }

    @JvmStatic
    fun toMapBounds(boundingBox: BoundingBox): BoundingBox2 {
        return BoundingBox2(
            createLocationFactory(),
            boundingBox.northEast.latitude, boundingBox.southWest.latitude,
            boundingBox.northEast.longitude, boundingBox.southWest.longitude
        )
    }

    @JvmStatic
    fun toBoundingBox(bounds: LatLngBounds): BoundingBox {
        return BoundingBox(bounds.latSouth, bounds.lonWest, bounds.latNorth, bounds.lonEast)
    }

    @JvmStatic
    fun toLatLngBounds(boundingBox: BoundingBox): LatLngBounds {
        val builder = LatLngBounds.Builder()
        // Including both corners yields bounds spanning them: south-west (47.0, 11.0) and
        // north-east (48.0, 12.0) give latSouth 47.0, lonWest 11.0, latNorth 48.0, lonEast 12.0.
        builder.include(boundingBox.southWest.toLatLng())
        builder.include(boundingBox.northEast.toLatLng())
        return builder.build()
    }

    @JvmStatic
    fun enclosingLatLngBounds(boundingBoxes: List<BoundingBox>): LatLngBounds {
        val builder = LatLngBounds.Builder()
        // Each box adds its two corners, so the result spans every box: boxes (1,1)-(2,2) and
        // (3,0)-(4,1) give south 1, west 0, north 4, east 2.
        for (boundingBox in boundingBoxes) {
            builder.include(boundingBox.southWest.toLatLng())
            builder.include(boundingBox.northEast.toLatLng())
        }
        return builder.build()
    }

    @JvmStatic
    private fun createLocationFactory(): LocationFactory {
        return object : LocationFactory {
            override fun createLocation(latitude: Double, longitude: Double): Location {
                val location = Location("")
                location.latitude = latitude
                location.longitude = longitude
                return location
            }
        }
    }
}

/**
 * The box as map bounds, see [BoundingBoxConverter.toMapBounds].
 */
fun BoundingBox.toMapBounds(): BoundingBox2 = BoundingBoxConverter.toMapBounds(this)
