/*
 * Binds the generic detailed editor to points of interest. It passes the POI and foreign-POI
 * repositories from the shared RepositoryManager, the id, the start arguments and a set of
 * broadcast filters chosen by whether an id is given. It also defines how an edit becomes a new
 * Poi: applyChanges starts a builder from the current Poi, runs the caller's block on it and
 * builds the result.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Poi

/**
 * buildFilters is a top-level function because superclass constructor arguments are evaluated
 * before this instance exists, so they cannot call its members.
 */
class PoiSyncLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiDetailedEditor<Poi>(

    application,
    RepositoryManager.instance(application).pois as Repository<Poi>,
    RepositoryManager.instance(application).foreignPois as ForeignContentRepository<Poi>,
    ooiId,
    initialArgs,
    buildFilters(ooiId)

) {

    override fun applyChanges(data: Poi, block: (OoiDetailedBuilder<*, *>) -> Unit): Poi {
        val ooiBuilder = data.newBuilder()
        // The block receives the builder typed only as OoiDetailedBuilder<*, *>, so without a cast
        // it sees just that API.
        block(ooiBuilder)
        return ooiBuilder.build()
    }

}

// Without an id, listen for changes of any POI; foreign POIs are only watched for a concrete id
private fun buildFilters(ooiId: String?): Array<IntentFilter> {
    // With an id there are six filters: both sync-manager reset actions, plus update and delete
    // for that id in both the POI and the foreign-POI repositories.
    return if (ooiId != null) {
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.POIS,
                ooiId
            ),
            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.POIS,
                ooiId
            ),
            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.FOREIGN_POIS,
                ooiId
            ),
            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.FOREIGN_POIS,
                ooiId
            )
        )
    } else {
        // There are four filters here: the same two resets, with "*" in place of an id for POI
        // updates and deletes.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.POIS,
                "*"
            ),
            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.POIS,
                "*"
            )
        )
    }
}
