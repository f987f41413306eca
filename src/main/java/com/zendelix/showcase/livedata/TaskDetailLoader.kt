/*
 * Sets up a detail editor for one task on top of OoiDetailedEditor. It is given the task and
 * foreign task repositories from RepositoryManager, the id, the initial Bundle and broadcast
 * filters. createFilters picks the filters from the id, and applyEdits produces a new Task by
 * running a builder block.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Task

/**
 * The filters are computed from ooiId as a constructor argument, before the superclass is built.
 */
class TaskDetailLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiDetailedEditor<Task>(
    application,
    RepositoryManager.instance(application).tasks,
    RepositoryManager.instance(application).foreignTasks,
    ooiId,
    initialArgs,
    createFilters(ooiId)
) {
    /**
     * The builder comes from data.newBuilder() and is handed to block only as
     * OoiDetailedBuilder<*, *>. build() then gives the Task that is returned.
     */
    override fun applyEdits(data: Task, block: (OoiDetailedBuilder<*, *>) -> Unit): Task {
        return data.newBuilder().apply(block).build()
    }
}

// Without an id, the update and delete filters match any task ("*").
private fun createFilters(ooiId: String?): Array<IntentFilter> {
    return if (ooiId != null) {
        // Six filters when an id is known: two reset actions, then update and delete for that id
        // in TASKS and in FOREIGN_TASKS.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TASKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TASKS, ooiId)
        )
    } else {
        // Only four filters here. The FOREIGN_TASKS type is left out, unlike in the branch with an
        // id.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*")
        )
    }
}
