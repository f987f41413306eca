/*
 * Keeps page-sized lists of ids, fetched in blocks from an id provider, keyed by page index.
 * provideRequest answers at once from the cache when a page's ids are known. Otherwise it asks the
 * provider for a block that starts at that page. The wrapping transform then stores every page the
 * response covers, merges its context data and updates totalCount, and only then returns the
 * requested page's ids. All shared state changes only when a transformed result is converted.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.TransformRequest

internal class IdContainer(
    val pageSize: Int,
    private val maxCount: Int,
    private val idRequestBlockSize: Int,
    private val idProvider: Pager.IdProvider<*>
) {

    /**
     * Page index to that page's ids, in insertion order.
     */
    private val allPageIds: MutableMap<Int, List<String>> = LinkedHashMap()

    private val _contextData: MutableMap<String, Any> = mutableMapOf()
    val contextData: Map<String, Any>
        get() {
            return _contextData
        }

    /**
     * Stays -1 until the first response is applied.
     */
    private var _totalCount: Int = -1
    val totalCount: Int get() = _totalCount

    fun getPageIds(pageIndex: Int): List<String>? {
        return allPageIds.get(pageIndex)
    }

    @Suppress("NAME_SHADOWING")
    private fun applyResult(response: IdListResponse) {
        val ids = response.ids

        val newPageIds = mutableMapOf<Int, MutableList<String>>()
        println("Pager - IdProvider: inserting ${ids.size} ids, pageSize=$pageSize") // Log

        // Example: startIndex 20, pageSize 10 and 25 ids give indices 20..44, so pages 2 and 3 get
        // ten ids each and page 4 gets five.
        for (i in 0..ids.size - 1) {
            val index = response.startIndex + i
            val pageIndex = index / pageSize
            println("Id at index $i has pageIndex $pageIndex") // Log

            var pageIds = newPageIds.get(pageIndex)
            if (pageIds == null) {
                pageIds = mutableListOf()
                newPageIds.put(pageIndex, pageIds)
            }
            pageIds.add(ids[i])
        }

        // Overwrite existing page ids
        for ((pageIndex, pageIds) in newPageIds) {
            // Whole pages are replaced, not appended to.
            allPageIds.put(pageIndex, pageIds)
        }

        // Force empty result
        if (ids.isEmpty() && response.startIndex == 0) {
            // Caches page 0 as empty, so a later provideRequest(0) resolves from the cache instead
            // of fetching again.
            allPageIds.put(0, mutableListOf())
        }

        // set totalCount
        _totalCount = if (hasMaxCount()) {
            // With a positive maxCount, the reported total never exceeds it.
            minOf(maxCount, response.totalCount)
        } else {
            response.totalCount
        }
    }

    private fun hasMaxCount(): Boolean {
        return maxCount > 0
    }

    fun provideRequest(pageIndex: Int): BaseRequest<List<String>> {
        // Use singleIdRequest for retrieval of one single page
        val singleIdRequest: BaseRequest<List<String>>
        val pageIds = getPageIds(pageIndex)

        if (pageIds != null) {
            singleIdRequest = ResultRequest(pageIds)
        } else {
            // Calculate count and startIndex
            var count: Int
            val startIndex: Int

            // via pageIndex
            startIndex = pageIndex * pageSize

            // via idRequestBlockSize
            val block1 = pageSize * 5
            val block2 = idRequestBlockSize

            // Rounds the larger of five pages or the block size up to a multiple of pageSize:
            // pageSize 10 and idRequestBlockSize 63 give (63 + 9) / 10 * 10 = 70.
            count = (maxOf(block1, block2) + pageSize - 1) / pageSize * pageSize

            // Limit count parameter via maxCount
            if (hasMaxCount() && (startIndex + count > maxCount)) {
                // Example: maxCount 100, startIndex 80 and count 70 trim count to 20.
                val countDiff = maxCount - startIndex
                count = countDiff
            }

            singleIdRequest = transform(pageIndex, idProvider.provideRequest(count, startIndex))
        }

        return singleIdRequest
    }

    private fun <T : IdListResponse> transform(
        pageIndex: Int,
        request: BaseRequest<T>
    ): BaseRequest<List<String>> {
        return object : TransformRequest<T, List<String>>(request) {
            override fun to(result: T): List<String>? {
                // applyResult must run first so that getPageIds can see the fresh page; it is
                // still null if the response did not reach pageIndex.
                applyResult(result!!)
                // context data
                result.contextData?.let { _contextData.putAll(it) }
                return getPageIds(pageIndex)
            }
        }
    }
}
