/*
 * Pages through Identifiable objects in two steps: an IdContainer resolves the ids of a page, then
 * a DataProvider fetches only the objects missing from an LRU cache. next() and previous() return
 * a chained request that runs the id step and then the data step. currentPage moves only when that
 * request produces the page's objects. When paging forward, the data request is topped up with ids
 * from the following pages up to dataRequestBlockSize, so later pages can come straight from the
 * cache. The copy functions build a new Pager that shares the IdContainer and current page and
 * gets its own copy of the cache.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.TransformRequest
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.LruMemoryCache
import kotlin.math.min

/**
 * currentPage is the index of the last delivered page, and -1 before any page. The public
 * constructor sizes the cache at five times the smaller of dataRequestBlockSize and pageSize, e.g.
 * a block of 50 and a page of 10 give 50 entries.
 */
class Pager<T : Identifiable> private constructor(
    private val dataProvider: DataProvider<T>,
    private val dataRequestBlockSize: Int,
    private val cache: LruMemoryCache<String, T>,
    private var currentPage: Int,
    private val idContainer: IdContainer,
) {

    /**
     * Create a new instance.
     *
     * @param pageSize page size
     * @param maxCount the maximum number of items
     * @param idRequestBlockSize the size of downloads (of ids) for an id request
     * @param dataRequestBlockSize the size of downloads (of objects) for a data request
     * @param pagerDataProvider a data provider
     * @param pagerIdProvider an id provider
     *
     * See [createIdProvider].
     */
    @JvmOverloads
    constructor(
        pageSize: Int,
        maxCount: Int,
        idRequestBlockSize: Int = Constants.ID_REQUEST_BLOCK_SIZE,
        dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        pagerDataProvider: DataProvider<T>,
        pagerIdProvider: IdProvider<*>,
    ) : this(
        pagerDataProvider,
        dataRequestBlockSize,
        LruMemoryCache(min(dataRequestBlockSize * 5, pageSize * 5)),
        -1,
        IdContainer(pageSize, maxCount, idRequestBlockSize, pagerIdProvider)
    ) {
        println("Pager - PageCount = $pageCount")
    }

    /**
     * Set each time a page's id request resolves, and true only when that page had no ids.
     */
    var isEmpty: Boolean = false
        private set

    /**
     * A total count of -1 means the total is unknown, so pageCount stays -1 and hasNext is always
     * true.
     */
    private val isLazy: Boolean
        get() = idContainer.totalCount == -1

    /**
     * Ceiling division of totalCount by pageSize, e.g. 25 items with a page size of 10 give 2
     * pages plus 1 for the remainder of 5, so 3. Returns -1 in lazy mode.
     */
    val pageCount: Int
        get() {
            var pageCount = -1
            if (!isLazy) {
                val totalCount = idContainer.totalCount
                val pageSize = idContainer.pageSize

                println("Pager - getPageCount(): is not lazy -> totalCount=$totalCount, mPageSize=$pageSize")
                val remainder = totalCount % pageSize
                pageCount = totalCount / pageSize
                if (remainder != 0) {
                    pageCount++
                }
            }
            return pageCount
        }

    val totalCount: Int
        get() = idContainer.totalCount

    val contextData: Map<String, Any?>
        get() = idContainer.contextData

    /**
     * Null when the context data has no such entry or it is not an array of FilterSuggestion.
     */
    val filterSuggestions: List<FilterSuggestion>?
        get() = idContainer.contextData[SearchIdListAnswer.CONTEXT_DATA_KEY_FILTER_SUGGESTIONS]
            .let { it as? Array<FilterSuggestion> }
            ?.toList()

    /**
     * Null when the context data has no such entry or it is not a GetQuery.
     */
    val usedQuery: GetQuery?
        get() = idContainer.contextData[SearchIdListAnswer.CONTEXT_DATA_KEY_USED_QUERY]
            .let { it as? GetQuery }

    /**
     * Get a request for the next page. Returns `null` if not available.
     */
    fun next(): BaseRequest<List<T>>? {
        return if (hasNext()) {
            makePageRequest(true)
        } else {
            null
        }
    }

    /**
     * True if there is a next page.
     */
    fun hasNext(): Boolean {
        // Starting at -1 with 3 pages, 0 < 3 is true. After page 2, 3 < 3 is false. In lazy mode
        // the end only shows as an empty page through isEmpty.
        return isLazy || currentPage + 1 < pageCount
    }

    /**
     * True if there is a previous page.
     */
    fun hasPrevious(): Boolean {
        // False on a fresh pager (-1) and on page 0.
        return currentPage - 1 >= 0
    }

    /**
     * Get a request for the previous page. Returns `null` if not available.
     */
    fun previous(): BaseRequest<List<T>>? {
        return if (hasPrevious()) {
            makePageRequest(false)
        } else {
            null
        }
    }

    /**
     * Returns the page's elements, with null for ids not in the cache, plus a request for the
     * missing ones. The request is null when the whole page is cached.
     */
    private fun preparePageRequest(pageIndex: Int, pageIds: List<String>, increment: Boolean): Pair<List<T?>, BaseRequest<List<T>>?> {
        val pageElements: List<Pair<String, T?>> = pageIds.map { id ->
            Pair(id, cache.get(id))
        }

        // Collect all elements that aren't in the cache
        var missingIds = pageElements.filter { it.second == null }.map { it.first }.toMutableList()
        // Everything is cached, so the list is complete and no request is needed.
        if (missingIds.isEmpty()) {
            return Pair(pageElements.mapNotNull { it.second }, null)
        }
        println("Pager - loading ${missingIds.size} missing elements for page")

        // If block size has not been reached yet, fill the request with ids from following pages, if needed
        var reservePageIndex = pageIndex + 1
        // Runs only when moving forward and not lazy, since in lazy mode pageCount is -1. For
        // example, with a block size of 20, 4 missing ids and pages of 10, it adds all 10 ids of
        // the next page, then 6 of the page after, and stops at 20. It also stops when getPageIds
        // has no ids for a page.
        while (missingIds.size < dataRequestBlockSize && increment && reservePageIndex < pageCount) {
            val reservePageIds = idContainer.getPageIds(reservePageIndex) ?: break

            for (id in reservePageIds) {
                if (missingIds.size < dataRequestBlockSize) {
                    missingIds.add(id)
                } else {
                    break
                }
            }

            reservePageIndex++
        }
        println("Pager - filled ooi request block with ids from next pages -> new size is ${missingIds.size}")

        // The id list holds this page's missing ids first and the reserve ids after them. The
        // first element of the pair keeps null slots, which replaceNulls fills.
        return Pair(pageElements.map { it.second }, dataProvider.provideRequest(missingIds))
    }

    /**
     * Tries to fill null values in the [elements] list if their id was in [pageIds] with elements in [newElements].
     * Also stores the [newElements] into the memory cache.
     */
    private fun replaceNulls(elements: List<T?>, pageIds: List<String>, newElements: List<T>): List<T> {
        // Each fetched element whose id is on this page goes into the first remaining null slot.
        // Placement follows the order of newElements, not the position of its id in pageIds.
        // Reserve-page elements are not placed but are still cached.
        val result = elements.toMutableList()

        newElements.forEach { element ->
            if (pageIds.contains(element.id)) {
                val index = result.indexOfFirst { it == null }
                if (index != -1) {
                    result[index] = element
                }
            }
        }

        // Cache each
        newElements.toMutableList().forEach { element ->
            cache.put(element.id, element)
        }

        // Slots still null are dropped, so a page can come back shorter than pageIds.
        return result.filterNotNull()
    }

    private fun makePageRequest(increment: Boolean): BaseRequest<List<T>> {
        // currentPage changes only once the request delivers, so two next() calls before either
        // runs both target the same page.
        val pageIndex = if (increment) (currentPage + 1) else (currentPage - 1)
        println("Pager - making request for page $pageIndex")

        // The data step starts only after the ids for pageIndex have resolved.
        return idContainer.provideRequest(pageIndex).chain { pageIds ->
            if (pageIds.isEmpty()) {
                println("Pager - id request for page finished with EMPTY result")
                // An empty id list yields an empty page and leaves currentPage where it was.
                isEmpty = true
                ResultRequest(emptyList())
            } else {
                println("Pager - idRequest for page finished with ${pageIds.size} elements")
                isEmpty = false

                // Prepare
                val requestAndResult = preparePageRequest(pageIndex, pageIds, increment)
                val result = requestAndResult.first
                val request = requestAndResult.second

                if (request != null) {
                    // Some elements are missing
                    println("Pager - Prepared request: waiting for async callback ...")
                    // currentPage advances only when the missing objects arrive, together with
                    // filling the page.
                    request.transform { data ->
                        currentPage = pageIndex
                        replaceNulls(result, pageIds, data)
                    }
                } else {
                    // All elements have been cached already
                    currentPage = pageIndex
                    // With no request, preparePageRequest already removed the nulls, so this cast
                    // holds.
                    ResultRequest(result.toList() as List<T>)
                }
            }
        }
    }

    /**
     * Maps elements of one Pager type to another and is used by the converting copy.
     */
    fun interface Converter<T, V> {
        fun convert(element: T): V
    }

    /**
     * Builds a request that loads the objects for the given ids.
     */
    fun interface DataProvider<T> {
        fun provideRequest(ids: List<String>): BaseRequest<List<T>>
    }

    /**
     * count is the page size or block size and startIndex the first item position. Each request
     * answers with an IdListResponse.
     */
    fun interface IdProvider<T : IdListResponse> {
        /**
         * Provide IDs for the given paging parameters.
         */
        fun provideRequest(count: Int, startIndex: Int): BaseRequest<T>
    }

    companion object {

        /**
         * A simple ID provider that always returns the whole [idList], regardless of the paging parameters.
         */
        @JvmStatic
        fun createIdProvider(idList: List<String>): IdProvider<IdListResponse.Simple> {
            // Ignores count and startIndex, so every call yields the full list.
            return object : IdProvider<IdListResponse.Simple> {
                override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse.Simple> {
                    return ResultRequest(IdListResponse.Simple.create(idList))
                }
            }
        }

        /**
         * An ID provider that returns the ids delivered by [idRequest], regardless of the paging parameters.
         */
        @JvmStatic
        fun createIdProvider(idRequest: BaseRequest<List<String>>): IdProvider<IdListResponse.Simple> {
            // Ignores count and startIndex and passes idRequest's result on unchanged.
            return object : IdProvider<IdListResponse.Simple> {
                override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse.Simple> {
                    return idRequest.transform { IdListResponse.Simple.create(it) }
                }
            }
        }

        /**
         * Wraps the other pager's DataProvider so each loaded list is converted. Null conversions
         * are left out of the list.
         */
        @JvmStatic
        fun <V : Identifiable, T : Identifiable> copy(other: Pager<V>, converter: Converter<V, T>): Pager<T> {
            val dataProvider = object : DataProvider<T> {
                override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
                    return object : TransformRequest<List<V>, List<T>>(other.dataProvider.provideRequest(ids)) {
                        override fun to(result: List<V>): List<T> {
                            return result.mapNotNull { converter.convert(it) }
                        }
                    }
                }
            }
            val dataRequestBlockSize = other.dataRequestBlockSize

            // Copy cache
            val cache = other.cache.snapshot().entries
            // Keeps the source's maximum size and converts every cached value up front, skipping
            // nulls.
            val cacheCopy = LruMemoryCache<String, T>(other.cache.maxSize())
            cache.forEach { (key, value) ->
                value ?: return@forEach
                cacheCopy.put(key, converter.convert(value) ?: return@forEach)
            }

            // Holds the source's current page, not a count, so the copy resumes at the same
            // position.
            val pageCount = other.currentPage
            // The same IdContainer object is reused, so both pagers share id state and context
            // data.
            val idContainer = other.idContainer
            return Pager(dataProvider, dataRequestBlockSize, cacheCopy, pageCount, idContainer)
        }

        /**
         * No conversion: the identity transform only widens the element type from out T to T, and
         * cache entries are copied unchanged.
         */
        @JvmStatic
        fun <T : Identifiable> copy(other: Pager<out T>): Pager<T> {
            val dataProvider = object : DataProvider<T> {
                override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
                    return other.dataProvider.provideRequest(ids).transform { it }
                }
            }
            val dataRequestBlockSize = other.dataRequestBlockSize

            // Copy cache
            val cache = other.cache.snapshot().entries
            val cacheCopy = LruMemoryCache<String, T>(other.cache.maxSize())
            cache.forEach { (key, value) ->
                cacheCopy.put(key, value)
            }

            val pageCount = other.currentPage
            val idContainer = other.idContainer
            return Pager(dataProvider, dataRequestBlockSize, cacheCopy, pageCount, idContainer)
        }

    }

}
