/*
 * Sets up a detail editor for one social group on top of OoiDetailedEditor. It passes the social
 * group repository, null where other loaders pass a foreign repository, the id, the initial Bundle
 * and broadcast filters from createFilters. applyEdits rebuilds a SocialGroup from a builder
 * block.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup

/**
 * The second repository argument is null, so this loader has no foreign repository. Its filters
 * use only the SOCIAL_GROUPS type.
 */
class SocialGroupDetailLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiDetailedEditor<SocialGroup>(
    application,
    RepositoryManager.instance(application).socialGroups,
    null,
    ooiId,
    initialArgs,
    createFilters(ooiId)
) {
    /**
     * block edits the builder from data.newBuilder(), seen only as OoiDetailedBuilder<*, *>. The
     * result of build() is returned.
     */
    override fun applyEdits(data: SocialGroup, block: (OoiDetailedBuilder<*, *>) -> Unit): SocialGroup {
        return data.newBuilder().apply(block).build()
    }
}

// Without an id, the update and delete filters match any social group ("*").
private fun createFilters(ooiId: String?): Array<IntentFilter> {
    return if (ooiId != null) {
        // Both branches build four filters in the same order, so the only thing an id changes is
        // the key given to the update and delete filters.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, ooiId)
        )
    } else {
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*")
        )
    }
}
