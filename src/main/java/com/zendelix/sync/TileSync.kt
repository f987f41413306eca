/*
 * Gathers elevation tile names and label tile keys for requested bounds, then downloads both sets
 * in one blocking sync. Each finished tile, whether it succeeded or failed, is counted and
 * reported as progress to the listener. The run ends with onSyncComplete when no tile failed, or
 * onSyncError otherwise. Shared preferences record the last sync time and can forbid syncing.
 */
package com.zendelix.sync

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.cache.ElevationService
import com.zendelix.geo2.BoundingBox2
import com.zendelix.util.Cancellable
import com.zendelix.tilecache.LabelTileManager

/**
 * Should be completely on a background task thread
 */
class TileSync(context: Context) {
    private val prefs: SharedPreferences
    /**
     * Amount that each requested bounding box is enlarged by, multiplied by 1.1 (35200 with the
     * default).
     */
    private var tileLimit = 32000
    /**
     * Sets de-duplicate tiles shared by overlapping bounds, so each is fetched once.
     */
    private val elevationTileNames = HashSet<String>()
    private var labelTileKeys = HashSet<String>()
    private val appContext: Context
    var listener: SyncListener? = null

    init {
        prefs = context.getSharedPreferences("sync_preferences", Context.MODE_PRIVATE)
        ElevationService.getInstance().init(context)
        LabelTileManager.getInstance().initialize(context)
        appContext = context.applicationContext
    }

    fun addTilesForBounds(south: Double, west: Double, north: Double, east: Double) {
        // The constructor takes north, east, south, west, which is the reverse of this method's
        // parameter order.
        val boundingBox = BoundingBox2(north, east, south, west).expand(tileLimit * 1.1)

        val tileNames = ElevationService.tileNamesFor(boundingBox)
        elevationTileNames.addAll(tileNames)

        val tileKeys = LabelTileManager.tileKeys(boundingBox)
        labelTileKeys.addAll(tileKeys)
    }

    /**
     * Counts elevation and label tiles together; a name added twice to the same set is counted once.
     */
    val tileCount: Int
        get() = 0 + elevationTileNames.size + labelTileKeys.size

    /**
     * Returns false while sync_forbidden is set. Otherwise returns true once more than 10 seconds
     * have passed since sync_time; a missing sync_time reads as 0, so the first check is always
     * due.
     */
    fun isSyncDue(): Boolean {
        if (prefs.getBoolean("sync_forbidden", false)) {
            return false
        }
        return System.currentTimeMillis() - prefs.getLong("sync_time",
            0) > 10 * 1000
    }

    fun markSyncTime() {
        prefs.edit().putLong("sync_time", System.currentTimeMillis()).apply()
    }

    /**
     * Blocks the calling thread on await until both tile streams finish; returns true only when no
     * tile reported failure.
     */
    fun sync(): Boolean {
        var downloadedTiles = 0
        var errors = 0

        ElevationService.getInstance()
            .preloadTiles(elevationTileNames, false, object : Cancellable() {
                // Cancellation follows the listener; with no listener the download is never
                // cancelled.
                override fun isCancelled(): Boolean = if (listener == null) false else listener!!.isCancelled
            })
            .doOnNext({ result: Boolean? ->
                if (result == true) {
                    downloadedTiles++
                } else {
                    errors++
                }
                // Progress is the running total of processed tiles across both streams, comparable
                // to tileCount.
                listener?.onProgress(downloadedTiles + errors)
            })
            .mergeWith(
                LabelTileManager.getInstance()
                    .fetchTiles(labelTileKeys, false, object : Cancellable() {
                        override fun isCancelled(): Boolean = if (listener == null) false else listener!!.isCancelled
                    })
                    .doOnNext({ result: Boolean? ->
                        if (result == true) {
                            downloadedTiles++
                        } else {
                            errors++
                        }
                        listener?.onProgress(downloadedTiles + errors)
                    }))
            .toCompletable().await()

        // no errors
        if (errors <= 0) {
            if (listener != null)
                listener!!.onSyncComplete()
            return true
        } else {
            if (listener != null)
                listener!!.onSyncError()
            return false
        }
    }
}
