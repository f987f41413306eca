/*
 * Finds the ids of objects near a starting object, then loads snippet or detailed content for
 * those ids one page at a time. findOoiSnippets and findOois build chained pager requests. For
 * each page, findIds runs with a block query carrying that page's count and startIndex, and the
 * resulting ids go to the contents module. findIds asks a configured nearbyDataSource first,
 * passing the remote source as its default. It falls back to the remote source when no data source
 * is configured or the configured one yields null.
 */
package com.zendelix.sdk.api.nearby

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

class NearbyApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), NearbyModule {

    private val remoteDataSource = RemoteDataSource()

    /**
     * Calls oa.contents() on every access and overwrites that module's configuration with this
     * API's, so content loads use the same settings as the id lookup.
     */
    private val contentsModule: ContentsModule
        get() = oa.contents().apply {
            this.configuration = this@NearbyApi.configuration
        }

    /**
     * Overloads without caching options pass null through to the full versions.
     */
    override fun findIds(query: NearbyQuery): BaseRequest<IdListResponse> = findIds(query, null)

    override fun findOoiSnippets(query: NearbyQuery): PageableRequest<OoiSnippet> =
        findOoiSnippets(query, null)

    override fun findOois(query: NearbyQuery): PageableRequest<OoiDetailed> =
        findOois(query, null)

    /**
     * Default caching: a maxStale of 900 together with the background-update policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    override fun findOoiSnippets(
        query: NearbyQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<OoiSnippet> =
        RequestFactory.createChainedPagerRequest(query.count, { ids ->
            contentsModule.loadOoiSnippets(ids, cachingOptions)
        }, { count, startIndex ->
            findIds(query.newBlockQuery(count, startIndex), cachingOptions)
        })

    /**
     * If the configured source returns a request whose result is null, the chained lambda replaces
     * it with a remote lookup, so callers still get remote ids.
     */
    override fun findIds(query: NearbyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> =
        configuration.nearbyDataSource?.findIds(remoteDataSource, query, cachingOptions)?.chainOptional {
            it?.let { response -> RequestFactory.createResultRequest(response) }
                ?: remoteDataSource.findIds(null, query, cachingOptions)
        } ?: remoteDataSource.findIds(null, query, cachingOptions)

    override fun findOois(
        query: NearbyQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<OoiDetailed> =
        RequestFactory.createChainedPagerRequest(query.count, { ids ->
            contentsModule.loadOois(ids, cachingOptions)
        }, { count, startIndex ->
            findIds(query.newBlockQuery(count, startIndex), cachingOptions)
        })

    fun createNearbyContentRequest(query: NearbyQuery): Request {
        // Builds the path poi/{id}/nearby/{categories}, where categories are joined by commas into
        // a single segment, e.g. ["a","b"] becomes "a,b". The query's own parameters are then
        // appended.
        val builder = query.appendAsParams(getBaseUriBuilder(true).appendPath("poi").appendPath(query.id)
            .appendPath("nearby").appendPath(UriBuilder.joinTokens(",", query.categories))
        )
        return createHttpGet(builder)
    }

    /**
     * The remote data source - calls the web API
     */
    private inner class RemoteDataSource : NearbyModule.DataSource {

        override fun findIds(
            defaultDataSource: NearbyModule.DataSource?,
            query: NearbyQuery,
            cachingOptions: CachingOptions?,
        ): BaseRequest<IdListResponse> = when {
            // Only ids made entirely of digits reach the web API. For example, "12345" sends a
            // request, while "abc" or "" returns ResultRequest(null) without any network call.
            query.id.matches(Regex("[0-9]+")) -> {
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createNearbyContentRequest(query),
                        object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                        cachingOptions
                    )
                ).transform {
                    // Narrows the parsed response to IdListResponse, the type findIds promises.
                    it as IdListResponse
                }
            }
            else -> {
                ResultRequest(null)
            }
        }
    }
}
