/*
 * Loads the snippets a cache lookup did not return. It works out which requested ids are missing
 * from the cached list, splits those ids into blocks, and builds one request per block. The
 * combined result is merged with the cached snippets and ordered by the requested ids through
 * SortSnippetsByIds.
 */
package com.zendelix.sdk.api.contents

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils

private class RequestMissingSnippets(
    private val ids: List<String>,
    private val remoteDataSource: ContentsApi.RemoteDataSource,
    private val displayOption: DisplayOption,
    private val api: ContentsApi,
    private val classType: Class<OoiSnippet>,
    private val cachingOptions: CachingOptions?,
    private val type: OoiType?
) : (List<OoiSnippet>?) -> BaseRequest<List<OoiSnippet>> {

    override fun invoke(cacheResult: List<OoiSnippet>?): BaseRequest<List<OoiSnippet>> {
        // A null cache result counts as no cached ids, so every requested id is loaded from the
        // server.
        val idsAvailableOnDisk = cacheResult?.let { CollectionUtils.asIdSet(it) }.orEmpty()
        val idsToLoadFromServer = CollectionUtils.subtraction(ids, idsAvailableOnDisk, true)

        // Each block becomes one request with its ids comma-joined, e.g. ["a","b"] becomes "a,b".
        val listRequests = remoteDataSource
            .prepareIdListBlocks(idsToLoadFromServer.toList(), displayOption)
            .map { remoteDataSource.createOoisRequest(it.joinToString(","), displayOption, type) }

        return api
            .createBaseRequest(
                listRequests,
                ContentsApi.ResponseContentAnswerTypeReference(classType),
                cachingOptions
            )
            .transform(SortSnippetsByIds(cacheResult, ids))
    }
}
