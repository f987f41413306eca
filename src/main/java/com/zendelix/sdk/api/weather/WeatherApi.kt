/*
 * Builds weather forecast requests for either map coordinates or a point-of-interest ID, on top of
 * the request and caching helpers inherited from BaseApi. A coordinate lookup goes straight to a
 * GET on weather/location with lat and lng query parameters. An ID lookup first asks the
 * optionally configured weather data source, giving it the built-in remote source as its default.
 * When no source is configured, or the chained data is null, the remote source loads the forecast
 * itself. The remote source only calls the server for all-digit IDs.
 */
package com.zendelix.sdk.api.weather

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import okhttp3.Request

internal class WeatherApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), WeatherModule {

    /**
     * Being an inner class, it reuses this API's request builders and base URI, and this single
     * instance is the default handed to any configured data source.
     */
    private val remoteDataSource = RemoteDataSource()

    override fun loadForecast(location: ApiLocation): BaseRequest<WeatherForecast> =
        loadForecast(location, null)

    override fun loadForecast(ooiId: String): BaseRequest<WeatherForecast> =
        loadForecast(ooiId, null)

    override fun loadForecast(
        location: ApiLocation,
        cachingOptions: CachingOptions?
    ): BaseRequest<WeatherForecast> {
        // The type reference keeps the generic response type at runtime so the body can be parsed
        // into a forecast, and the caller's caching options pass through, possibly null.
        val baseRequest = createBaseRequest(
            request = createWeatherRequest(location),
            typeReference = object : TypeReference<Response<ContentsAnswer<WeatherForecast>, WeatherForecast>>() {},
            cachingOptions = cachingOptions
        )
        return RequestFactory.createSingleResultRequest(baseRequest)
    }

    /**
     * A configured source wins when it yields data; a null result, or no configured source, falls
     * back to the remote fetch, called with no default source of its own.
     */
    override fun loadForecast(
        ooiId: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<WeatherForecast> =
        configuration.weatherDataSource?.loadForecast(remoteDataSource, ooiId, cachingOptions)
            ?.chainOptional { data ->
                data?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.loadForecast(null, ooiId, cachingOptions)
            }
            ?: remoteDataSource.loadForecast(null, ooiId, cachingOptions)

    private inner class RemoteDataSource : WeatherModule.DataSource {

        override fun loadForecast(
            defaultDataSource: WeatherModule.DataSource?,
            ooiId: String,
            cachingOptions: CachingOptions?
        ): BaseRequest<WeatherForecast> {
            // The regex must match the whole ID, so "4711" is fetched while "a47" returns an empty
            // ResultRequest with no network call.
            return if (ooiId.matches("[0-9]+".toRegex()))
                createBaseRequest(
                    request = createWeatherRequest(ooiId = ooiId),
                    typeReference = object : TypeReference<Response<ContentsAnswer<WeatherForecast>, WeatherForecast>>() {},
                    cachingOptions = cachingOptions
                ).let { RequestFactory.createSingleResultRequest(it) }
            else ResultRequest(null)
        }
    }

    /**
     * Creates a [Request] for the weather API
     *
     * @param ooiId The ID of the POI to load the weather for
     *
     * @return The created [Request]
     */
    private fun createWeatherRequest(ooiId: String): Request =
        getBaseUriBuilder()
            .appendPath("weather")
            .appendPath(ooiId)
            .let { createHttpGet(it) }

    /**
     * Gives base/weather/location?lat=…&lng=…, with the coordinates formatted by Kotlin's Double
     * toString.
     */
    private fun createWeatherRequest(location: ApiLocation): Request =
        getBaseUriBuilder()
            .appendPath("weather")
            .appendPath("location")
            .appendQueryParameter("lat", location.latitude.toString())
            .appendQueryParameter("lng", location.longitude.toString())
            .let { createHttpGet(it) }

    /**
     * As a getter, it builds new options on each read: maxStale 1800 with the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions get() = CachingOptions
        .builder()
        .maxStale(1800)
        .policy(CachingOptions.Policy.UPDATE)
        .build()
}
