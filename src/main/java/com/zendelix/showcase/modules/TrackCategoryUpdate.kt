/*
 * Holds a chosen category tree as an edit step; the edit view model applies it to a track builder,
 * with the current track for reference, and invoke only forwards to applyCategory.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.extensions.applyRouting
import com.zendelix.showcase.framework.extensions.toMetrics

internal class TrackCategoryUpdate(private val tree: CategoryTree) :
    (Track.Builder, Track) -> Unit {

    override fun invoke(update: Track.Builder, currentData: Track) {
        applyCategory(update, currentData)
    }

    /**
     * Sets the category; paths that were not imported from GPX or recorded are re-routed for it.
     */
    private fun applyCategory(update: Track.Builder, currentData: Track) {
        update.category(tree)
        if (currentData.path.meta.inputType != InputType.GPX
            && currentData.path.meta.inputType != InputType.RECORDED) {
            val tourPath = currentData.path.applyRouting(tree)
            update.path(tourPath)
            // The metrics are recomputed from the re-routed path so they match its new geometry.
            update.metrics(tourPath.toMetrics())
        }
    }
}
