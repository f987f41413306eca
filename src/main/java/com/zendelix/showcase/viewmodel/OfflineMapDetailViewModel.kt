package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.map.offline.OfflineMapSelector
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineUtils
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Holds one offline map snippet for a detail screen and publishes it, plus the map's delete state,
 * to observers.
 */
class OfflineMapDetailViewModel(application: Application) : AndroidViewModel(application) {

    enum class OfflineMapState {
        IDLE, BUSY, DELETED
    }

    val state = MutableLiveData<OfflineMapState>()

    /**
     * We apply a delegate here to keep mapSnippet and snippetPair in sync. This makes sure there can be no case
     * where there is a new snippet being assigned but snippetPair not being updated.
     */
    private class SnippetObserver(private val owner: OfflineMapDetailViewModel) :
        ObservableProperty<OtherSnippet?>(null) {
        /**
         * A new snippet whose data is not OfflineMapSnippetData publishes null, so observers never
         * get a pair with mismatched data.
         */
        override fun afterChange(property: KProperty<*>, oldValue: OtherSnippet?, newValue: OtherSnippet?) {
            val pair = newValue
                ?.takeIf { it.data is OfflineMapSnippetData }
                ?.let {
                    Pair(it, it.data as OfflineMapSnippetData)
                }
            owner.snippetPair.value = pair
        }
    }

    var mapTitle: String? = null
        private set
    /**
     * Every assignment runs afterChange, even assigning the same value, so self-assignment
     * republishes the pair.
     */
    private var mapSnippet: OtherSnippet? by SnippetObserver(this)
    val snippetPair: MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>?> = MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>?>()
    /**
     * Read from the published pair, so this is null whenever the snippet is null or holds no
     * offline map data.
     */
    val snippetId: String? get() = snippetPair.value?.first?.id

    init {
        state.value = OfflineMapState.IDLE
    }

    /**
     * We're checking here if we already have a valid snippet, if not, we restore it from the bundle
     * and recreate the local copy of the snippet. Afterwards the map title is looked up once.
     */
    fun start(bundle: Bundle?) {
        // The snippet survives configuration changes in the ViewModel, so a later start ignores
        // the bundle.
        if (mapSnippet != null) {
            return
        }
        val ooiSnippet = bundle?.let { BundleUtils.getOoiSnippet(it, "ooi_snippet") }
        // Throws when the bundle is null or holds no OtherSnippet. The assignment comes before the
        // data check, so a wrong data type has already published a null pair when the next check
        // throws.
        mapSnippet = ooiSnippet as? OtherSnippet ?: throw IllegalArgumentException("Must be started with a valid OfflineMapSnippet")
        if (mapSnippet?.data !is OfflineMapSnippetData) {
            throw IllegalArgumentException("Must be started with a valid OfflineMapSnippet")
        }
        // The title is looked up from the first map list only. Later changes to the user maps do
        // not update it.
        observeOnce(UserMapsLiveData.getOrCreate(getApplication()), ::updateTitleFromMaps)
    }

    private fun updateTitleFromMaps(offlineMapSelector: OfflineMapSelector?) {
        val offlineMapSnippetData = mapSnippet?.data as? OfflineMapSnippetData
        // Matches on the map config name. The title stays null when there is no selector or no
        // matching map.
        mapTitle = offlineMapSelector?.maps
            ?.find { map -> map.name == offlineMapSnippetData?.offlineMap?.mapConfig?.name }
            ?.title
        // re-assign to publish the snippet again now that the title is known
        mapSnippet = mapSnippet
    }

    // region ---------------------------------------------------------------------------------------- user map title changed

    /**
     * When a map title has been changed, we're updating the stored map and set the snippet with the new title.
     */
    fun renameMap(newTitle: String) {
        // Without a snippet there is no id to load the stored map by.
        if (mapSnippet == null) {
            return
        }
        RepositoryManager.instance(getApplication())
            .offlineMaps
            .load(mapSnippet?.id ?: return)
            .async { offlineMap -> applyRename(newTitle, offlineMap) }
    }

    private fun applyRename(newTitle: String, offlineMap: OfflineMap?) {
        val repositoryManager = RepositoryManager.instance(getApplication())
        val updateMap = offlineMap?.newBuilder()?.title(newTitle)?.build()
        repositoryManager
            .offlineMaps
            .update(updateMap)
            .async { updatedMap -> updateSnippetTitle(updatedMap) }
    }

    private fun updateSnippetTitle(it: OfflineMap?) {
        // If the update returns no map, the snippet keeps its old title.
        if (it != null) {
            mapSnippet = mapSnippet?.newBuilder()?.title(it.title)?.build()
        }
    }

    // endregion

    fun deleteRegions() {
        val offlineMapSnippetData = mapSnippet?.data as? OfflineMapSnippetData ?: return
        // A map with no local copy has no regions to delete, so nothing is changed.
        if (offlineMapSnippetData.localOfflineMapId == null) {
            return
        }
        OfflineUtils.deleteRegionsForMap(getApplication(), offlineMapSnippetData.offlineMap)
        val data = offlineMapSnippetData
            .newBuilder()
            .localOfflineMapId(null)
            .build()
        // Clearing localOfflineMapId and republishing tells observers the map is no longer stored
        // locally.
        mapSnippet = mapSnippet?.newBuilder()?.data(data)?.build()
    }

    fun clearLocalMapId() = deleteRegions()

    /**
     * Delete a map from the repository and update the state with the result
     */
    fun deleteMap() {
        // Stays BUSY until the repository answers the delete.
        state.value = OfflineMapState.BUSY
        RepositoryManager.instance(getApplication())
            .offlineMaps
            .deleteByIds(listOf(mapSnippet?.id))
            .async { updateDeleteState(it) }
    }

    private fun updateDeleteState(it: List<*>?) {
        // Only exactly one deleted entry counts as success. An empty, null or larger result
        // returns the state to IDLE.
        state.value = if (it?.size == 1) {
            OfflineMapState.DELETED
        } else {
            OfflineMapState.IDLE
        }
    }

    // region --------------------------------------------------------------------------------------- Tile data downloading & updating

    /**
     * Called when we received an update to a download state of this map. The map is reloaded and
     * the snippet data is updated with it.
     */
    fun onDownloadStateChanged(offlineDownloadState: DownloadState) {
        // A state with a null id counts as relevant to this map. States for other ids are ignored.
        if (offlineDownloadState.id != null && offlineDownloadState.id != mapSnippet?.id) {
            return
        }
        // This data is captured before the async load, and onMapLoaded builds on it. Changes made
        // to the snippet in between are overwritten.
        val offlineMapSnippetData = mapSnippet?.data as? OfflineMapSnippetData ?: return
        RepositoryManager.instance(getApplication())
            .offlineMaps
            .load(offlineDownloadState.id)
            .async { it: OfflineMap? -> onMapLoaded(offlineMapSnippetData, offlineDownloadState, it) }
    }

    private fun onMapLoaded(
        offlineMapSnippetData: OfflineMapSnippetData,
        offlineDownloadState: DownloadState,
        offlineMap: OfflineMap?
    ) {
        // If the map could not be loaded, the current snippet is kept unchanged.
        offlineMap ?: return
        val data = offlineMapSnippetData
            .newBuilder()
            .offlineMap(offlineMap)
            .localOfflineMapId(offlineDownloadState.id)
            .build()
        mapSnippet = mapSnippet?.newBuilder()?.data(data)?.build()
    }

    // endregion
}
