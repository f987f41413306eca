/*
 * Provides a gastronomy detail live data whose model can be edited in memory, built on
 * OoiDetailedEditor with the gastronomy and foreign gastronomy repositories. The intent filters it
 * registers are chosen in the companion object from whether an ooiId is given. Each edit goes
 * through transformData, which turns a builder transformation into a rebuilt Gastronomy.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle

import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * A gastronomy detail live data for a given [ooiId].
 * The model can be edited locally in memory.
 */
class GastronomyLiveData(application: Application, ooiId: String?, initialArgs: Bundle?) :
    OoiDetailedEditor<Gastronomy>(
        application,
        RepositoryManager.instance(application).gastronomies as Repository<Gastronomy>,
        RepositoryManager.instance(application).foreignGastronomies as ForeignContentRepository<Gastronomy>,
        ooiId,
        initialArgs,
        filtersFor(ooiId)
    ) {

    // Return a new Gastronomy instance with the changes applied as per the given transformation
    override fun transformData(data: Gastronomy, block: (OoiDetailedBuilder<*, *>) -> Unit): Gastronomy {
        // The block edits the builder from newBuilder(), and the built result is returned in place
        // of data.
        return data.newBuilder().apply(block).build()
    }

    /**
     * filtersFor sits in the companion so the constructor can call it while building the
     * superclass arguments, before any instance exists.
     */
    companion object {

        /**
         * Returns the filters we should register with the receiver for the given [ooiId].
         */
        private fun filtersFor(ooiId: String?): Array<IntentFilter> {
            // With an id, six filters follow both sync manager resets plus update and delete
            // broadcasts for that id in both repositories.
            if (ooiId != null) {
                return arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId)
                )
            }

            // Without an id, "*" is passed as the id, and only regular gastronomy broadcasts are
            // followed.
            return arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*")
            )
        }
    }
}
