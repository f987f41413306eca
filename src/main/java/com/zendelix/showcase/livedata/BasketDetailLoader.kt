/*
 * Sets up a detail editor for one basket on top of OoiDetailedEditor. It hands the superclass the
 * basket and foreign basket repositories from the shared RepositoryManager, the id, the initial
 * Bundle and an array of broadcast filters. createFilters picks those filters by whether an id is
 * present, and applyEdits turns a builder block into a new Basket.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * createFilters(ooiId) is a constructor argument, so it runs before the superclass constructor.
 * RepositoryManager.instance is looked up once for each repository passed.
 */
class BasketDetailLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiDetailedEditor<Basket>(
    application,
    RepositoryManager.instance(application).baskets,
    RepositoryManager.instance(application).foreignBaskets,
    ooiId,
    initialArgs,
    createFilters(ooiId)
) {
    /**
     * block only sees the builder from data.newBuilder(), typed as OoiDetailedBuilder<*, *>. The
     * returned Basket is whatever build() makes after block has run.
     */
    override fun applyEdits(data: Basket, block: (OoiDetailedBuilder<*, *>) -> Unit): Basket {
        return data.newBuilder().apply(block).build()
    }
}

// Without an id, the update and delete filters match any basket ("*").
private fun createFilters(ooiId: String?): Array<IntentFilter> {
    return if (ooiId != null) {
        // With an id there are six filters: the two sync-manager reset actions, then update and
        // delete for that id in both BASKETS and FOREIGN_BASKETS.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId)
        )
    } else {
        // This branch makes only four filters, and no FOREIGN_BASKETS filter is registered at all.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*")
        )
    }
}
