/*
 * Sets up a detail editor for one tour on top of OoiDetailedEditor. It passes the tour and foreign
 * tour repositories from RepositoryManager, the id, the initial Bundle and broadcast filters.
 * createFilters chooses the filters from whether an id is present, and applyEdits makes a new Tour
 * from a builder block.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * createFilters(ooiId) is evaluated as an argument, so the filter array exists before the
 * superclass constructor runs.
 */
class TourDetailLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiDetailedEditor<Tour>(
    application,
    RepositoryManager.instance(application).tours,
    RepositoryManager.instance(application).foreignTours,
    ooiId,
    initialArgs,
    createFilters(ooiId)
) {
    /**
     * block works on the builder from data.newBuilder(), typed as OoiDetailedBuilder<*, *>. The
     * Tour returned is the output of build().
     */
    override fun applyEdits(data: Tour, block: (OoiDetailedBuilder<*, *>) -> Unit): Tour {
        return data.newBuilder().apply(block).build()
    }
}

// Without an id, the update and delete filters match any tour ("*").
private fun createFilters(ooiId: String?): Array<IntentFilter> {
    return if (ooiId != null) {
        // For a given id there are six filters: both reset actions, then update and delete for
        // that id under TOURS and under FOREIGN_TOURS.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId)
        )
    } else {
        // This branch yields four filters and leaves FOREIGN_TOURS out entirely.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*")
        )
    }
}
