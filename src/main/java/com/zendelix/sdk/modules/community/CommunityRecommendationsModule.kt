package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The user's recommended content. It has the same shape as CommunityRecentlyModule but takes a
 * UserRecommendationsQuery.
 */
public interface CommunityRecommendationsModule : BaseModule {

    /**
     * Find the user's recommended OOI Ids, with filtering and sorting
     */
    public fun findIds(
        query: UserRecommendationsQuery,
    ): BaseRequest<CommunityResult<IdListResponse>>

    /**
     * Find the user's recommended OOI Ids, with filtering and sorting
     */
    public fun findIds(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<IdListResponse>>

    /**
     * Find the user's recommended OoiDetailed, with filtering and sorting
     */
    public fun findOois(query: UserRecommendationsQuery): PageableRequest<OoiDetailed>

    /**
     * Find the user's recommended OoiDetailed, with filtering and sorting
     */
    public fun findOois(
        query: UserRecommendationsQuery, cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * Find the user's recommended OoiSnippet, with filtering and sorting
     */
    public fun findOoiSnippets(query: UserRecommendationsQuery): PageableRequest<OoiSnippet>

    /**
     * Find the user's recommended OoiSnippet, with filtering and sorting
     */
    public fun findOoiSnippets(
        query: UserRecommendationsQuery, cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>
}
