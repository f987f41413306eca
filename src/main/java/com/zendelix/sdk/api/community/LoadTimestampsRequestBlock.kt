package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import okhttp3.Request
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils

/**
 * Splits the given ids into blocks, loads their timestamps with the
 * session's token and merges the results into one [IdListAnswer].
 */
internal class LoadTimestampsRequestBlock(
    private val ids: List<String>,
    private val api: CommunitySynchronizationApi
) : (Session) -> BaseRequest<IdListAnswer> {

    /**
     * For example, 250 ids give three requests of 100, 100 and 50 ids.
     */
    override fun invoke(session: Session): BaseRequest<IdListAnswer> {
        val requests = mutableListOf<Request>()

        // create loading blocks with maximum 100 ids
        for (block in CollectionUtils.splitBy(ids, 100)) {
            // Every block request carries the session token.
            requests += api.createLoadTimestampsRequest(block, session.token)
        }

        // The combined request flattens all block answers into one list of IdObject.
        val baseRequest: BaseRequest<List<IdObject>> =
            api.createBaseRequest(requests, LoadTimestampsRequestResponseType(), api.defaultCachingOptions)
        // The mapper turns the merged list into a single IdListAnswer, so callers see one answer
        // whatever the block count.
        return baseRequest.transform(LoadTimestampsMapper)
    }
}
