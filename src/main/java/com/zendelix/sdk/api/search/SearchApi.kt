/*
 * Builds GET requests for the geosearch/regions, suggest, search and search/params endpoints and
 * turns their responses into typed results. findIds first loads the search settings, fills the
 * query with their default filter values, sends the search, and stores the query it actually sent
 * in the answer. findOois and findOoiSnippets page through results: each block of ids comes from
 * findIds, and the contents module then loads the objects for those ids. The one-argument
 * overloads pass null caching options. Settings requests get their own longer staleness and a
 * fixed tag.
 */
package com.zendelix.sdk.api.search

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * The default [SearchModule] implementation.
 */
internal class SearchApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    SearchModule {

    /**
     * A new options object is built on every read, with maxStale 15 * 60 = 900 and the UPDATE
     * policy.
     */
    override val defaultCachingOptions: CachingOptions get() = CachingOptions.builder()
        .maxStale(15 * 60)
        .policy(CachingOptions.Policy.UPDATE)
        .build()
    /**
     * Staleness for settings is 24 * 3_600 = 86_400, much longer than the 900 used by default,
     * because settings requests reuse it across every search.
     */
    private val searchSettingsDefaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(24 * 3_600)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    /**
     * The getter runs on every access. Each time it fetches the contents module from oa and gives
     * it this API's configuration, so id-to-object loads use the same configuration as the search
     * itself.
     */
    private val contentsModule: ContentsModule
        get() = oa.contents().apply {
            configuration = this@SearchApi.configuration
        }

    override fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>> {
        return regions(query = query, cachingOptions = null)
    }

    override fun regions(query: RegionsQuery, cachingOptions: CachingOptions?): BaseRequest<List<GeoRegion>> {
        return createBaseRequest(
            request = createRegionsRequest(query),
            typeReference = object : TypeReference<Response<ContentsAnswer<GeoRegion>, GeoRegion>>() {},
            cachingOptions = cachingOptions
        )
    }

    override fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>> {
        return suggest(query = query, cachingOptions = null)
    }

    override fun suggest(query: SuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<Suggestion>> {
        return createBaseRequest(
            request = createSuggestRequest(query),
            typeReference = object : TypeReference<Response<ContentsAnswer<Suggestion>, Suggestion>>() {},
            cachingOptions = cachingOptions
        )
    }

    override fun findIds(query: SearchQuery): BaseRequest<SearchIdListAnswer> {
        return findIds(query = query, cachingOptions = null)
    }

    override fun findIds(query: SearchQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // The search request is built only inside chain, after the settings have arrived, because
        // prepareQuery needs them. The caller's caching options apply to both requests.
        return loadSearchSettings(cachingOptions = cachingOptions)
            .chain { searchSettings ->
                val preparedQuery = prepareQuery(query, searchSettings)

                // transform swaps in the prepared query as usedQuery, so callers see the default
                // filter values that were added, not just their own parameters.
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        request = createSearchRequest(preparedQuery),
                        typeReference = object : TypeReference<Response<SearchIdListAnswer, SearchIdListAnswer>>() {},
                        cachingOptions = cachingOptions
                    )
                )
                    // Put the prepared query into the result
                    .transform { searchIdListAnswer ->
                        searchIdListAnswer.newBuilder()
                            .usedQuery(preparedQuery)
                            .build()
                    }
            }
    }

    override fun findOoiSnippets(query: SearchQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query = query, cachingOptions = null)
    }

    override fun findOoiSnippets(query: SearchQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        // query.count is handed to the pager. Each block is fetched through findIds with
        // newBlockQuery(offset, limit), so every block loads settings and applies defaults again.
        // The contents module then turns that block's ids into snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOoiSnippets(ids, cachingOptions) },
            { offset, limit -> findIds(query.newBlockQuery(offset, limit), cachingOptions = cachingOptions) }
        )
    }

    override fun findOois(query: SearchQuery): PageableRequest<OoiDetailed> {
        return findOois(query = query, cachingOptions = null)
    }

    override fun findOois(query: SearchQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        // Same paging as findOoiSnippets, but each id block is loaded as detailed objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOois(ids, cachingOptions) },
            { offset, limit -> findIds(query.newBlockQuery(offset, limit), cachingOptions = cachingOptions) }
        )
    }

    override fun loadSearchSettings(): BaseRequest<List<SearchSetting>> {
        return loadSearchSettings(cachingOptions = null)
    }

    override fun loadSearchSettings(cachingOptions: CachingOptions?): BaseRequest<List<SearchSetting>> {
        // The settings tag is added whatever options the caller passes, so caller options keep
        // their other values. With null, the 86_400 defaults are used.
        val effectiveCachingOptions = (cachingOptions ?: searchSettingsDefaultCachingOptions).newBuilder()
            .tag(SearchApi::class.java.name + ":settings")
            .build()

        return createBaseRequest(
            request = createSearchSettingsRequest(),
            typeReference = object : TypeReference<Response<ContentsAnswer<SearchSetting>, SearchSetting>>() {},
            cachingOptions = effectiveCachingOptions
        )
    }

    // - Private methods

    private fun createRegionsRequest(query: RegionsQuery): Request {
        val uriBuilder = query.appendAsParams(getBaseUriBuilder().appendPath("geosearch").appendPath("regions"))
        return createHttpGet(uriBuilder)
    }

    private fun createSuggestRequest(query: SuggestQuery): Request {
        val uriBuilder = query.appendAsParams(getBaseUriBuilder().appendPath("suggest"))
        return createHttpGet(uriBuilder)
    }

    /**
     * Applies the default values of the filter settings of type [SearchSetting.Type.ALL]
     * for every parameter that the query neither sets nor explicitly removes.
     */
    private fun prepareQuery(query: SearchQuery, searchSettings: List<SearchSetting>): SearchQuery {
        // Only the first setting of type ALL is used. If there is none, defaultFilters is null and
        // the query is returned unchanged.
        val defaultSetting = searchSettings.firstOrNull { settings ->
            settings.type == SearchSetting.Type.ALL
        }

        // Each filter setting is paired with the values its UI marks as default. Settings with no
        // UI, no defaults, or only null values are dropped.
        val defaultFilters = defaultSetting?.filterSettings?.mapNotNull { filterSetting ->
            val values = filterSetting.ui?.values
                ?.filter { it.isDefault }
                ?.mapNotNull { it.value }

            if (!values.isNullOrEmpty()) {
                Pair<FilterSetting, List<String>>(filterSetting, values)
            } else {
                null
            }
        }

        if (defaultFilters.isNullOrEmpty()) {
            return query
        }

        // Pairs are applied in list order, and each step rebuilds the query. For example, if the
        // query sets "x" itself, or explicitly removed "x", a default for "x" is skipped.
        // Otherwise a single-value filter gets its first default, and a multi-value filter gets
        // every default.
        return defaultFilters.fold(query) { result, settingToApply ->
            val key = settingToApply.first.name

            when {
                result.removedParameters.contains(key) -> result
                result.parameters.containsKey(key) -> result

                // Any type other than MULTI_VALUE takes only the first default value, even when
                // several are flagged as default.
                settingToApply.first.filter.type != Parameter.Type.MULTI_VALUE -> {
                    result.newBuilder()
                        .set(key, settingToApply.second.first())
                        .build()
                }

                else -> {
                    // Defaults are added one at a time, in order, and each value rebuilds the
                    // query.
                    settingToApply.second.fold(result) { innerResult, value ->
                        innerResult.newBuilder()
                            .addMultiValueParameterValue(key, value)
                            .build()
                    }
                }
            }
        }
    }

    private fun createSearchRequest(query: SearchQuery): Request {
        val uriBuilder = query.appendAsParams(getBaseUriBuilder().appendPath("search"))
        return createHttpGet(uriBuilder)
    }

    private fun createSearchSettingsRequest(): Request {
        // The settings endpoint takes no query parameters, unlike the other requests here.
        val uriBuilder = getBaseUriBuilder().appendPath("search").appendPath("params")
        return createHttpGet(uriBuilder)
    }
}
