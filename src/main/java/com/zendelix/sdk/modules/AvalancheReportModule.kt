package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

/**
 * Load avalanche reports for a given query.
 */
public interface AvalancheReportModule : BaseModule {

    /**
     * Return all avalanche reports for the given query.
     */
    public fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport>

    /**
     * Return all avalanche reports for the given query.
     */
    public fun loadAvalancheReports(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReport>

    /**
     * Returns partial avalanche reports for the given query.
     */
    public fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet>

    /**
     * Returns partial avalanche reports for the given query.
     */
    public fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReportSnippet>

    /**
     * Returns only ids about avalanche reports for the given query.
     */
    public fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse>

    /**
     * Returns only ids about avalanche reports for the given query.
     */
    public fun loadAvalancheReportIds(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>
}
