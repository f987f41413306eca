/*
 * Edits a condition through the conditions repository and its foreign counterpart. The broadcasts
 * it registers for depend on ooiId. Sync-manager reset and safe-reset are always included. With an
 * id, it adds update and delete filters for that id under both CONDITIONS and FOREIGN_CONDITIONS.
 * Without an id, it adds them for "*" under CONDITIONS only. applyEdits returns a new Condition
 * built from a copy of data with the block applied.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class ConditionPager(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?,
) : OoiDetailedEditor<Condition>(
    application = application,
    repository = RepositoryManager.instance(application).conditions,
    foreignRepository = RepositoryManager.instance(application).foreignConditions,
    ooiId = ooiId,
    initialArgs = initialArgs,
    if (ooiId != null) {
        /**
         * Both the local and the foreign type are matched for the same id, so changes to either
         * repository's copy are received.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
        )
    } else {
        // With no id, "*" stands in for the id, and the foreign type gets no filters.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*")
        )
    }
) {

    override fun applyEdits(data: Condition, block: OoiDetailedBuilder<*, *>.() -> Unit): Condition {
        val builder = data.newBuilder().apply {
            block()
        }

        return builder.build()
    }

}
