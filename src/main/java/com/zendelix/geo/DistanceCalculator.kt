package com.zendelix.geo

import android.location.Location

/**
 * An injectable calculator for the distance between two locations.
 */
interface DistanceCalculator {
  /**
   * Implementations return metres. The built-in one returns Double.MAX_VALUE for invalid input.
   */
  fun distance(loc1: Location, loc2: Location): Double
}
