/*
 * Builds GET requests for the map's alerts, audio guides, images and webcams, and wraps them in
 * BaseRequest objects. Each request path is platform/map/<kind>, followed by the query's
 * parameters. Alerts and audio guides take two steps: first a request for an id list, then a
 * chained load of those ids through the contents module. Image and webcam snippets are parsed
 * straight from a single request. Each overload without caching options passes null to its
 * counterpart.
 */
package com.zendelix.sdk.api.map

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.TimestampObjectCache
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.MapModule
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform

import okhttp3.Request

/**
 * Implementation of the "Map" module
 *
 * Each of these methods comes in two flavors: one with an explicit [CachingOptions] parameter
 * and one without.
 */
internal class MapApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration), MapModule {

    override fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadAlertsIds(query, null)
    }

    override fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>> {
        return loadAlerts(query, null)
    }

    override fun loadAlertsIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // The answer is parsed with IdListAnswer for both type arguments. transform then casts the
        // single result to IdListResponse, so a result of any other type makes the cast throw.
        return createAlertsRequest(query).let { request ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(request, object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, cachingOptions)
            ).transform { answer -> answer as IdListResponse }
        }
    }

    override fun loadAlerts(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>> {
        // The cachingOptions apply only to the id request. The chained loadOois call below is made
        // without them.
        return loadAlertsIds(query, cachingOptions)
            .chain { idListResponse ->
                cachingOptions
                    ?.let { it.objectCache as? TimestampObjectCache }
                    ?.apply {
                        // This runs only when the options hold a TimestampObjectCache. With null
                        // options or another cache type the step is skipped silently, and the
                        // content load still goes ahead.
                        provideIdListResponse(idListResponse)
                    }

                // The ids are passed on in the order the server returned them. The resulting
                // BaseRequest yields the detailed objects for those ids.
                oa.contents().loadOois(idListResponse.ids)
            }
    }

    override fun loadAudioGuideIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadAudioGuideIds(query, null)
    }

    override fun loadAudioGuideIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return createAudioGuidesRequest(query).let { request ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(request, object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, cachingOptions)
            ).transform { answer -> answer as IdListResponse }
        }
    }

    override fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>> {
        return loadAudioGuides(query, null)
    }

    override fun loadAudioGuides(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>> {
        // This follows the same two steps as loadAlerts: the id request uses cachingOptions, then
        // the id list goes to a TimestampObjectCache if there is one, then the contents are loaded
        // by id.
        return loadAudioGuideIds(query, cachingOptions)
            .chain { idListResponse ->
                cachingOptions
                    ?.let { it.objectCache as? TimestampObjectCache }
                    ?.apply {
                        provideIdListResponse(idListResponse)
                    }

                oa.contents().loadOois(idListResponse.ids)
            }
    }

    override fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>> {
        return loadImageSnippets(query, null)
    }

    override fun loadImageSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<ImageSnippet>> {
        // Unlike alerts and audio guides, snippets are parsed directly as ContentsAnswer items,
        // with no id step and no cast.
        return createImagesRequest(query).let { request ->
            createBaseRequest(request, object : TypeReference<Response<ContentsAnswer<ImageSnippet>, ImageSnippet>>() {}, cachingOptions)
        }
    }

    override fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>> {
        return loadWebcamSnippets(query, null)
    }

    override fun loadWebcamSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<WebcamSnippet>> {
        return createWebcamsRequest(query).let { request ->
            createBaseRequest(request, object : TypeReference<Response<ContentsAnswer<WebcamSnippet>, WebcamSnippet>>() {}, cachingOptions)
        }
    }

    private fun createAudioGuidesRequest(query: MapQuery): Request {
        // Path segments are added to getBaseUriBuilder(false) before appendAsParams adds the
        // query's parameters. MapQuery.build throws when no bounding box is set, so every query
        // that reaches here carries bbox.
        val httpUriBuilder = query.appendAsParams(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("audioguide")
        )

        return createHttpGet(httpUriBuilder)
    }

    private fun createAlertsRequest(query: MapQuery): Request {
        // This is built the same way as the audio guide request, but with the alerts segment. Its
        // response must parse as an id list.
        val httpUriBuilder = query.appendAsParams(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("alerts")
        )

        return createHttpGet(httpUriBuilder)
    }

    private fun createImagesRequest(query: MapQuery): Request {
        // The images segment is used here; its response is parsed as ImageSnippet contents by
        // loadImageSnippets.
        val httpUriBuilder = query.appendAsParams(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("images")
        )

        return createHttpGet(httpUriBuilder)
    }

    private fun createWebcamsRequest(query: MapQuery): Request {
        // The webcams segment is used here; its response is parsed as WebcamSnippet contents by
        // loadWebcamSnippets.
        val httpUriBuilder = query.appendAsParams(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("webcams")
        )

        return createHttpGet(httpUriBuilder)
    }

    /**
     * Because this is a getter, each read builds new options: a maxStale of 1800, in whatever unit
     * CachingOptions uses, together with the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }
}
