/*
 * Serves the signed-in user's recommendations. findIds takes the current session, sends an
 * authenticated GET built from the query, and returns the id list. findOoiSnippets and findOois
 * page through those ids block by block and turn each block into full objects through the contents
 * module. The one-argument overloads pass null caching options.
 */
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
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityRecommendationsModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform

import okhttp3.Request

class CommunityRecommendationsApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CommunityRecommendationsModule {

    // MARK: IDs

    override fun findIds(query: UserRecommendationsQuery): BaseRequest<CommunityResult<IdListResponse>> =
        findIds(query, null)

    override fun findIds(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<IdListResponse>> {
        // The body receives the current session, and its token is put into the request headers.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRecommendationsRequest(query, session.token),
                    object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                    cachingOptions
                )
            ).transform {
                // The response is read as Response<IdListAnswer, IdListAnswer>. This cast assumes
                // the single result is an IdListResponse; any other type throws
                // ClassCastException.
                it as IdListResponse
            }
        }
    }

    /**
     * Shorthand overload that calls the caching variant with null options.
     */
    override fun findOoiSnippets(query: UserRecommendationsQuery): PageableRequest<OoiSnippet> =
        findOoiSnippets(query, null)

    override fun findOois(query: UserRecommendationsQuery): PageableRequest<OoiDetailed> =
        findOois(query, null)

    /**
     * For each page, the pager asks for a block of ids with the page's skip and count. It then
     * hands that id list to loadOoiSnippets, so every page costs two requests. For example, skip
     * 20 and count 10 fetch ids 21 to 30 of the recommendations, then their snippets. query.count
     * goes to the pager as its first argument.
     */
    override fun findOoiSnippets(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        // Build a chained pager request, where the ids are mapped into snippets by a
        // call to the contents module.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> oa.contents().loadOoiSnippets(ids, cachingOptions) },
            { skip, count ->
                findIds(query.newBlockQuery(skip, count), cachingOptions).transform { it.data }
            }
        )
    }

    /**
     * Works the same way as findOoiSnippets, but the second step of each page calls loadOois and
     * yields detailed objects.
     */
    override fun findOois(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed> {
        // Build a chained pager request, where the ids are mapped into detailed objects by a
        // call to the contents module.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> oa.contents().loadOois(ids, cachingOptions) },
            { skip, count ->
                findIds(query.newBlockQuery(skip, count), cachingOptions).transform { it.data }
            }
        )
    }

    // MARK: - Private API Request creation

    private fun createRecommendationsRequest(
        query: UserRecommendationsQuery,
        token: String
    ): Request {
        // The query adds its own parameters to the base URI extended with the path segments user
        // and recommendation.
        val queryBuilder = query.appendAsParams(getBaseUriBuilder().appendPath("user").appendPath("recommendation"))
        // The session token from findIds becomes the request headers.
        return createHttpGet(queryBuilder, RequestFactory.createHeaders(token))
    }

    // MARK: - Caching

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
}
