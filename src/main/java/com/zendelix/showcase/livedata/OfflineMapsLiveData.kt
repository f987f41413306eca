/*
 * Keeps one shared, observable overlay of the offline maps on this device by combining a snapshot
 * from the inner updater with the current user map, and announces each new overlay with a local
 * broadcast. The updater lists local map regions, sorts out which ones are complete, deletes the
 * ones it counts as invalid, and adds or removes this device in each offline map's device list in
 * the repository. It then builds one snippet for each map. The updater's intent filters cover
 * offline-map repository updates, creates and deletes, plus download success, cancel and fail
 * actions. The companion object's static queries fall back to defaults whenever no overlay exists
 * yet.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.map.overlay.OfflineMapOverlay
import com.zendelix.showcase.framework.OoiSnippetFactory as BuddyBeaconSnippetMapper
import com.zendelix.showcase.framework.extensions.chainPaired
import com.zendelix.showcase.map.offline.MapLayerPreferences
import com.zendelix.showcase.offline.OfflineUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A [LiveData] class for providing downloaded, offline maps.
 */
class OfflineMapsLiveData private constructor(application: Application) : CompositeLiveData<OfflineMapOverlay>(application),
    SharedPreferences.OnSharedPreferenceChangeListener {

    // Snippets and offline id collection as loaded by the updater
    private class OfflineMapsSnapshot(
        val snippets: List<OoiSnippet>,
        val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
    )

    /**
     * Supplies the snapshot that reload() needs, so reload() does nothing until this has a value.
     */
    private val updater = OfflineMapsUpdater(application)

    // Listen to changes of user maps
    private val userMapsLiveData = UserMapsLiveData.getOrCreate(application)

    /**
     * A change from either source leads to a full reload. Since reload() needs both values, the
     * first source to emit causes no update on its own.
     */
    init {
        addSource(updater) {
            reload()
        }
        addSource(userMapsLiveData) {
            reload()
        }
    }

    /**
     * Leaves the current value as it is when there is no snapshot, no user maps value, or no
     * offline map for the current user map. Otherwise it replaces the value completely.
     */
    override fun reload() {
        val offlineMapsSnapshot = updater.value ?: return
        val offlineMap = userMapsLiveData.value?.createOfflineMapForCurrent(application)
            ?: return

        value = OfflineMapOverlay(
            offlineMap,
            offlineMapsSnapshot.snippets,
            offlineMapsSnapshot.offlineIdCollection
        )

        // This is sent after every reload that builds an overlay, even if the new overlay matches
        // the old one.
        LocalBroadcastManager.getInstance(application)
            .sendBroadcast(Intent("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"))
    }

    /**
     * The preference listener is only registered while the LiveData is active. Preference changes
     * made while it is inactive do not cause a reload through this listener.
     */
    override fun onActive() {
        super.onActive()

        MapLayerPreferences.registerListener(application, this)
    }

    override fun onInactive() {
        super.onInactive()

        MapLayerPreferences.unregisterListener(application, this)
    }

    /**
     * Reloads on any key; neither the key nor the preferences argument is checked.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        reload()
    }

    // NESTED CLASSES

    private inner class OfflineMapsUpdater(application: Application) : BroadcastLiveData<OfflineMapsSnapshot>(
        application,
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
        IntentFilter().apply {
            addAction("com.zendelix.offline.DOWNLOAD_SUCCESS")
            addAction("com.zendelix.offline.DOWNLOAD_CANCEL")
            addAction("com.zendelix.offline.DOWNLOAD_FAIL")
        }
    ) {

        // First calls client.cancel(). It then loads the offline maps, pairs them with their
        // offline id collection, and runs the region reconciliation inside a blocking block.
        // Whatever that block yields is set as the value in the async step.
        override fun update() {
            client.cancel()

            val offlineMapsRepository = RepositoryManager.instance(client.context).offlineMaps

            offlineMapsRepository.loadOfflineMaps()
                .chainPaired { offlineMaps ->
                    offlineMapsRepository.loadOfflineIdCollection(offlineMaps)
                }
                .chain { result ->
                    client.util().block<OfflineMapsSnapshot> {
                        val offlineMaps = result.first
                        val offlineIdCollection = result.second

                        val offlineManager = OfflineManager.getInstance(application)
                        // If listing the regions fails or times out, the block yields null. In
                        // that case this run deletes no regions, updates no device lists and
                        // builds no snippets.
                        val offlineRegions = listRegions(offlineManager) ?: return@block null

                        val validOfflineRegions = ArrayList<OfflineRegion>()
                        val invalidOfflineRegionIds = ArrayList<String>()

                        for (offlineRegion in offlineRegions) {
                            val id = offlineRegion.id.toString()
                            // A region whose status can't be read is treated as neither valid nor
                            // invalid, so it is kept as it is.
                            val regionStatus = getRegionStatus(offlineRegion) ?: continue

                            // Complete regions are kept as valid, and incomplete regions with a
                            // download state of 0 are marked for deletion. Incomplete regions in
                            // any other state are left alone. For example, three regions that are
                            // complete, state 0 and state 1 give one valid region, one marked for
                            // deletion and one untouched.
                            if (OfflineUtils.isDownloadComplete(regionStatus)) {
                                validOfflineRegions.add(offlineRegion)
                            } else if (regionStatus.downloadState == 0) {
                                invalidOfflineRegionIds.add(id)
                            }
                        }

                        // Collect list of offline map IDs and their metadata (offline region)
                        val mapsAndMetadata = LinkedHashMap<String, Pair<OfflineRegion, Set<String>>>()

                        // Look for region metadata
                        for (offlineRegion in validOfflineRegions) {
                            // A region with no readable metadata, or whose "offline_map" node is
                            // not an object, is skipped without being deleted. Its map then counts
                            // as not present on this device.
                            val metadata = OfflineUtils.readRegionMetadata(offlineRegion) ?: continue

                            val ooiMetadata = metadata.path("offline_map").takeIf { it.isObject } ?: continue
                            val offlineMapForRegion = ObjectMappers.getSharedValidatingMapper()
                                .convertValue(ooiMetadata, OfflineMap::class.java)

                            if (offlineMapForRegion != null) {
                                // If the offline map is not part of the loaded offline maps, the region is invalid
                                if (offlineMaps.firstOrNull { it.id == offlineMapForRegion.id } == null) {
                                    invalidOfflineRegionIds.add(offlineRegion.id.toString())
                                    continue
                                }

                                // Only textual entries are collected. A missing "sources_regex"
                                // node gives an empty set.
                                val sourcesRegex = ooiMetadata.path("sources_regex")
                                val sources = LinkedHashSet<String>()
                                for (source in sourcesRegex) {
                                    if (source.isTextual) {
                                        sources.add(source.textValue())
                                    }
                                }

                                // If two regions carry the same map id, the later region replaces
                                // the earlier one.
                                mapsAndMetadata[offlineMapForRegion.id] = Pair(offlineRegion, sources)
                            }
                        }

                        // Erase 'invalid' regions
                        OfflineUtils.deleteOfflineRegions(client.context, invalidOfflineRegionIds)

                        // Update data model

                        val uniqueDeviceId = client.util().uniqueDeviceId()

                        // Add this device to maps that we have offline regions for
                        val mapsToSetPresentInDatabase = offlineMaps.filter {
                            // The device id is only added when it is not already listed, so
                            // repeated updates don't add it twice. For example, map A with a
                            // matching region and devices [X] is saved with [X, D], where D is
                            // this device.
                            mapsAndMetadata.containsKey(it.id) && !it.devices.contains(uniqueDeviceId)
                        }

                        for (offlineMap in mapsToSetPresentInDatabase) {
                            offlineMapsRepository.update(
                                offlineMap.newBuilder()
                                    .devices(offlineMap.devices.plus(uniqueDeviceId)).build()
                            )
                        }

                        // Remove this device from maps that we have no offline regions for
                        val mapsToSetRemovedFromDatabase = offlineMaps.filter {
                            // This is the reverse case. Map B with no matched region and devices
                            // [D] is saved with an empty device list.
                            !mapsAndMetadata.containsKey(it.id) && it.devices.contains(uniqueDeviceId)
                        }

                        for (offlineMap in mapsToSetRemovedFromDatabase) {
                            offlineMapsRepository.update(
                                offlineMap.newBuilder()
                                    .devices(offlineMap.devices.minus(uniqueDeviceId)).build()
                            )
                        }

                        // Update offline map overlays
                        val snippets = ArrayList<OoiSnippet>()
                        // Each map gets its region and source set, or null if it has no matched
                        // region. Maps for which no snippet is created are left out of the
                        // snapshot.
                        for (map in offlineMaps) {
                            val snippet = BuddyBeaconSnippetMapper.createOfflineMapSnippet(
                                client.context, map, mapsAndMetadata[map.id]
                            )
                            if (snippet != null) {
                                snippets.add(snippet)
                            }
                        }

                        OfflineMapsSnapshot(
                            snippets.toList(),
                            offlineIdCollection
                        )
                    }
                }
                .async { snapshot -> value = snapshot }
        }

        // Turns the callback-based listing into a blocking call and waits at most 20 seconds. It
        // returns null after an error, a timeout or an interruption, unless onList already ran.
        private fun listRegions(offlineManager: OfflineManager): Array<OfflineRegion>? {
            var regions: Array<OfflineRegion>? = null
            val latch = CountDownLatch(1)

            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    regions = offlineRegions
                    latch.countDown()
                }

                override fun onError(error: String?) {
                    latch.countDown()
                }
            })

            try {
                latch.await(20000L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return regions
        }

        // Uses the same latch approach with a 10 second limit. Regions are queried one after
        // another, so each region can add up to 10 seconds to update().
        private fun getRegionStatus(region: OfflineRegion): OfflineRegionStatus? {
            var status: OfflineRegionStatus? = null
            val latch = CountDownLatch(1)

            region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(offlineRegionStatus: OfflineRegionStatus?) {
                    status = offlineRegionStatus
                    latch.countDown()
                }

                override fun onError(error: String?) {
                    latch.countDown()
                }
            })

            try {
                latch.await(10000L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return status
        }
    }

    // COMPANION OBJECT

    companion object : SingletonHolder<OfflineMapsLiveData, Application>(::OfflineMapsLiveData) {

        @JvmStatic
        fun getInstance(context: Context): OfflineMapsLiveData? {
            // Returns null when the application context is not an Application. Otherwise the first
            // call creates the shared instance.
            return getOrCreate(context.applicationContext as? Application ?: return null)
        }

        @JvmStatic
        fun getOfflineCount(context: Context): Int {
            // Returns 0 when there is no instance or no overlay yet, for example before the first
            // successful reload.
            return getInstance(context)?.value?.countSnippets() ?: 0
        }

        @JvmStatic
        fun isOffline(context: Context, ooid: String): Boolean {
            // Returns false under the same conditions where getOfflineCount returns 0.
            return getInstance(context)?.value?.isOoiInOfflineMap(ooid) ?: false
        }

        @JvmStatic
        fun getOfflineIdFor(context: Context, ooiId: String): String? {
            // Returns null both when there is no overlay and when the overlay has no local id for
            // the object.
            return getInstance(context)?.value?.getLocalOfflineMapId(ooiId)
        }

        @JvmStatic
        fun getOfflineSnippets(context: Context, templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
            // Returns an empty list when there is no instance or no overlay.
            return getInstance(context)?.value?.findOfflineSnippets(templateUrl, boundingBox) ?: emptyList()
        }

        @JvmStatic
        fun getMapRoyalties(context: Context, templateUrl: String): List<MapRoyalty> {
            // Returns an empty list when there is no overlay yet, just like getOfflineSnippets.
            return getInstance(context)?.value?.getRoyaltiesForUrl(templateUrl) ?: emptyList()
        }
    }
}
