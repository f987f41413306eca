/*
 * Builds and sends HTTP GET requests for project data: the project page, the content types, lists
 * of basket ids, basket snippets, full baskets and the map configuration. Each public method that
 * takes no caching options calls its overload with null. Each overload passes a request from a
 * private create*Request helper to createBaseRequest, along with a Jackson TypeReference for the
 * expected response shape. Snippets and baskets are paged in two stages: loadBasketIds fetches a
 * block of ids, then the contents module resolves that block. The map configuration comes from the
 * portal base URI with an optional session, and its cache tag depends on account and language.
 */
package com.zendelix.sdk.api.project

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.ProjectModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * The project API implementation to get project information.
 */
internal open class ProjectApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), ProjectModule {

    /**
     * Built anew on each read; mapConfigurationCachingOptions falls back to it when the caller
     * passes null.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    override fun loadPage(type: ProjectPage.Type): BaseRequest<ProjectPage> =
        loadPage(type, null)

    override fun contentTypes(): BaseRequest<List<ContentType>> =
        contentTypes(null)

    /**
     * The response is decoded as a ContentsAnswer of pages, and createSingleResultRequest reduces
     * it to one ProjectPage.
     */
    override fun loadPage(
        type: ProjectPage.Type,
        cachingOptions: CachingOptions?
    ): BaseRequest<ProjectPage> =
        RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createProjectPageRequest(type),
                object : TypeReference<Response<ContentsAnswer<ProjectPage>, ProjectPage>>() {},
                cachingOptions
            )
        )

    /**
     * Not wrapped in a single-result request, so the caller receives the whole decoded list of
     * content types.
     */
    override fun contentTypes(cachingOptions: CachingOptions?): BaseRequest<List<ContentType>> =
        createBaseRequest(
            createContentTypesRequest(),
            object : TypeReference<Response<ContentsAnswer<ContentType>, ContentType>>() {},
            cachingOptions
        )

    override fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse> =
        loadBasketIds(query, null)

    override fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet> =
        loadBasketSnippets(query, null)

    override fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket> =
        loadBaskets(query, null)

    /**
     * The result is cast with transform to IdListResponse, the type callers and the basket pagers
     * expect.
     */
    override fun loadBasketIds(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> =
        RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createBasketsRequest(query),
                object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                cachingOptions
            )
        )
            .transform { it as IdListResponse }

    /**
     * query.count sets the block size, for example 20. For each block the second lambda copies the
     * query with newBlockQuery(count, start) and fetches those ids. The first lambda then hands
     * that id result to the contents module to load snippets. Both stages use the same caching
     * options.
     */
    override fun loadBasketSnippets(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsModule.loadBasketSnippets(it, cachingOptions) },
            { count, start -> loadBasketIds(query.newBlockQuery(count, start), cachingOptions) }
        )

    /**
     * Same two-stage paging as loadBasketSnippets, but the contents module loads full Basket
     * objects for each id block.
     */
    override fun loadBaskets(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Basket> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsModule.loadBaskets(it, cachingOptions) },
            { count, start -> loadBasketIds(query.newBlockQuery(count, start), cachingOptions) }
        )

    /**
     * Evaluated on every access: it fetches oa.contents() and sets that module's configuration to
     * this API's configuration before the basket lookups use it.
     */
    private val contentsModule: ContentsModule
        get() {
            val module = oa.contents()
            module.configuration = configuration
            return module
        }

    /**
     * For example, a page type is sent as page?type=<raw value>&display=<verbose raw value>.
     */
    private fun createProjectPageRequest(type: ProjectPage.Type): okhttp3.Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("page")
            .appendQueryParameter("type", type.mRawValue)
            .appendQueryParameter("display", DisplayOption.VERBOSE.rawValue)

        return this.createHttpGet(uriBuilder)
    }

    private fun createContentTypesRequest(): okhttp3.Request {
        val uriBuilder = getBaseUriBuilder().appendPath("contentTypes")

        return this.createHttpGet(uriBuilder)
    }

    /**
     * The selection picks the path segment, so TOP gives lists/top. appendAsParams then adds the
     * query's own parameters, such as count and startIndex.
     */
    private fun createBasketsRequest(query: ProjectBasketsQuery): okhttp3.Request {
        val uriBuilder = query.appendAsParams(
            this.getBaseUriBuilder()
                .appendPath("lists")
                .appendPath(query.selection.rawValue)
        )

        return this.createHttpGet(uriBuilder)
    }

    override fun mapConfiguration(): BaseRequest<MapConfiguration> = mapConfiguration(null)

    /**
     * The lambda receives the session, or null when there is none. The body is decoded straight
     * into MapConfiguration with no Response envelope.
     */
    override fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration> =
        RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMapConfigurationRequest(session),
                    object : TypeReference<MapConfiguration>() {},
                    mapConfigurationCachingOptions(session, cachingOptions)
                )
            )
        }

    private fun mapConfigurationCachingOptions(
        session: Session?,
        cachingOptions: CachingOptions?
    ): CachingOptions {
        // With a session for account "a1" and language "de", the tag is "mapConfig.json-a1-de".
        // With no session it is "mapConfig.json-de". This keeps the caching tags separate per
        // account and language.
        val tag = if (session != null) {
            MAP_CONFIG_PATH + "-" + session.accountId + "-" + getLanguageFromLocale(configuration.locale)
        } else {
            MAP_CONFIG_PATH + "-" + getLanguageFromLocale(configuration.locale)
        }

        // The caller's options take precedence over the defaults; in both cases the computed tag
        // is set through newBuilder.
        val builder = (cachingOptions ?: defaultCachingOptions).newBuilder().tag(tag)

        return builder.build()
    }

    /**
     * When session is null, createHeaders receives a null token.
     */
    private fun createMapConfigurationRequest(session: Session?): okhttp3.Request {
        val uriBuilder = getBasePortalUriBuilder()
            .appendPath(MAP_CONFIG_PATH)

        return this.createHttpGet(
            uriBuilder,
            RequestFactory.createHeaders(session?.token)
        )
    }

    companion object {
        private const val MAP_CONFIG_PATH = "mapConfig.json"
    }
}
