/*
 * Loads avalanche report ids, snippets and full reports for a query. Id lookups send a GET to the
 * avalanche/regions path with the query's parameters, parse the reply as a Response of
 * IdListAnswer and cast it to IdListResponse. Snippet and report loads are chained pagers in two
 * steps: loadAvalancheReportIds fetches each block of ids for a block query, and those ids then go
 * to the matching loader of oa.contents(). Each one-argument overload forwards to its two-argument
 * version with null caching options.
 */
package com.zendelix.sdk.api.avalanchereport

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
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.AvalancheReportModule
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * API for AvalancheReport objects.
 */
public class AvalancheReportApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration),
    AvalancheReportModule {

    override fun loadAvalancheReportIds(
        query: AvalancheReportQuery,
    ): BaseRequest<IdListResponse> =
        loadAvalancheReportIds(query, null)

    override fun loadAvalancheReportIds(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<IdListResponse> {
        // The type reference tells the parser what to build from the reply, and the caching
        // options, possibly null, are handed on as given.
        val request = createBaseRequest(
            createAvalancheRegionsRequest(query),
            object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
            cachingOptions
        )

        // The cast throws ClassCastException if the parsed value is not an IdListResponse.
        return RequestFactory.createSingleResultRequest(request).transform { it as IdListResponse }
    }

    override fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
    ): PageableRequest<AvalancheReportSnippet> =
        loadAvalancheReportSnippets(query, null)

    override fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<AvalancheReportSnippet> {
        // query.count sets the pager's block size. The first lambda turns a list of ids into
        // snippets, and the second yields the id request for a block. Both steps get the same
        // caching options.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { oa.contents().loadAvalancheReportSnippets(it, cachingOptions) },
            { blockIndex, blockCount ->
                loadAvalancheReportIds(
                    query.newBlockQuery(blockIndex, blockCount),
                    cachingOptions
                )
            }
        )
    }

    override fun loadAvalancheReports(
        query: AvalancheReportQuery,
    ): PageableRequest<AvalancheReport> =
        loadAvalancheReports(query, null)

    override fun loadAvalancheReports(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<AvalancheReport> {
        // Same chaining as for snippets, but the ids resolve to full AvalancheReport objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { oa.contents().loadAvalancheReports(it, cachingOptions) },
            { blockIndex, blockCount ->
                loadAvalancheReportIds(
                    query.newBlockQuery(
                        blockIndex,
                        blockCount
                    ), cachingOptions
                )
            }
        )
    }

    private fun createAvalancheRegionsRequest(query: AvalancheReportQuery): Request {
        // The path segments are appended before the query writes its parameters onto the builder.
        val uriBuilder =
            query.appendAsParams(getBaseUriBuilder().appendPath("avalanche").appendPath("regions"))
        return createHttpGet(uriBuilder)
    }

    // DefaultCachingOptions

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE).build()

}
