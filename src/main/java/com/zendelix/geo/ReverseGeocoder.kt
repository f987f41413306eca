package com.zendelix.geo

import android.location.Location

/**
 * A reverse geocoder looks up the address of a geographic location.
 */
interface ReverseGeocoder {
  /**
   * Returns null when no address can be determined.
   */
  fun reverseGeocode(location: Location, zoom: Int): GeocodedAddress?
}
