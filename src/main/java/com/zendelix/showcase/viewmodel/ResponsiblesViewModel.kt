/*
 * Exposes the community responsibles as a list of user snippets through a loader that is built
 * lazily. The first getSnippets call creates and registers it, later calls return the same
 * instance, refresh asks it to update, and onCleared unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * Basic [ViewModel] for responsibles.
 */
class ResponsiblesViewModel(application: Application) : AndroidViewModel(application) {

    private var responsibles: ResponsiblesLoader? = null

    /**
     * Return responsibles.
     */
    fun getSnippets(): LiveData<List<UserSnippet>> {
        var loader = responsibles
        if (loader == null) {
            loader = ResponsiblesLoader(getApplication())
            responsibles = loader
            loader.register()
        }

        return loader
    }

    override fun onCleared() {
        super.onCleared()
        // Only unregisters if getSnippets was ever called; otherwise nothing was registered.
        responsibles?.unregister()
    }

    fun refresh() {
        // Does nothing before getSnippets has been called.
        responsibles?.update()
    }

    private class ResponsiblesLoader(application: Application) : BroadcastLiveData<List<UserSnippet>>(application, null) {

        /**
         * Users whose asSnippet gives null are dropped; a null response or null data publishes
         * null instead of an empty list.
         */
        override fun update() {
            client.cms()
                .communityAddon()
                .fetchResponsibles()
                .async { setValue(it?.data?.mapNotNull { user -> user.asSnippet() }) }
        }
    }
}
