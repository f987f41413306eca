package com.zendelix.sdk.api.community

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
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityRecentlyModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Community API for the user's recently used content; details and snippets are loaded in blocks
 * from ids.
 */
internal class CommunityRecentlyApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CommunityRecentlyModule {
    /**
     * A max stale of -1 with the update policy; a fresh object is built on each read.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    /**
     * Return the recently used ids the user used or had seens this way.
     *
     * @param query defines the constraints of the search
     */
    override fun findIds(query: UserRecentlyQuery): BaseRequest<CommunityResult<IdListResponse?>> {
        return findIds(query, null)
    }

    /**
     * Return the recently used ids the user used or had seens this way.
     *
     * @param query defines the constraints of the search
     */
    override fun findIds(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<IdListResponse?>> {
        // The token is taken from the session, so no request is sent before a session is
        // available.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRecentlyRequest(query, session.token),
                    object : TypeReference<Response<IdListAnswer?, IdListAnswer?>>() {},
                    cachingOptions
                )
            ).transform { it as IdListResponse }
        }
    }

    /**
     * Returns a list of ooi snippets the user recently used or saw this way.
     *
     * @param query defines the constraints of the search
     */
    override fun findOoiSnippets(query: UserRecentlyQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    /**
     * Return a list of ooi details the user recently used or saw this way.
     *
     * @param query defines the constraints of the search
     */
    override fun findOois(query: UserRecentlyQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    /**
     * Returns a list of ooi snippets the user recently used or saw this way.
     *
     * @param query defines the constraints of the search
     */
    override fun findOoiSnippets(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        // Pages are chained: an id block is fetched first, then the ooi snippets for those ids are
        // loaded with the same caching options.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { oa.contents().loadOoiSnippets(it, cachingOptions) },
            { s, count ->
                findIds(query.newBlockQuery(s, count), cachingOptions).transform {
                    // Only the id list is passed on; a null answer yields null data for that
                    // block.
                    it.data
                }
            })
    }

    /**
     * Return a list of ooi details the user recently used or saw this way.
     *
     * @param query defines the constraints of the search
     */
    override fun findOois(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed> {
        // Same chaining as for snippets, but the ids are resolved into detailed oois.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { oa.contents().loadOois(it, cachingOptions) },
            { s, count ->
                findIds(query.newBlockQuery(s, count), cachingOptions).transform {
                    it.data
                }
            })
    }

    private fun createRecentlyRequest(query: UserRecentlyQuery, token: String): Request {
        // The query's constraints are appended as parameters to recently/user/content.
        val uriBuilder = query.appendAsParams(getBaseUriBuilder().appendPath("recently").appendPath("user").appendPath("content"))

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(token))
    }
}
