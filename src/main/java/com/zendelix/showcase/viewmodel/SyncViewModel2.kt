/*
 * Clears all caches and requests a forced community sync, exposing whether that work is running.
 * refresh sets refreshing to true, runs clearAllCaches inside oax.util().block, and the async
 * callback sets it back to false. resetAndSync sits in the companion so it can run with only an
 * Application and no view model.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.livedata.UserMapsLiveData

/**
 * Sync view model.
 */
internal class SyncViewModel2(
    application: Application
) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /**
     * Null until the first refresh, so observers can tell never refreshed apart from finished.
     */
    private val refreshing = MutableLiveData<Boolean>(null)

    fun getRefreshing(): LiveData<Boolean> = refreshing

    fun refresh() {
        refreshing.value = true
        oax.util()
            .block { clearAllCaches() }
            .async { onSyncFinished() }
    }

    private fun clearAllCaches() {
        val application = getApplication<Application>()
        resetAndSync(application)
    }

    private fun onSyncFinished() {
        refreshing.value = false
    }

    companion object {

        /**
         * Clear all caches and sync all cms contents.
         */
        fun resetAndSync(application: Application) {
            val repositoryManager = RepositoryManager.instance(application)

            // Order: SDK cache, then user-maps cache, then a repository reset, and only then the
            // forced community sync request.
            OAX(application).clearCache()
            UserMapsLiveData.getInstance(application).clearUserCache()
            repositoryManager.safeReset()

            repositoryManager.requestCommunitySync(SyncTrigger.FORCED)
        }
    }
}
