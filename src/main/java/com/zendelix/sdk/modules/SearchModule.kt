package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.Suggestion

/**
 * Search module.
 */
public interface SearchModule : BaseModule {

    /**
     * Get settings for places, categories or trends.
     */
    public fun loadSearchSettings(): BaseRequest<List<SearchSetting>>

    /**
     * Get settings for places, categories or trends.
     */
    public fun loadSearchSettings(cachingOptions: CachingOptions?): BaseRequest<List<SearchSetting>>

    /**
     * A search with multiple targets.
     */
    public fun findOois(
        query: SearchQuery
    ): PageableRequest<OoiDetailed>

    /**
     * A search with multiple targets.
     */
    public fun findOois(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * A search with multiple targets.
     */
    public fun findOoiSnippets(
        query: SearchQuery
    ): PageableRequest<OoiSnippet>

    /**
     * A search with multiple targets.
     */
    public fun findOoiSnippets(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * A search with multiple targets.
     */
    public fun findIds(
        query: SearchQuery
    ): BaseRequest<SearchIdListAnswer>

    /**
     * A search with multiple targets.
     */
    public fun findIds(
        query: SearchQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<SearchIdListAnswer>

    /**
     * Search for regions.
     */
    public fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>>
    /**
     * Search for regions.
     */
    public fun regions(query: RegionsQuery, cachingOptions: CachingOptions?): BaseRequest<List<GeoRegion>>

    /**
     * Get autosuggest results.
     */
    public fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>>

    /**
     * Get autosuggest results.
     */
    public fun suggest(query: SuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<Suggestion>>
}
