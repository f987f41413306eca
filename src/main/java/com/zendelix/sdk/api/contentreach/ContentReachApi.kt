/*
 * Implements the content-reach module over HTTP. track posts the valid aspects as one JSON array
 * to the tracing/aspect endpoint, and loadReport fetches a report by id from the reach endpoint.
 * Report loading first asks a configured contentReachDataSource, passing it the inner
 * RemoteDataSource as its default, and uses the remote source when no data source is set or it
 * yields no report. Every request is built with the base class's URI and HTTP helpers and then
 * wrapped by RequestFactory.
 */
package com.zendelix.sdk.api.contentreach

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.EmptyAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import okhttp3.Request

internal class ContentReachApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), ContentReachModule {

    private val remoteDataSource = RemoteDataSource()

    override fun track(aspects: List<ContentReachAspect>): BaseRequest<Boolean> {
        // An empty list returns a finished false result without any network call.
        if (aspects.isEmpty()) {
            return ResultRequest(false)
        }

        // Invalid aspects are dropped; if every aspect is invalid, the filtered list converts to
        // an empty JSON array and is still posted.
        val filteredAspects = aspects.filter { it.isValid }

        // Conversion errors are printed and mapped to null, so track returns false instead of
        // throwing.
        val jsonNode = try {
            ObjectMappers.getSharedValidatingMapper().convertValue(filteredAspects, JsonNode::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // Only a JSON array is accepted as the body; null or any other node type yields false.
        if (jsonNode == null || !jsonNode.isArray) {
            return ResultRequest(false)
        }

        // The answer carries no content and the result is read as a Boolean, using the default
        // caching options.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createContentReachAspectsRequest(jsonNode),
                object : TypeReference<Response<EmptyAnswer, Boolean>>() {},
                defaultCachingOptions
            )
        )
    }

    override fun loadReport(id: String): BaseRequest<ContentReachReport> {
        return loadReport(id, null)
    }

    override fun loadReport(id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport> {
        // A null report from the configured source is replaced by a remote load; with no
        // configured source, the remote load is used directly, both with no default data source.
        return configuration.contentReachDataSource?.loadReport(remoteDataSource, id, cachingOptions)
            ?.chainOptional { report -> report?.let { RequestFactory.createResultRequest(it) } ?: remoteDataSource.loadReport(null, id, cachingOptions) }
            ?: remoteDataSource.loadReport(null, id, cachingOptions)
    }

    /**
     * A new options object is built on each access, with max-stale 15 × 60 = 900 and background
     * updating.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions
            .builder()
            .maxStale(15 * 60)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }

    /**
     * Builds a GET to base/reach/{id}.
     */
    private fun createReachesRequest(id: String): Request {
        val uri = getBaseUriBuilder()
            .appendPath("reach")
            .appendPath(id)

        return createHttpGet(uri)
    }

    /**
     * Builds a POST to base/tracing/aspect carrying the aspect array.
     */
    private fun createContentReachAspectsRequest(body: JsonNode): Request {
        val uri = getBaseUriBuilder()
            .appendPath("tracing")
            .appendPath("aspect")

        return createHttpPost(uri, body)
    }

    private inner class RemoteDataSource : ContentReachModule.DataSource {

        override fun loadReport(
            defaultDataSource: ContentReachModule.DataSource?,
            id: String,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentReachReport> {
            // Only ids made entirely of digits reach the server, e.g. "123"; "12a" or "" give a
            // null result with no request.
            return if (id.matches(Regex("[0-9]+"))) {
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createReachesRequest(id),
                        object : TypeReference<Response<ContentsAnswer<ContentReachReport>, ContentReachReport>>() {},
                        cachingOptions
                    )
                )
            } else {
                ResultRequest(null)
            }
        }
    }
}
