package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * Import a track with a given ID and yield the [ImportResult] as [LiveData].
 */
class TourImportViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * NONE is the idle state, BUSY covers a running import and DONE ends it whether or not a tour
     * came back.
     */
    enum class ImportState {
        NONE,
        BUSY,
        DONE,
    }

    class ImportResult(val state: ImportState, val tour: Tour?)

    private var importLiveData: BroadcastLiveData<ImportResult>? = null

    /**
     * Get the results of the import.
     */
    fun getImportResult(): LiveData<ImportResult> {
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
    fun importTrack2(trackId: String) {
        // Does nothing to the state until getImportResult has been called, so observers should be
        // attached before starting an import.
        importLiveData?.value = ImportResult(ImportState.BUSY, null)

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
        viewModel.importLiveData?.value = ImportResult(ImportState.DONE, tour)
    }

    override fun onCleared() {
        super.onCleared()

        importLiveData?.unregister()
    }

    private class ImportLiveData(application: Application) : BroadcastLiveData<ImportResult>(application) {

        override fun update() {
            // Refreshing the broadcast value resets the state to NONE and discards any DONE
            // result.
            value = ImportResult(ImportState.NONE, null)
        }
    }
}
