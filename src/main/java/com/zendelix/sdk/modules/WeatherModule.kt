package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast

/**
 * Loads weather forecasts for a location or an OOI.
 */
public interface WeatherModule : BaseModule {

    /**
     * Returns the forecast for the given location.
     */
    public fun loadForecast(location: ApiLocation): BaseRequest<WeatherForecast>

    /**
     * Returns the forecast for the OOI with the given id.
     */
    public fun loadForecast(ooiId: String): BaseRequest<WeatherForecast>

    /**
     * Returns the forecast for the given location.
     */
    public fun loadForecast(location: ApiLocation, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast>

    /**
     * Returns the forecast for the OOI with the given id.
     */
    public fun loadForecast(ooiId: String, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast>

    /**
     * Basic data source for the [WeatherModule], asked before the remote one.
     */
    public interface DataSource {

        // The default data source is passed in so an implementation can delegate to it; a null
        // result hands the call on to the remote source.
        public fun loadForecast(
            defaultDataSource: DataSource?,
            ooiId: String,
            cachingOptions: CachingOptions?
        ): BaseRequest<WeatherForecast>
    }
}
