package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * A ViewModel that loads the snippets of a list of OOI ids.
 */
class OoiSnippetsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Last requested IDs
     */
    private var requestedIds: List<String>? = null

    /**
     * The snippets
     */
    private var snippets: BroadcastLiveData<List<OoiSnippet>>? = null

    /**
     * Load OOI snippets.
     *
     * @param ids the OOI ids
     */
    fun loadOoiSnippets(ids: List<String>): LiveData<List<OoiSnippet>> {
        // A new LiveData is built only when the id list differs by equality from the last request,
        // so repeated calls with equal ids keep the same instance.
        if (snippets == null || requestedIds == null || requestedIds != ids) {
            // The previous LiveData is unregistered before it is replaced so its broadcast
            // registration is not left behind.
            snippets?.unregister()

            val ooiViewModel = OoiSnippetsLiveData(ids, getApplication())
            ooiViewModel.register()

            requestedIds = ids
            snippets = ooiViewModel
        }

        // Non-null here because the branch above assigns snippets whenever it was null.
        return snippets!!
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the registration of the current LiveData when the ViewModel is destroyed.
        snippets?.unregister()
    }

    /**
     * Reloads the current snippets.
     */
    fun refresh() {
        // Calls update() directly and does nothing if no snippets have been requested yet.
        snippets?.update()
    }

    /**
     * LiveData loading the snippets of the given OOI ids.
     */
    private class OoiSnippetsLiveData(
        val ids: List<String>,
        application: Application
    ) : BroadcastLiveData<List<OoiSnippet>>(application) {

        override fun update() {
            client.contents().loadOoiSnippets(ids).async { result -> setValue(result) }
        }
    }
}
