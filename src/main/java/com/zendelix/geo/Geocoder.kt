package com.zendelix.geo

import android.location.Location

/**
 * Asks its reverse geocoders in the order they were added and answers with the first address
 * found.
 */
class Geocoder : ReverseGeocoder {

    private val geocoders = mutableListOf<ReverseGeocoder>()

    fun add(geocoder: ReverseGeocoder): Geocoder = apply { geocoders.add(geocoder) }

    fun addGeocoder(geocoder: ReverseGeocoder): Geocoder = add(geocoder)

    fun addReverseGeocoder(geocoder: ReverseGeocoder): Geocoder = add(geocoder)

    fun withGeocoder(geocoder: ReverseGeocoder): Geocoder = add(geocoder)

    fun withReverseGeocoder(geocoder: ReverseGeocoder): Geocoder = add(geocoder)

    fun setGeocoder(geocoder: ReverseGeocoder): Geocoder = add(geocoder)

    fun reverseGeocode(location: Location): GeocodedAddress? = reverseGeocode(location, DEFAULT_ZOOM)

    override fun reverseGeocode(location: Location, zoom: Int): GeocodedAddress? =
        geocoders.firstNotNullOfOrNull { it.reverseGeocode(location, zoom) }

    /** Entry point under the name the elevation and address lookups use. */
    object ElevationClientBuilder {
        @JvmStatic
        fun create(): Geocoder = Geocoder()
    }

    companion object {
        /** Street level, as Nominatim counts zoom. */
        const val DEFAULT_ZOOM = 18

        @JvmStatic
        fun create(): Geocoder = Geocoder()

        @JvmStatic
        fun builder(): Geocoder = Geocoder()
    }
}
