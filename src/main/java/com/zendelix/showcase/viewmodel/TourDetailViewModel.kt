/*
 * Loads the detail of one tour and reuses it for each id. A repeated request for the same id
 * returns the existing LiveData. A new id unregisters the previous pair and builds a new loader,
 * wrapped in a composite that passes its values on.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData

class TourDetailViewModel(application: Application) : AndroidViewModel(application) {

    private var detailLoader: OoiDetailLiveData? = null
    private var detailResult: BroadcastLiveData<OoiDetailed>? = null

    fun loadTour(id: String): LiveData<OoiDetailed> {
        val loader = detailLoader
        val result = detailResult
        // A cached result is reused only if both fields are set and the loader's ooiId equals the
        // requested id.
        if (loader?.ooiId == id && result != null) {
            return result
        }

        // A new id gives callers a different LiveData object, so they need to observe the returned
        // value.
        result?.unregister()
        loader?.unregister()

        val newLoader = OoiDetailLiveData(getApplication<Application>(), id, OoiType.TOUR)
        val newResult = CompositeLiveData<OoiDetailed>(getApplication<Application>()).apply {
            // Each value the loader emits is set on the composite unchanged.
            addSource(newLoader) { setValue(it) }
            register()
        }

        detailLoader = newLoader
        detailResult = newResult

        return newResult
    }

    override fun onCleared() {
        super.onCleared()
        detailResult?.unregister()
    }
}
