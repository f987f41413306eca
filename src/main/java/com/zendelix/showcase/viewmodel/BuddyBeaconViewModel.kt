/*
 * Keeps at most one detail loader and one buddy-message loader. Each is reused while it is still
 * registered and its ids match the request; otherwise it is unregistered and replaced by a newly
 * registered loader. When a snippet is selected, the given owner's observers are detached from
 * both loaders, and each loader is unregistered unless the new snippet still refers to the same
 * ids. onCleared unregisters both loaders.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BuddyBeaconLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData

class BuddyBeaconViewModel(application: Application) : AndroidViewModel(application) {
    private var detailLoader: OoiDetailLiveData? = null
    private var buddyMessageLoader: BuddyBeaconLiveData? = null

    /**
     * The cached loader is returned only when isRegistered is true and the id matches. The type is
     * not compared, so a request with the same id but a different type gets the old loader.
     */
    fun loadDetail(id: String, type: OoiType?): LiveData<OoiDetailed> {
        detailLoader?.let {
            if (it.isRegistered && id == it.ooiId) {
                return it
            }
        }
        // Unregistering before replacing keeps a single registered detail loader per view model.
        detailLoader?.unregister()
        return OoiDetailLiveData(getApplication(), id, type)
            .also {
                it.register()
                detailLoader = it
            }
    }

    fun loadBuddyMessage(beaconId: String, buddyId: String): LiveData<BuddyBeaconMessage> {
        buddyMessageLoader?.let {
            // Both ids must match. For example, the same beaconId with a new buddyId builds a new
            // loader.
            if (it.isRegistered && beaconId == it.beaconId && buddyId == it.buddyId) {
                return it
            }
        }
        buddyMessageLoader?.unregister()
        return BuddyBeaconLiveData(getApplication(), beaconId, buddyId).apply {
            register()
            buddyMessageLoader = this
        }
    }

    override fun onCleared() {
        super.onCleared()
        detailLoader?.unregister()
        buddyMessageLoader?.unregister()
    }

    fun onSnippetSelected(lifecycleOwner: LifecycleOwner, snippet: OoiSnippet?) {
        // Observers are removed even from loaders that are kept, so the caller has to observe
        // again after a selection.
        detailLoader?.removeObservers(lifecycleOwner)
        buddyMessageLoader?.removeObservers(lifecycleOwner)
        // A null snippet never preserves the detail loader.
        val preserveDetail =
            snippet != null && snippet.id == detailLoader?.ooiId
        if (!preserveDetail) {
            detailLoader?.unregister()
        }
        // Only an OtherSnippet whose data is BuddyBeaconSnippetData yields ids; any other snippet
        // leaves both ids null.
        val otherSnippet = snippet as? OtherSnippet
        val snippetData = otherSnippet?.data as? BuddyBeaconSnippetData
        val beaconId = snippetData?.buddyBeacon?.id
        val buddyId = snippetData?.buddyBeacon?.message?.buddy?.id
        // For a non-beacon snippet both ids are null, so this matches an existing loader only if
        // that loader's ids are null too.
        val preserveBuddyMessage = snippet != null &&
                beaconId == buddyMessageLoader?.beaconId &&
                buddyId == buddyMessageLoader?.buddyId
        if (!preserveBuddyMessage) {
            buddyMessageLoader?.unregister()
        }
    }
}
