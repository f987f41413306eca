package com.zendelix.geo

import android.location.Location

/**
 * This class validates the passed parameters and adds them to a [GeocodedAddress].
 */
class ValidatingReverseGeocoder : ReverseGeocoder {

  override fun reverseGeocode(location: Location, zoom: Int): GeocodedAddress? {
    // No lookup happens here. Only the coordinates (and altitude, if present) are carried over.
    val geocoded = GeocodedAddress(location)
    // Out-of-range coordinates produce null, following the same bounds as GeoDistance.
    return if (!geocoded.isValid) {
      null
    } else {
      geocoded
    }
  }
}
