/*
 * Holds the four edge coordinates of a latitude/longitude box and turns its center and corners
 * into Location objects, each one built by the injected LocationFactory.
 */
package com.zendelix.geo

import android.location.Location

/**
 * A 2D bounding box.
 */
class BoundingBox2(
    private val locationFactory: LocationFactory,
    private val north: Double, private val south: Double,
    private val east: Double, private val west: Double
) {

  fun center(): Location {
    // The midpoint is south plus half the span. For example, south 0 and north 10 give 5, and
    // longitude works the same way.
    val latitude = south + (north - south) / 2
    val longitude = west + (east - west) / 2
    return createLocation(latitude, longitude)
  }

  fun northWest(): Location {
    return createLocation(north, west)
  }

  fun southEast(): Location {
    return createLocation(south, east)
  }

  fun southWest(): Location {
    return createLocation(south, west)
  }

  private fun createLocation(latitude: Double, longitude: Double): Location {
    return locationFactory.createLocation(latitude, longitude)
  }
}
