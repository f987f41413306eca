package com.zendelix.sdk

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse

abstract class TimestampObjectCache : ObjectCache {

    /**
     * The mapping of `id` fields to timestamps (`lastModifiedAt`).
     */
    protected val timestampMapping: MutableMap<String, String?> = mutableMapOf()

    /**
     * Stores the last modification timestamps of the contents of the given [IdListResponse].
     */
    fun provideIdListResponse(idListResponse: IdListResponse) {
        // Only IdListAnswer responses carry contents. Any other response is ignored.
        val response = idListResponse as? IdListAnswer ?: return

        // The pairs are never null, so mapNotNull keeps every entry. An entry without a string
        // lastModifiedAt maps to null, and later responses overwrite earlier ids.
        val mapping = response.contents.mapNotNull {
            it.id to (it["lastModifiedAt"] as? String)
        }.toMap()
        timestampMapping += mapping
    }
}
