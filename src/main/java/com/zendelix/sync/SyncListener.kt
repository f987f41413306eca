/*
 * Callbacks that a sync run uses to report progress, completion, errors and cancellation.
 */
package com.zendelix.sync

interface SyncListener {
    fun onSyncComplete()
    fun onProgress(progress: Int)
    fun onSyncError()
    val isCancelled: Boolean
}
