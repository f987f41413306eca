package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * Import a track with a given ID and yield the [Result] as [LiveData].
 */
class TourImportViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * NONE is the idle state, BUSY covers a running import and DONE ends it whether or not a tour
     * came back.
     */
    enum class Status {
        NONE,
        BUSY,
        DONE,
    }

    class Result(private val state: Status, private val tour: Tour?) {
        fun status() = state
        fun tour() = tour
    }

    private var importLiveData: BroadcastLiveData<Result>? = null

    /**
     * Get the results of the import.
     */
    fun result(): LiveData<Result> {
        var result = importLiveData
        if (result != null) {
            return result
        }

        result = ImportLiveData(getApplication())
        result.register()
        importLiveData = result

        return result
    }

    /**
     * Start the import of the track with the given ID.
     */
    fun convert(trackId: String) {
        // Does nothing to the state until result has been called, so observers should be
        // attached before starting an import.
        importLiveData?.value = Result(Status.BUSY, null)

        RepositoryManager.instance(getApplication<Application>())
            .tours
            .importTrack(trackId)
            .async { tour ->
                onTrackImported(this, tour)
            }
    }

    private fun onTrackImported(viewModel: TourImportViewModel, tour: Tour?) {
        // A null tour still yields DONE, so observers must check tour to tell a failed import from
        // a good one.
        viewModel.importLiveData?.value = Result(Status.DONE, tour)
    }

    override fun onCleared() {
        super.onCleared()

        importLiveData?.unregister()
    }

    private class ImportLiveData(application: Application) : BroadcastLiveData<Result>(application) {

        override fun update() {
            // Refreshing the broadcast value resets the state to NONE and discards any DONE
            // result.
            value = Result(Status.NONE, null)
        }
    }
}
