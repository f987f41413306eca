package com.zendelix.sdk.paging

/**
 * Implemented by queries a pager can re-issue with a different count and startIndex to fetch id
 * blocks or larger pages.
 */
interface IdBlockQuery<T> {
    /**
     * The specified count parameter. This may be used to check if a [Pager.DataProvider] supports the page size.
     */
    @Suppress("PropertyName")
    val count: Int

    /**
     * Creates a new block query instance using the supplied parameters instead of the previously used ones.
     *
     * The new block query instance will be returned directly.
     *
     * This function is used by pagers to get a suitable query instance, for blocks of ids or to increase the page limit.
     */
    fun newBlockQuery(count: Int, startIndex: Int): T?
}
