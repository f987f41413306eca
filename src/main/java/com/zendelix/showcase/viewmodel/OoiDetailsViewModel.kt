package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * A ViewModel that loads the details of a list of OOI ids.
 */
class OoiDetailsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Last requested IDs
     */
    private var requestedIds: List<String>? = null

    /**
     * The details
     */
    private var details: BroadcastLiveData<List<OoiDetailed>>? = null

    /**
     * Load OOI details.
     *
     * @param ids the OOI ids
     */
    fun loadOoiDetails(ids: List<String>): LiveData<List<OoiDetailed>> {
        // A new LiveData is built only when the id list differs by equality from the last request,
        // so repeated calls with equal ids keep the same instance.
        if (details == null || requestedIds == null || requestedIds != ids) {
            // The previous LiveData is unregistered before it is replaced so its broadcast
            // registration is not left behind.
            details?.unregister()

            val ooiViewModel = OoiDetailsLiveData(ids, getApplication())
            ooiViewModel.register()

            requestedIds = ids
            details = ooiViewModel
        }

        // Non-null here because the branch above assigns details whenever it was null.
        return details!!
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the registration of the current LiveData when the ViewModel is destroyed.
        details?.unregister()
    }

    /**
     * Reloads the current details.
     */
    fun refresh() {
        // Calls update() directly and does nothing if no details have been requested yet.
        details?.update()
    }

    /**
     * LiveData loading the details of the given OOI ids.
     */
    private class OoiDetailsLiveData(
        val ids: List<String>,
        application: Application
    ) : BroadcastLiveData<List<OoiDetailed>>(application) {

        override fun update() {
            client.contents().loadOois(ids).async { result -> setValue(result) }
        }
    }
}
