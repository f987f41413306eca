/*
 * Loads community content as ID lists and as paged snippet or detailed objects, and hands out the
 * community submodules. ID lists come from loadIds, which first offers the query to
 * configuration.communityDataSource and otherwise falls back to RemoteDataSource, which sends an
 * HTTP GET to the owner's content path. Each paged loader pairs a block-wise ID fetch, made with
 * query.newBlockQuery, with a ContentsModule call that turns those IDs into objects, through
 * RequestFactory.createChainedPagerRequest. Overloads without caching options pass null to the
 * overloads that take them.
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
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.modules.community.CommunityGPXModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.community.CommunityRecentlyModule
import com.zendelix.sdk.modules.community.CommunityRecommendationsModule
import com.zendelix.sdk.modules.community.CommunityShareModule
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.modules.contents.ContentsModule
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
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Various endpoints to load user- or owner-specific content like [Tour], [Basket], ...
 */
open class CommunityApi : BaseApi, CommunityModule {

    constructor(oa: OABase, configuration: Configuration) : super(oa, configuration)

    /**
     * Each submodule accessor returns the mock registered in the configuration for that interface
     * when there is one; otherwise it builds a new API instance on every call, sharing this
     * object's oa and configuration, and nothing is cached.
     */
    override fun challenges(): CommunityChallengesModule =
        configuration.getModuleMock(CommunityChallengesModule::class.java) ?: CommunityChallengesApi(oa, configuration)

    override fun gpx(): CommunityGPXModule =
        configuration.getModuleMock(CommunityGPXModule::class.java) ?: CommunityGPXApi(oa, configuration)

    override fun recently(): CommunityRecentlyModule =
        configuration.getModuleMock(CommunityRecentlyModule::class.java) ?: CommunityRecentlyApi(oa, configuration)

    override fun recommendations(): CommunityRecommendationsModule =
        configuration.getModuleMock(CommunityRecommendationsModule::class.java) ?: CommunityRecommendationsApi(oa, configuration)

    override fun share(): CommunityShareModule =
        configuration.getModuleMock(CommunityShareModule::class.java) ?: CommunityShareApi(oa, configuration)

    override fun synchronization(): CommunitySynchronizationModule =
        configuration.getModuleMock(CommunitySynchronizationModule::class.java) ?: CommunitySynchronizationApi(oa, configuration)

    override fun user(): CommunityUserModule =
        configuration.getModuleMock(CommunityUserModule::class.java) ?: CommunityUserApi(oa, configuration)

    /**
     * A getter, so it runs on every access: it fetches oa.contents() and assigns this API's
     * configuration to it before use, so each block of IDs resolved inside a pager is loaded with
     * the same configuration as the ID request.
     */
    private val contentsModule: ContentsModule
        get() {
            val module = oa.contents()
            module.configuration = configuration
            return module
        }

    /**
     * A single remote source serves as the fallback in loadIds and is also handed to a custom
     * community data source as its default.
     */
    private val remoteDataSource: CommunityModule.DataSource = RemoteDataSource()

    /**
     * The overloads from here through loadBaskets forward with cachingOptions = null; to change
     * caching behaviour, edit the two-argument overloads below.
     */
    override fun loadIds(query: ContentQuery): BaseRequest<IdListResponse> = loadIds(query, cachingOptions = null)

    override fun loadOoiSnippets(query: ContentQuery): PageableRequest<OoiSnippet> = loadOoiSnippets(query, cachingOptions = null)

    override fun loadOois(query: ContentQuery): PageableRequest<OoiDetailed> = loadOois(query, cachingOptions = null)

    override fun loadTourIds(query: ToursContentQuery): BaseRequest<IdListResponse> = loadTourIds(query, cachingOptions = null)

    override fun loadTourSnippets(query: ToursContentQuery): PageableRequest<TourSnippet> = loadTourSnippets(query, cachingOptions = null)

    override fun loadTours(query: ToursContentQuery): PageableRequest<Tour> = loadTours(query, cachingOptions = null)

    override fun loadConditionIds(query: ConditionsContentQuery): BaseRequest<IdListResponse> = loadConditionIds(query, cachingOptions = null)

    override fun loadConditionSnippets(query: ConditionsContentQuery): PageableRequest<ConditionSnippet> =
        loadConditionSnippets(query, cachingOptions = null)

    override fun loadConditions(query: ConditionsContentQuery): PageableRequest<Condition> =
        loadConditions(query, cachingOptions = null)

    override fun loadCommentIds(query: CommentsContentQuery): BaseRequest<IdListResponse> =
        loadCommentIds(query, cachingOptions = null)

    override fun loadCommentSnippets(query: CommentsContentQuery): PageableRequest<CommentSnippet> =
        loadCommentSnippets(query, cachingOptions = null)

    override fun loadComments(query: CommentsContentQuery): PageableRequest<Comment> =
        loadComments(query, cachingOptions = null)

    override fun loadBasketIds(query: BasketsContentQuery): BaseRequest<IdListResponse> =
        loadBasketIds(query, cachingOptions = null)

    override fun loadBasketSnippets(query: BasketsContentQuery): PageableRequest<BasketSnippet> =
        loadBasketSnippets(query, cachingOptions = null)

    override fun loadBaskets(query: BasketsContentQuery): PageableRequest<Basket> =
        loadBaskets(query, cachingOptions = null)

    /**
     * The typed ID loaders only narrow the query type and all go through loadIds, so a custom
     * community data source sees every one of them.
     */
    override fun loadTourIds(query: ToursContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> =
        loadIds(query, cachingOptions)

    override fun loadTourSnippets(query: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet> {
        // Each pager step fetches one block of tour IDs and then resolves them: a call with
        // fromIndex 40 and blockSize 20 requests IDs for query.newBlockQuery(40, 20), and that ID
        // list is passed to contentsModule.loadTourSnippets. query.count is handed to the pager as
        // its count.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadTourSnippets(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadTourIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadTours(query: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<Tour> {
        // Same paging as loadTourSnippets, but each ID block is resolved into detailed Tour
        // objects instead of snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadTours(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadTourIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadConditionIds(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        return loadIds(query, cachingOptions)
    }

    override fun loadConditionSnippets(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ConditionSnippet> {
        // Condition IDs are fetched block-wise through loadConditionIds, so the same data-source
        // fallback applies to every page.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadConditionSnippets(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadConditionIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadConditions(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Condition> {
        // Detailed variant of loadConditionSnippets; only the ContentsModule call differs.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadConditions(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadConditionIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadCommentIds(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        return loadIds(query, cachingOptions)
    }

    override fun loadCommentSnippets(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<CommentSnippet> {
        // Comment IDs are paged through loadCommentIds, and each block is resolved as snippets
        // with the same cachingOptions as the ID request.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadCommentSnippets(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadCommentIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadComments(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Comment> {
        // Detailed variant of loadCommentSnippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadComments(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadCommentIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadBasketIds(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        return loadIds(query, cachingOptions)
    }

    override fun loadBasketSnippets(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet> {
        // Basket IDs are paged through loadBasketIds and resolved block by block into snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadBasketSnippets(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadBasketIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadBaskets(query: BasketsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Basket> {
        // Detailed variant of loadBasketSnippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadBaskets(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadBasketIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadIds(query: ContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // There are three outcomes. With no communityDataSource, or if its loadIds yields null,
        // the remote source is used directly. If the custom request yields a non-null response,
        // that response is wrapped as a finished result request. If it yields null, chainOptional
        // falls through to the remote source. The remote call gets null as its default source.
        return configuration.communityDataSource?.loadIds(remoteDataSource, query, cachingOptions)
            ?.chainOptional { response ->
                response?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.loadIds(null, query, cachingOptions)
            }
            ?: remoteDataSource.loadIds(null, query, cachingOptions)
    }

    override fun loadOoiSnippets(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        // Generic pager over any ContentQuery: pages of IDs come from loadIds and are resolved
        // with loadOoiSnippets, so mixed content types can be listed together.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOoiSnippets(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    override fun loadOois(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        // Detailed counterpart of loadOoiSnippets, resolving each ID block with loadOois.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOois(ids, cachingOptions) },
            { fromIndex, blockSize ->
                loadIds(query.newBlockQuery(fromIndex, blockSize), cachingOptions)
            }
        )
    }

    /**
     * Built anew on each access: background-update policy with maxStale 900, in whatever unit
     * CachingOptions uses.
     */
    override val defaultCachingOptions: CachingOptions get() = CachingOptions.builder()
        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
        .maxStale(900)
        .build()

    /**
     * The path is base, then the owner type's raw value, then query.id, then "content"; for id
     * "123" it ends in ownerType/123/content. The query's own parameters are appended after the
     * path segments, and the result is sent as a GET.
     */
    private fun createContentRequest(query: ContentQuery): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath(query.ownerType.mRawValue)
            .appendPath(query.id)
            .appendPath("content")

        query.appendAsParams(uriBuilder)
        return createHttpGet(uriBuilder)
    }

    /**
     * An inner class, so it uses the outer API's request helpers and configuration; it ignores the
     * defaultDataSource argument.
     */
    private inner class RemoteDataSource : CommunityModule.DataSource {
        override fun loadIds(
            defaultDataSource: CommunityModule.DataSource?,
            query: ContentQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse> {
            // Only numeric (remote) IDs are queried; otherwise a request with a null result is returned.
            return (if (query.id.matches("[0-9]+".toRegex())) {
                // For an ID such as "123" the content request is sent and the answer is parsed as
                // Response<IdListAnswer, IdListAnswer>; an ID such as "12a" fails the regex and
                // skips the network.
                val request = createBaseRequest(
                    createContentRequest(query),
                    object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                    cachingOptions
                )

                // Reduces the parsed response to a single result, which transform then casts to
                // IdListResponse to match the declared return type.
                val singleResultRequest = RequestFactory.createSingleResultRequest(request)

                singleResultRequest.transform { it as IdListResponse }
            } else {
                // The null from this branch is replaced by ResultRequest(null), so callers always
                // get a request object even when no lookup is made.
                null
            }) ?: ResultRequest(null)
        }

        /**
         * This source supplies no challenges data source.
         */
        override val challengesDataSource: CommunityChallengesModule.DataSource? = null
    }
}
