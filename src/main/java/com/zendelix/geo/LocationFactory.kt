package com.zendelix.geo

import android.location.Location

/**
 * A factory to create location objects. Features a single factory method.
 */
interface LocationFactory {
  /**
   * Lets callers supply Location instances, for example in tests where the Android class cannot be
   * built directly.
   */
  fun createLocation(latitude: Double, longitude: Double): Location
}
