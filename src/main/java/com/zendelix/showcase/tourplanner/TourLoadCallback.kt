package com.zendelix.showcase.tourplanner

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.viewmodel.SnippetViewModel.FocusTarget
import com.zendelix.showcase.viewmodel.SnippetViewModel.LoadState

internal class TourLoadCallback(
    private val liveTour: CompositeLiveData<Tour?>,
    private val tourPlanner: TourPlanner,
    private val snippetId: String?
) : (Tour?) -> Unit {

    /**
     * Called when the project (or tour) has been loaded in some way.
     *
     * @param tour the loaded tour, or `null` if something went wrong
     */
    override fun invoke(tour: Tour?) {
        // A null live value marks the first load, so a first load that fails leaves it null and
        // the next call is treated as first again.
        val isFirstTimeLoad = liveTour.value == null

        // Quick exit code path for subsequent calls.
        if (!isFirstTimeLoad && tour == null) {
            // A later failed load keeps the current tour shown and only drops the undo history.
            tourPlanner.clearHistory()
            return
        }

        // First case: initial load.
        if (isFirstTimeLoad) {
            if (tour == null) {
                // Signal the error.
                tourPlanner.loadStateHolder.value = LoadState.ERROR
            } else {
                // Reset our internal state.
                tourPlanner.resetTourState()
                tourPlanner.resetRoutes()

                // Load any snippets in the route which we don't have in our list yet.
                val existingSnippetIds = tourPlanner.snippetSources.mapNotNull { it.getId() }
                // Segments without an attached ooi id are skipped; duplicates are not removed
                // before loading.
                val unknownSnippetIds = tour.path?.segments?.mapNotNull { it?.meta?.ooi?.id }
                    ?.filter { it !in existingSnippetIds }
                if (!unknownSnippetIds.isNullOrEmpty()) {
                    liveTour.client.contents()
                        .loadOoiSnippets(unknownSnippetIds)
                        .async { snippets ->
                            tour.finishTourLoad(snippets, isFirstTimeLoad, snippetId)
                        }
                    // Returns before setting the live value; finishTourLoad sets IDLE, focus and
                    // the live tour once the snippets arrive.
                    return
                }

                // Update to IDLE state.
                tourPlanner.loadStateHolder.value = LoadState.IDLE
                // Focus is derived from the freshly loaded tour's bbox, not from a detail tour.
                tour.bbox?.let { tourPlanner.focusTargetHolder.value = FocusTarget(it) }
            }
        }

        // Set the live data.
        liveTour.value = tour

        // Load the tour by the snippet id on the first load.
        if (isFirstTimeLoad && snippetId != null) {
            // Runs after the live value is set, so the detail load sees a non-null value and is
            // not handled as a first load.
            tourPlanner.loadTourById(snippetId)
        }
    }

    /**
     * Common tour loading handling.
     *
     * @param snippets        the snippets, or `null` if something went wrong.
     * @param loadOnlySnippet whether to load the tour by [snippetId] afterwards
     * @param snippetId       the snippet id of the tour to load
     */
    private fun Tour.finishTourLoad(
        snippets: List<OoiSnippet>?,
        loadOnlySnippet: Boolean,
        snippetId: String?
    ) {
        // Add any loaded additional snippets.
        if (snippets != null) {
            // A failed snippet load still finishes the tour load, just without the extra sources.
            tourPlanner.snippetSources.addAll(snippets)
        }

        // Update to IDLE state.
        tourPlanner.loadStateHolder.value = LoadState.IDLE
        tourPlanner.focusTargetHolder.value = FocusTarget(bbox)

        // Prefers an already loaded detail tour over this one, while focus above still uses this
        // tour's bbox.
        val tour = tourPlanner.tourDetailLoader?.value ?: this

        // Set the live data.
        liveTour.value = tour

        // Load the tour data by the snippet id.
        if (loadOnlySnippet && snippetId != null) {
            tourPlanner.loadTourById(snippetId)
        }
    }
}
