package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import okhttp3.Request
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.utils.CollectionUtils

/**
 * Loads the [OfflineMap]s of the given ids with the session's token,
 * split into blocks sized for [DisplayOption.SNIPPET].
 */
internal class LoadOfflineMapsRequestBlock(
    private val ids: List<String>,
    private val api: CommunitySynchronizationApi
) : (Session) -> BaseRequest<List<OfflineMap>> {

    /**
     * Each block becomes its own request; all are combined into one request of the OfflineMap
     * list.
     */
    override fun invoke(session: Session): BaseRequest<List<OfflineMap>> {
        val requests = mutableListOf<Request>()

        // create loading blocks of the snippet request block size
        for (block in CollectionUtils.splitBy(ids, Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))) {
            // Every block request carries the session token, so a block can load the session
            // user's maps.
            requests += api.createLoadOfflineMapsRequest(block, session.token)
        }
        // The combined request is typed by LoadOfflineMapsResponseType and uses the api's default
        // caching options.
        return api.createBaseRequest(requests, LoadOfflineMapsResponseType(), api.defaultCachingOptions)
    }
}
