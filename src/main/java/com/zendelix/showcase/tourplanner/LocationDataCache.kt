package com.zendelix.showcase.tourplanner

import com.zendelix.sdk.api.Block
import android.content.Context
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.geo.GeocodedAddress
import com.zendelix.geo.Geocoder
import com.zendelix.geo.NominatimGeocoder
import com.zendelix.geo.TimeoutProvider
import com.zendelix.geo.ValidatingReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.utils.LruMemoryCache
import com.zendelix.showcase.framework.extensions.toAddress
import com.zendelix.showcase.framework.extensions.toLocation

/**
 * Cache for [ApiLocation] elevation and address data
 */
class LocationDataCache(private val context: Context) {

    /** Called when address data was loaded */
    var addressCallback: (() -> Unit)? = null

    /** Called when elevation data was loaded */
    var elevationCallback: (() -> Unit)? = null

    private val addressGeocoder = Geocoder.builder()
            .withReverseGeocoder(NominatimGeocoder(ElevationRequestLimits()))
            .withReverseGeocoder(ValidatingReverseGeocoder())

    /**
     * Each cache keeps at most 500 entries, evicting least recently used ones beyond that.
     */
    private val addressCache = LruMemoryCache<LatLngKey, Address>(500)
    private val altitudeCache = LruMemoryCache<LatLngKey, Int>(500)

    /**
     * Caches the provided [address] and associates it with the provided [location]
     */
    fun cacheAddress(location: ApiLocation?, address: Address) {
        if (location == null) return
        addressCache.put(LatLngKey(location), address)
    }

    /**
     * Caches the provided [altitude] and associates it with the provided [location]
     */
    fun cacheAltitude(location: ApiLocation?, altitude: Int) {
        if (location == null) return
        altitudeCache.put(LatLngKey(location), altitude)
    }

    /**
     * Returns the cached data for the provided [location]. If no data can be found and [oax] is given,
     * the requested data will be loaded and cached.
     */
    fun lookup(
        location: ApiLocation?,
        oax: OAX? = null,
        withAddress: Boolean = false,
        withElevation: Boolean = false
    ): Pair<Address?, Int?> {
        // A null location yields an empty pair, so callers never need to null-check the location
        // themselves.
        if (location == null) return Pair(null, null)

        val locationKey = LatLngKey(location)
        val address = addressCache.get(locationKey)

        // Altitude carried by the location itself is promoted into the cache, so later lookups for
        // the same coordinates skip the location check and no elevation request is made.
        val altitude = altitudeCache.get(locationKey)
                ?: location.takeIf { it.hasAltitude() }?.altitude?.toInt()?.also {
                    cacheAltitude(location, it)
                }

        // Elevation is fetched only when neither the cache nor the location supplied one; the
        // result arrives later through applyElevation, so this call still returns a null altitude.
        if (oax != null && withElevation && altitude == null) {
            // Load elevation
            oax
                    .routing()
                    .loadElevation(location)
                    .async { applyElevation(locationKey, it) }
        }

        // The address request is only issued when NetworkUtils.isOnline reports true.
        if (oax != null && withAddress && address == null && NetworkUtils.isOnline(context)) {
            // Geocode
            oax.util()
                    .block(Block { requestAddress(location) })
                    .async { applyAddress(locationKey, it) }
        }

        return Pair(address, altitude)
    }

    private fun applyElevation(locationKey: LatLngKey, elevationLocation: ApiLocation?) {
        // Responses without altitude are dropped and elevationCallback is not invoked, so a later
        // lookup will request elevation again.
        if (elevationLocation?.hasAltitude() == true) {
            altitudeCache.put(locationKey, elevationLocation.altitude.toInt())
            this.elevationCallback?.invoke()
        }
    }

    private fun requestAddress(location: ApiLocation): GeocodedAddress? {
        return addressGeocoder.reverseGeocode(location.toLocation())
    }

    /**
     * A null geocoding result leaves the cache untouched and addressCallback silent.
     */
    private fun applyAddress(locationKey: LatLngKey, geocodedAddress: GeocodedAddress?) {
        if (geocodedAddress != null) {
            addressCache.put(locationKey, geocodedAddress.toAddress())
            this.addressCallback?.invoke()
        }
    }

    /**
     * Latitude / longitude pair that is used as a key in the cache.
     */
    private data class LatLngKey(val latitude: Double, val longitude: Double) {
        constructor(location: ApiLocation) : this(location.latitude, location.longitude)
    }

    /**
     * Connect and read timeouts for the geocoding requests
     */
    private class ElevationRequestLimits : TimeoutProvider {
        private val connectTimeoutMs = 5000

        private val readTimeoutMs = 5000

        override fun getConnectTimeout(): Int {
            return connectTimeoutMs
        }

        override fun getReadTimeout(): Int {
            return readTimeoutMs
        }
    }
}
