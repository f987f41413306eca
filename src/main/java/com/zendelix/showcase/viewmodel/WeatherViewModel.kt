/*
 * Supplies two kinds of live data: a weather forecast per id, and a reverse-geocoded address for a
 * location. loadForecast keeps one registered WeatherForecastResource and replaces it when the id
 * changes. refresh and forceRefresh reach only that forecast resource. loadLocationForecast builds
 * and registers a new LocationWeatherResource on every call and keeps no reference to it. That
 * resource runs the geocoder built here inside the client's blocking helper and posts the address
 * asynchronously.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.geo.GeocodedAddress
import com.zendelix.geo.Geocoder
import com.zendelix.geo.NominatimGeocoder
import com.zendelix.geo.ValidatingReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.framework.extensions.toLocation

class WeatherViewModel(application: Application) : AndroidViewModel(application) {
    private val oax: OAX = OAX(application)
    /**
     * Reverse geocoders are added in this order, first the Nominatim one and then the validating
     * one. LocationWeatherResource is the only user.
     */
    private val forecastRepository: Geocoder = Geocoder.builder()
        .addReverseGeocoder(NominatimGeocoder(application))
        .addReverseGeocoder(ValidatingReverseGeocoder())

    /**
     * Null until the first loadForecast call; then the one forecast resource that refresh,
     * forceRefresh and onCleared act on.
     */
    private var forecastLiveData: BroadcastLiveData<WeatherForecast>? = null
    private var lastId: String? = null

    /**
     * Reuses the live data only for the same id. A new id unregisters the old one and replaces
     * it.
     */
    fun loadForecast(id: String): LiveData<WeatherForecast> {
        // Reuse needs both an existing resource and the same id. The first call, with lastId null,
        // always builds a new resource.
        if (forecastLiveData != null && id == lastId) {
            return forecastLiveData!!
        }

        lastId = id
        forecastLiveData?.unregister()
        forecastLiveData = WeatherForecastResource(id, getApplication())
        forecastLiveData!!.register()

        return forecastLiveData!!
    }

    fun loadLocationForecast(location: ApiLocation): LiveData<GeocodedAddress> {
        // Each call returns a fresh, already registered instance. Nothing is shared between calls,
        // even for an equal location.
        return LocationWeatherResource(this, location, getApplication())
            .apply { register() }
    }

    private class LocationWeatherResource(
        private val viewModel: WeatherViewModel,
        private val location: ApiLocation,
        application: Application,
    ) : BroadcastLiveData<GeocodedAddress>(application) {
        companion object {
            private fun fetchLocationForecast(
                viewModel: WeatherViewModel,
                location: ApiLocation
            ): GeocodedAddress? {
                // The API location is converted with toLocation before geocoding, and a null
                // address is returned as is.
                return viewModel.forecastRepository.reverseGeocode(location.toLocation())
            }

            private fun postLocationForecast(
                liveData: LocationWeatherResource,
                forecast: GeocodedAddress?,
            ) {
                liveData.value = forecast
            }
        }

        override fun update() {
            // Each update first calls cancel on the client. It then runs the reverse geocode
            // through client.util().block and posts the address, which may be null, through async.
            client.cancel()
            client.util().block<GeocodedAddress?> {
                fetchLocationForecast(
                    viewModel,
                    location
                )
            }.async { forecast ->
                postLocationForecast(this, forecast)
            }
        }
    }

    private class WeatherForecastResource(
        private val id: String,
        application: Application,
    ) : BroadcastLiveData<WeatherForecast>(application) {
        override fun update() {
            client.weather()
                .loadForecast(id)
                .async { forecast -> postForecast(this, forecast) }
        }

        /**
         * Same load as update but with the UPDATE caching policy; both paths set value the same
         * way.
         */
        override fun refreshData() {
            client.weather()
                .loadForecast(id, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                .async { forecast -> postForecastForced(this, forecast) }
        }

        companion object {
            private fun postForecast(
                liveData: WeatherForecastResource,
                forecast: WeatherForecast?,
            ) {
                liveData.value = forecast
            }

            private fun postForecastForced(
                liveData: WeatherForecastResource,
                forecast: WeatherForecast?,
            ) {
                liveData.value = forecast
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the view model's own OAX instance, then unregisters the current forecast
        // resource, if any.
        oax.cancel()
        forecastLiveData?.unregister()
    }

    /**
     * Both refresh methods do nothing before the first loadForecast call.
     */
    fun refresh() {
        forecastLiveData?.update()
    }

    fun forceRefresh() {
        forecastLiveData?.refreshData()
    }
}
