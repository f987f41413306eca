/*
 * Builds requests for navigation GeoJSON feature collections, either by posting a serialized
 * GeoJson or by looking up an id, against one of four numbered hosts. Both paths start from
 * mapUriBuilder, append the NavigationQuery parameters, and turn the result into an OkHttp POST
 * with createHttpPost. An id lookup goes first to the optional external DataSource, which is
 * handed RemoteDataSource as its default. If that source returns null, or none was configured, the
 * lookup falls back to RemoteDataSource. RemoteDataSource fetches only numeric ids and adds the
 * session token when a session exists.
 */
package com.zendelix.sdk.api.navigation

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.NavigationModule.DataSource
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.util.Locale
import java.util.Optional
import java.util.Random

/**
 * When externalDataSource is omitted, every id lookup goes straight to RemoteDataSource.
 */
internal class NavigationApi @JvmOverloads constructor(
    oa: OAX,
    configuration: Configuration,
    private val externalDataSource: DataSource? = null
) : BaseApiX(oa, configuration), NavigationModule {

    private val random = Random()

    private val remoteDataSource: DataSource = RemoteDataSource()

    /**
     * Because this is a getter, each access creates a new builder with a newly chosen host.
     * Callers append id, token and query parameters to it, so a shared builder would pile them up
     * across requests.
     */
    private val mapUriBuilder: UriBuilder
        get() = UriBuilder()
            .scheme("https")
            .authority(authority)
            .appendPath("map")
            .appendPath("v1")
            .appendPath("navigation")
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("languageCode", configuration.locale.language)
            .appendQueryParameter(
                "proj",
                configuration.projectId
            )

    // Spreads requests over several numbered hosts
    private val authority: String
        get() = String.format(Locale.ENGLISH, AUTHORITY_TEMPLATE, random.nextInt(4))

    override fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery
    ): BaseRequest<GeoJsonFeatureCollection> {
        return loadNavigationGeoJson(geoJson, query, null)
    }

    override fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection> {
        // The GeoJson is serialized inside a request, and chain builds the POST only from the
        // resulting JSON string.
        val geoJsonStringRequest = oax.util().block(Block { geoJson.asJson() })
        return geoJsonStringRequest.chain { geoJsonString ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createNavigationGeoJsonRequest(geoJsonString, query),
                    object :
                        TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {},
                    cachingOptions
                )
            )
        }
    }

    override fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery
    ): BaseRequest<GeoJsonFeatureCollection> {
        return loadNavigationGeoJson(id, query, null)
    }

    override fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection> {
        // The Optional is empty when no external source was configured. Otherwise the external
        // source gets RemoteDataSource so it can delegate to it itself.
        val externalRequest = Optional.ofNullable(externalDataSource)
            .map { it.loadNavigationGeoJson(remoteDataSource, id, query, cachingOptions) }
        // A non-null external result is wrapped by createResultRequest. A null one triggers a
        // second, direct RemoteDataSource lookup with no default source.
        return externalRequest.map { running ->
            running.chainOptional { fromExternal ->
                Optional.ofNullable(fromExternal)
                    .map { RequestFactory.createResultRequest(it) }.orElseGet {
                        remoteDataSource.loadNavigationGeoJson(
                            null,
                            id,
                            query,
                            cachingOptions
                        )
                    }
            }
        }.orElseGet { remoteDataSource.loadNavigationGeoJson(null, id, query, cachingOptions) }
    }

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    /**
     * Builds the POST for an id lookup. The token parameter is appended only when non-null, so a
     * request without a session carries just the id and the query parameters.
     */
    private fun createNavigationGeoJsonRequest(id: String, token: String?, navigationQuery: NavigationQuery): Request {
        val uriBuilder = mapUriBuilder
            .appendQueryParameter("id", id)
            .run { if (token != null) appendQueryParameter("token", token) else this }
            .let { navigationQuery.appendAsParams(it) }

        return createHttpPost(uriBuilder)
    }

    private fun createNavigationGeoJsonRequest(
        geoJson: String,
        navigationQuery: NavigationQuery
    ): Request {
        // In this variant the query parameters go into the URI, and the serialized GeoJson is sent
        // as the POST body.
        val uriBuilder = mapUriBuilder.run { navigationQuery.appendAsParams(this) }

        return createHttpPost(uriBuilder, geoJson)
    }

    internal inner class RemoteDataSource : DataSource {

        override fun loadNavigationGeoJson(
            defaultDataSource: DataSource?,
            id: String,
            query: NavigationQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<GeoJsonFeatureCollection> {
            // matches requires the whole id to be digits. For example, "12345" is sent to the
            // backend, while "12a", "abc" or an empty string produce the empty result.
            val isBackend = id.matches(Regex("[0-9]+"))
            return when {
                // The session is optional. Without one, session is null, and the request goes out
                // with no token parameter.
                isBackend -> RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createNavigationGeoJsonRequest(id, session?.token, query),
                            object :
                                TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {},
                            cachingOptions
                        )
                    )
                }

                else -> {
                    // Only numeric ids are loaded remotely; any other id yields an empty result
                    ResultRequest<GeoJsonFeatureCollection>(null)
                }
            }
        }

    }

    companion object {

        /**
         * The %d is filled from random.nextInt(4), so the host number ranges from 0 to 3.
         */
        private const val AUTHORITY_TEMPLATE = "w%d.navigation-host.example"
    }
}
