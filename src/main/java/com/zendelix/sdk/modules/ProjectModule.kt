package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.project.map.MapConfiguration

/**
 * Load data which are related to the given main project.
 */
public interface ProjectModule : BaseModule {

    /**
     * Returns a project page object of the given type
     */
    public fun loadPage(type: ProjectPage.Type): BaseRequest<ProjectPage>

    /**
     * Returns a project page object of the given type
     */
    public fun loadPage(type: ProjectPage.Type, cachingOptions: CachingOptions?): BaseRequest<ProjectPage>

    /**
     * Returns all available content types
     */
    public fun contentTypes(): BaseRequest<List<ContentType>>

    /**
     * Returns all available content types
     */
    public fun contentTypes(cachingOptions: CachingOptions?): BaseRequest<List<ContentType>>

    /**
     * Returns the map configuration for this project
     */
    public fun mapConfiguration(): BaseRequest<MapConfiguration>

    /**
     * Returns the map configuration for this project
     */
    public fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration>

    /**
     * Loads OOI Baskets.
     */
    public fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket>

    /**
     * Loads OOI Baskets.
     */
    public fun loadBaskets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<Basket>

    /**
     * Loads OOI Basket snippets.
     */
    public fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet>

    /**
     * Loads OOI Basket snippets.
     */
    public fun loadBasketSnippets(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet>

    /**
     * Returns only ids about OOI Baskets
     */
    public fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse>

    /**
     * Returns only ids about OOI Baskets
     */
    public fun loadBasketIds(
        query: ProjectBasketsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>
}
