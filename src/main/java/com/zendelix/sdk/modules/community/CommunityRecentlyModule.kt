package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The user's recently used content. The id lookup is wrapped in CommunityResult, while the object
 * loaders return pages directly.
 */
public interface CommunityRecentlyModule : BaseModule {

    /**
     * Find the user's recently used OOI Ids, with filtering and sorting
     */
    public fun findIds(
        query: UserRecentlyQuery,
    ): BaseRequest<CommunityResult<IdListResponse?>>

    /**
     * Find the user's recently used OOI Ids, with filtering and sorting
     */
    public fun findIds(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<IdListResponse?>>

    /**
     * Find the user's recently used OoiDetailed, with filtering and sorting
     */
    public fun findOois(query: UserRecentlyQuery): PageableRequest<OoiDetailed>

    /**
     * Find the user's recently used OoiDetailed, with filtering and sorting
     */
    public fun findOois(
        query: UserRecentlyQuery, cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * Find the user's recently used OoiSnippet, with filtering and sorting
     */
    public fun findOoiSnippets(query: UserRecentlyQuery): PageableRequest<OoiSnippet>

    /**
     * Find the user's recently used OoiSnippet, with filtering and sorting
     */
    public fun findOoiSnippets(
        query: UserRecentlyQuery, cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>
}
