/*
 * Finds the ids of contents related to a given id, and loads those contents as detailed objects or
 * as snippets. findIds first asks a data source set in the configuration, passing the built-in
 * remote source to it, and falls back to the remote source when no such source exists or it yields
 * no response. findOois and findOoiSnippets page through related ids in blocks with findIds, then
 * resolve each block through the contents module. The remote source only issues a GET for numeric
 * ids; for any other id it returns an empty result.
 */
package com.zendelix.sdk.api.contents.related

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.modules.contents.ContentsRelatedModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.transform
import okhttp3.Request

class ContentsRelatedApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    ContentsRelatedModule {

    /**
     * Built anew on each read; maxStale gets 15 * 60 = 900.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(15 * 60)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    // region Public API

    override fun findIds(
        query: RelatedQuery
    ): BaseRequest<IdListResponse> = findIds(query, null)

    override fun findIds(
        query: RelatedQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // This is null when the configuration has no contents data source or no related data
        // source; otherwise the configured source gets the remote source as its default.
        val result =
            configuration.contentsDataSource?.relatedDataSource?.loadIds(
                remoteDataSource,
                query,
                cachingOptions
            )

        // If the configured source's response is non-null, it is wrapped as a finished result
        // request; if it is null, the remote source is asked instead.
        val request =
            result?.chainOptional { response ->
                (response?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.loadIds(null, query, cachingOptions))
            }

        // This path is taken when no related data source is configured.
        return request ?: remoteDataSource.loadIds(null, query, cachingOptions)
    }

    override fun findOois(
        query: RelatedQuery
    ): PageableRequest<OoiDetailed> = findOois(query, null)

    override fun findOois(
        query: RelatedQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed> {
        // query.count is the total to page over; the second lambda fetches a block of ids for a
        // given count and start index, and the first loads the objects for each block's ids.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            {
                // Each read of contentsModule calls oa.contents() and sets its configuration to
                // this API's configuration before it is used.
                contentsModule.loadOois(
                    ids = it,
                    cachingOptions = cachingOptions
                )
            },
            { count, startIndex ->
                findIds(
                    query = query.newBlockQuery(count, startIndex),
                    cachingOptions = cachingOptions
                )
            }
        )
    }

    override fun findOoiSnippets(
        query: RelatedQuery
    ): PageableRequest<OoiSnippet> = findOoiSnippets(query, null)

    override fun findOoiSnippets(
        query: RelatedQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            {
                // This works the same way as findOois, but each block of ids resolves to snippets
                // rather than detailed objects.
                contentsModule.loadOoiSnippets(
                    ids = it,
                    cachingOptions = cachingOptions
                )
            },
            { count, startIndex ->
                findIds(
                    query = query.newBlockQuery(count, startIndex),
                    cachingOptions = cachingOptions
                )
            }
        )
    }

    // endregion

    // region Delegate access

    private val contentsModule: ContentsModule
        get() = oa.contents().also { it.configuration = configuration }

    // endregion

    // region Requests

    private fun createRelatedContentRequest(query: RelatedQuery): Request {
        // The id goes into the path as contents/<id>/related, and the query's parameters are
        // appended to the URI.
        val builder = query.appendAsParams(
            getBaseUriBuilder().appendPath("contents").appendPath(query.id).appendPath("related")
        )

        return createHttpGet(builder)
    }

    // endregion

    // region Data sources

    private val remoteDataSource = RemoteDataSource()

    /**
     * Inner class, so it can use the outer API's request helpers; defaultDataSource is not used
     * here.
     */
    private inner class RemoteDataSource : ContentsRelatedModule.DataSource {

        override fun loadIds(
            defaultDataSource: ContentsRelatedModule.DataSource?,
            query: RelatedQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse> {
            // Related contents are only requested for numeric ids
            return query.id.takeIf { it.matches(Regex("[0-9]+")) }?.let {
                // For id "123" a GET goes to contents/123/related and its single result is cast to
                // IdListResponse; for id "abc" ResultRequest(null) is returned without any
                // request.
                transform(
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createRelatedContentRequest(query),
                            object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                            cachingOptions
                        )
                    )
                ) { it as IdListResponse }
            } ?: ResultRequest(null)
        }
    }

    // endregion
}
