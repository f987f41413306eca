/*
 * Exposes, as a Boolean LiveData, the outcome of marking stored tracks and tours as allowed to
 * sync. The loader is created and registered on the first request, reload reruns it, and onCleared
 * unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.trackrecorder.TrackingSettings

class SyncViewModel(application: Application) : AndroidViewModel(application) {

    private var syncLoader: BroadcastLiveData<Boolean>? = null

    fun getSyncResult(): LiveData<Boolean> {
        return syncLoader ?: SyncLoader(getApplication()).also {
            it.register()
            syncLoader = it
        }
    }

    fun reload() {
        syncLoader?.update()
    }

    override fun onCleared() {
        super.onCleared()

        syncLoader?.unregister()
    }

    private class SyncLoader(application: Application) : BroadcastLiveData<Boolean>(application) {
        @Suppress("HasPlatformType")
        override fun update() {
            val repositoryManager = RepositoryManager.instance(application)
            // Tracks are updated first, excluding the active track id from TrackingSettings, and
            // only then are all tours updated. This loader only ever sets true, and only once the
            // whole chain completes.
            repositoryManager.tracks.setAllAllowedToSyncExcept(TrackingSettings(application).activeTrackId).chain {
                repositoryManager.tours.setAllAllowedToSyncExcept()
            }.async {
                setValue(true)
            }
        }
    }
}
