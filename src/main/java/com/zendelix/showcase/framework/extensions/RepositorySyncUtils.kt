/*
 * Requests a sync for one repository type and reports back once through the callback. A listener
 * is registered before the request. When the type is listed as done, or a stopped sync carries an
 * error, the listener unregisters itself and passes on the error, which is null on success.
 */
@file:JvmName("RepositorySyncUtils")

package com.zendelix.showcase.framework.extensions

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError

/** Run a sync and wait for a [Repository.Type] to be done (or the sync fails) */
@JvmOverloads
fun RepositoryManager.awaitSync(
    syncTrigger: SyncTrigger = SyncTrigger.AUTOMATIC,
    type: Repository.Type,
    callback: (error: SyncError?) -> Unit
) {
    val listener = object : RepositoryManager.SyncStatusListener {
        override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus?) {
            val done = syncStatus?.doneRepositories?.contains(type) == true
            // A null status or a still-running sync without the type done keeps waiting. An error
            // only ends the wait once the sync has stopped.
            if (done || syncStatus != null && !syncStatus.isRunning && syncStatus.syncError != null) {
                this@awaitSync.unregisterSyncStatusListener(this)
                callback(syncStatus!!.syncError)
            }
        }
    }

    registerSyncStatusListener(listener)
    requestSync(syncTrigger, type)
}
