/*
 * Sets up a detail editor for one track on top of OoiDetailedEditor. It passes the track and
 * foreign track repositories from RepositoryManager, the id, the initial Bundle and broadcast
 * filters. createFilters builds a different filter set depending on whether an id is given, and
 * applyEdits rebuilds a Track from a builder block.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * The filter array comes from createFilters(ooiId) and is built before the superclass constructor
 * runs, since it is one of its arguments.
 */
class TrackDetailLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiDetailedEditor<Track>(
    application,
    RepositoryManager.instance(application).tracks,
    RepositoryManager.instance(application).foreignTracks,
    ooiId,
    initialArgs,
    createFilters(ooiId)
) {
    /**
     * block receives the builder from data.newBuilder() as OoiDetailedBuilder<*, *>. Whatever
     * build() produces afterwards is returned as the Track.
     */
    override fun applyEdits(data: Track, block: (OoiDetailedBuilder<*, *>) -> Unit): Track {
        return data.newBuilder().apply(block).build()
    }
}

// Without an id, the update and delete filters match any track ("*").
private fun createFilters(ooiId: String?): Array<IntentFilter> {
    return if (ooiId != null) {
        // With an id there are six filters: the two reset actions, then update and delete for that
        // id in TRACKS and in FOREIGN_TRACKS.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId)
        )
    } else {
        // Only four filters are made here; FOREIGN_TRACKS gets none.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*")
        )
    }
}
