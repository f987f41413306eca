package com.zendelix.showcase.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.geo.GeocodedAddress
import com.zendelix.geo.Geocoder
import com.zendelix.geo.NominatimGeocoder
import com.zendelix.geo.ValidatingReverseGeocoder
import com.zendelix.location.LocationLiveData
import com.zendelix.location.LowPowerLocationLiveData
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.extensions.formatCoordinates
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.extensions.toLocation
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData

/**
 * A ViewModel to receive location and address information. Call [getLocationInfo] to get updated
 * data. The data updates automatically when the location changes.
 */
class LocationInfoViewModel(application: Application) : AndroidViewModel(application) {

    private var locationSource: LocationLiveData? = null
    private var locationInfo: BroadcastLiveData<LocationInfo2?>? = null

    private fun getLocationLiveData(): LiveData<Location> {
        return locationSource ?: run {
            LowPowerLocationLiveData.getInstance(getApplication()).also { locationSource = it }
        }
    }

    /**
     * The location info including address if available.
     */
    fun getLocationInfo(): LiveData<LocationInfo2?> {
        var result = locationInfo
        if (result != null) {
            return result
        }

        // Created once and cached, so every caller shares one source and one listener for the
        // ViewModel's lifetime.
        result = CompositeLiveData<LocationInfo2?>(getApplication()).apply {
            addSource(getLocationLiveData(),
                LocationUpdateListener(this))
        }
        locationInfo = result
        result.register()

        return result
    }

    override fun onCleared() {
        locationInfo?.unregister()
        super.onCleared()
    }

    /**
     * Contains all kinds of formatted coordinates and the original [Location].
     */
    class LocationInfo2(
        val location: Location,
        val coordinates: List<CoordinatesItem>,
        val address: GeocodedAddress?,
    )

    /**
     * Update the [liveData] on location updates.
     */
    private class LocationUpdateListener(private val liveData: CompositeLiveData<LocationInfo2?>) : (Location?) -> Unit {

        override fun invoke(location: Location?) {
            updateLocation(location)
        }

        /**
         * Update the [liveData] with an address for [location]. If the location hasn't changed
         * significantly the call is ignored.
         */
        private fun updateLocation(location: Location?) {
            // A null fix clears the whole info, address included, so the next non-null fix is
            // treated as new and always passes the distance check.
            if (location == null) {
                liveData.value = null
                return
            }

            // Skip if the location hasn't changed significantly
            val currentLocation = liveData.value?.location
            // Location.distanceTo returns metres, so any move under one metre from the last
            // published fix is dropped without touching the value or starting network calls.
            if (currentLocation != null && currentLocation.distanceTo(location) < CHANGE_LIMIT) {
                return
            }

            val immediateCoordinatesList = formatCoordinates(location, liveData.getApplication2())
                .toMutableList().apply {
                    add(CoordinatesItem.builder()
                        .type(CoordinatesItem.Type.W3W)
                        .title(liveData.getApplication2().getString(R.string.coordinates_w3w))
                        .value(liveData.getApplication2().getString(R.string.no_value_hyphen))
                        .build())
                }

            // If we have preferred coordinate types, move these up in the list
            val preferredCoordinateTypes = liveData.value?.coordinates?.map { it.type } ?: emptyList()
            if (preferredCoordinateTypes.isNotEmpty() && immediateCoordinatesList.size > 1) {
                // Sorting is skipped for an empty preference or a single item, since neither can
                // change the order.
                immediateCoordinatesList.sortWith(CoordinateTypeComparator(preferredCoordinateTypes))
            }

            // Published before any network work so observers get local coordinates at once; the
            // previous address is carried over until a new one arrives.
            liveData.value = LocationInfo2(location, immediateCoordinatesList, liveData.value?.address)

            if (!NetworkUtils.isOnline(liveData.getApplication2())) {
                // If we're offline we can't do it better
                return
            }

            // See if we can get better coordinates from the server
            liveData.getClient().platformData()
                .convertCoordinate(location.toApiLocation())
                .async { convertedCoordinates ->
                    applyConvertedCoordinates(liveData, location, immediateCoordinatesList, convertedCoordinates)
                }

            // See if we need an updated address...
            val currentAddress = liveData.value?.address
            // The address is only looked up again once the fix is 100 metres or more from the
            // address position, which limits reverse geocoding calls.
            if (currentAddress != null && currentAddress.toLocation().distanceTo(location) < ADDRESS_CHANGE_LIMIT) {
                return
            }

            // All reverse geocoders in the order we want to contact them.
            val geocoder = Geocoder.ElevationClientBuilder.create()
                .addReverseGeocoder(NominatimGeocoder(liveData.getApplication2()))
                .addReverseGeocoder(ValidatingReverseGeocoder())

            // Reverse geocoding runs inside block, so the geocoders are called off the main thread
            // and the result comes back through async.
            liveData.getClient().util()
                .block<GeocodedAddress?> {
                    geocodeLocation(geocoder, location)
                }
                .async { address ->
                    applyAddress(liveData, address)
                }
        }

        /**
         * Apply [converted] coordinates or fall back to the previous if [converted] is
         * null.
         */
        private fun applyConvertedCoordinates(
            target: CompositeLiveData<LocationInfo2?>,
            location: Location,
            coordinates: List<CoordinatesItem>,
            converted: List<CoordinatesItem>?,
        ) {
            val existing = target.value
            // Server coordinates keep the location already published, so a later fix that came in
            // meanwhile is not replaced by an older one.
            if (converted != null && existing != null) {
                target.value = LocationInfo2(existing.location, converted, existing.address)
            } else if (existing == null || existing.location === location) {
                // Without server coordinates the local list for this fix is published again, unless
                // a newer fix is already published, and the address is read fresh so a newer
                // address is kept.
                target.value = LocationInfo2(location, coordinates, target.value?.address)
            }
        }

        /**
         * Reverse geocode [location] with the given [geocoder].
         */
        private fun geocodeLocation(geocoder: Geocoder, location: Location): GeocodedAddress? {
            return geocoder.reverseGeocode(location)
        }

        /**
         * Apply [address] to the [target]. Do nothing if no address is available or the target
         * has no value yet.
         */
        private fun applyAddress(target: CompositeLiveData<LocationInfo2?>, address: GeocodedAddress?) {
            if (address == null) {
                return
            }

            // An address is dropped when the value was cleared in the meantime, since there is no
            // location to attach it to.
            target.value?.run {
                target.value = LocationInfo2(location, coordinates, address)
            }
        }

        /**
         * Compare coordinate items by type according to the order defined in [order].
         */
        private class CoordinateTypeComparator(private val order: List<CoordinatesItem.Type?>) : Comparator<CoordinatesItem> {

            override fun compare(o1: CoordinatesItem, o2: CoordinatesItem): Int {
                // indexOf gives -1 for types not in the preference, so unknown types sort before
                // every preferred type; equal keys keep their order because sortWith is stable.
                return compareValues(order.indexOf(o1.getType()), order.indexOf(o2.getType()))
            }
        }

        companion object {

            private const val CHANGE_LIMIT = 1.0f

            private const val ADDRESS_CHANGE_LIMIT = 100.0f
        }
    }
}
