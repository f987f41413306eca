package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * Entry point for community content. It exposes the sub-modules and typed loaders for tours,
 * comments, conditions and baskets. Each loader comes in a form without options and one taking
 * CachingOptions.
 */
public interface CommunityModule : BaseModule {

    /**
     * The Community Challenge module
     */
    public fun challenges(): CommunityChallengesModule

    /**
     * The Community User module
     */
    public fun user(): CommunityUserModule

    /**
     * The Community Recently module
     */
    public fun recently(): CommunityRecentlyModule

    /**
     * The Community Recommendation module
     */
    public fun recommendations(): CommunityRecommendationsModule

    /**
     * The Community Share module
     */
    public fun share(): CommunityShareModule

    /**
     * The Community Synchronization module
     */
    public fun synchronization(): CommunitySynchronizationModule

    /**
     * The Community GPX module
     */
    public fun gpx(): CommunityGPXModule

    /**
     * Loads the ids for the given content filter
     */
    public fun loadIds(
        query: ContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Loads the ids for the given content filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadIds(
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Returns a request for pages of `[OoiDetailed]` for the given OOI filter query.
     */
    public fun loadOois(
        query: ContentQuery
    ): PageableRequest<OoiDetailed>

    /**
     * Returns a request for pages of `[OoiDetailed]` for the given OOI filter.
     *
     * @param cachingOptions Caching options
     */
    public fun loadOois(
        query: ContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<OoiDetailed>

    /**
     * Returns a request for pages of `[OoiSnippet]` for the given OOI filter.
     */
    public fun loadOoiSnippets(
        query: ContentQuery
    ): PageableRequest<OoiSnippet>

    /**
     * Returns a request for pages of `[OoiSnippet]` for the given OOI filter.
     *
     * @param cachingOptions Caching options
     */
    public fun loadOoiSnippets(
        query: ContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<OoiSnippet>

    /**
     * Loads the IDs of the tours for the given filter
     */
    public fun loadTourIds(
        query: ToursContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Loads the IDs of the tours for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadTourIds(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<IdListResponse>

    /**
     * Loads the tours for the given filter
     */
    public fun loadTours(
        query: ToursContentQuery
    ): PageableRequest<Tour>

    /**
     * Loads the tours for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadTours(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<Tour>

    /**
     * Loads the tour snippets for the tours for the given filter
     */
    public fun loadTourSnippets(
        query: ToursContentQuery
    ): PageableRequest<TourSnippet>

    /**
     * Loads the tour snippets for the tours for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadTourSnippets(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<TourSnippet>

    /**
     * Loads the IDs of the comments for the given filter
     */
    public fun loadCommentIds(
        query: CommentsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Loads the ids of the comments for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadCommentIds(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<IdListResponse>

    /**
     * Loads the comments for the given filter
     *
     * @param query CommentsContentQuery
     */
    public fun loadComments(
        query: CommentsContentQuery
    ): PageableRequest<Comment>

    /**
     * Loads the comments for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadComments(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<Comment>

    /**
     * Loads the comment snippets for the given filter
     *
     * @param query CommentsContentQuery
     */
    public fun loadCommentSnippets(
        query: CommentsContentQuery
    ): PageableRequest<CommentSnippet>

    /**
     * Loads the comment snippets for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadCommentSnippets(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<CommentSnippet>

    /**
     * Loads the Ids of the conditions for the given filter
     */
    public fun loadConditionIds(
        query: ConditionsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Loads the IDs of the conditions for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadConditionIds(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<IdListResponse>

    /**
     * Loads the conditions for the given filter
     */
    public fun loadConditions(
        query: ConditionsContentQuery
    ): PageableRequest<Condition>

    /**
     * Loads the conditions for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadConditions(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<Condition>

    /**
     * Loads the condition snippets for the given filter
     */
    public fun loadConditionSnippets(
        query: ConditionsContentQuery
    ): PageableRequest<ConditionSnippet>

    /**
     * Loads the condition snippets for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadConditionSnippets(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<ConditionSnippet>

    /**
     * Loads the Ids of the baskets for the given filter
     */
    public fun loadBasketIds(
        query: BasketsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Loads the IDs of the baskets for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadBasketIds(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<IdListResponse>

    /**
     * Loads the baskets for the given filter
     */
    public fun loadBaskets(
        query: BasketsContentQuery
    ): PageableRequest<Basket>

    /**
     * Loads the baskets for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadBaskets(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<Basket>

    /**
     * Loads the basket snippets for the given filter
     */
    public fun loadBasketSnippets(
        query: BasketsContentQuery
    ): PageableRequest<BasketSnippet>

    /**
     * Loads the basket snippets for the given filter
     *
     * @param cachingOptions Caching options
     */
    public fun loadBasketSnippets(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<BasketSnippet>

    /**
     * Pluggable data source for community content
     */
    public interface DataSource {

        /**
         * The data source of the challenges module
         */
        public val challengesDataSource: CommunityChallengesModule.DataSource?

        // Loads the ids for a content query through this source. The defaultDataSource argument
        // lets an override fall back to the built-in behavior.
        public fun loadIds(
            defaultDataSource: DataSource?,
            query: ContentQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse>
    }
}
