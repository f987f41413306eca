/*
 * Wraps timestamp IdObjects in an IdListAnswer, passing the list, null, its size and 0.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.IdObject

internal object LoadTimestampsMapper : (List<IdObject>) -> IdListAnswer {
    override fun invoke(timestamps: List<IdObject>): IdListAnswer {
        return IdListAnswer(timestamps, null, timestamps.size, 0)
    }
}
