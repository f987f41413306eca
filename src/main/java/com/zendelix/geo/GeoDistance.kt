/*
 * Measures distances between locations and derives two quantities from a BoundingBox2. Each
 * overload without a calculator builds a fresh default one. That default calls Location.distanceTo
 * only when both points lie within latitude ±90 and longitude ±180, and otherwise returns
 * Double.MAX_VALUE. The overloads that take a DistanceCalculator let callers supply their own.
 */
package com.zendelix.geo

import android.location.Location
import kotlin.jvm.JvmStatic

/**
 * Can compute the distance between [Locations][Location], and related
 * quantities.
 */
object GeoDistance {

  private fun createDistanceCalculator(): DistanceCalculator {
    return object : DistanceCalculator {

      override fun distance(loc1: Location, loc2: Location): Double {
        return if (isValidLocation(loc1) && isValidLocation(loc2)) {
          // distanceTo gives a Float in meters, which is widened here to Double.
          loc1.distanceTo(loc2).toDouble()
        } else {
          Double.MAX_VALUE
        }
      }
    }
  }

  private fun isValidLocation(location: Location): Boolean {
    return location.latitude >= -90
        && location.latitude <= 90
        && location.longitude >= -180
        && location.longitude <= 180
  }

  @JvmStatic
  fun distance(loc1: Location, loc2: Location): Double {
    return distance(createDistanceCalculator(), loc1, loc2)
  }

  /**
   * Computes the product of the lengths of the west and south edges of the given bounding box.
   */
  @JvmStatic
  fun diagonal(bounds: BoundingBox2): Double {
    return diagonal(createDistanceCalculator(), bounds)
  }

  @JvmStatic
  fun radius(region: BoundingBox2): Double {
    return radius(createDistanceCalculator(), region)
  }

  @JvmStatic
  fun distance(distance: DistanceCalculator, loc1: Location, loc2: Location): Double {
    return distance.distance(loc1, loc2)
  }

  @JvmStatic
  fun diagonal(distance: DistanceCalculator, bounds: BoundingBox2): Double {
    val sw = bounds.southWest()
    val nw = bounds.northWest()
    val se = bounds.southEast()
    // The first factor runs along the west edge (southwest to northwest) and the second along the
    // south edge (southwest to southeast).
    return distance.distance(sw, nw) * distance.distance(sw, se)
  }

  @JvmStatic
  fun radius(distance: DistanceCalculator, region: BoundingBox2): Double {
    // Half the corner-to-corner distance, so a northwest-to-southeast span of 10000 m gives 5000.
    return distance.distance(region.northWest(), region.southEast()) / 2
  }
}
