/*
 * Wraps a provider whose responses carry both ids and full objects. As each id request's result
 * passes through, its objects are cached by id. Objects for a list of ids are then served from
 * that cache without another call, so an id request must complete first. Ids with no cached object
 * are left out.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.transform

// <T> data-list is known
// <T>.id property is known
internal class IdDataProvider<T : Identifiable>(
    private val idDataListResponseProvider: Pager.IdProvider<IdDataListResponse<T>>
) : Pager.DataProvider<T>,
    Pager.IdProvider<IdListResponse> {

    /**
     * Filled only by id results; a later object with the same id replaces the earlier one.
     */
    private val cachedObjects: MutableMap<String, T> = mutableMapOf()

    override fun provideRequest(
        count: Int,
        startIndex: Int
    ): BaseRequest<IdListResponse> {
        // The result passes on unchanged, typed as a plain id list response.
        return idDataListResponseProvider.provideRequest(count, startIndex)
            .transform { result: IdDataListResponse<T>? ->
                result!!.getData()?.forEach { data -> cachedObjects.put(data.id, data) }
                result
            }
    }

    override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
        if (ids.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        val objects: MutableList<T> = ArrayList()

        // Output follows the order of ids, so it can be shorter than ids.
        for (id in ids) {
            val obj = cachedObjects[id]
            if (obj != null) {
                objects.add(obj)
            }
        }

        return RequestFactory.createResultRequest(objects)
    }

    /**
     * Responses from the wrapped provider must implement this to supply the objects.
     */
    internal interface IdDataListResponse<T : Identifiable> : IdListResponse {
        fun getData(): List<T>?
    }
}
