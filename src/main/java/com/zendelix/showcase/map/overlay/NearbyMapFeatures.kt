/*
 * Builds map features for nearby oois once and caches them per ooi. Position in the list picks the
 * overlay kind: the first 24 entries get full snippet overlays and later ones get point markers.
 * Each feature gets an id from the ooi id and its own position.
 */
package com.zendelix.showcase.map.overlay

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import java.util.HashMap

class NearbyMapFeatures(
    nearbyOois: List<OoiDetailed>? = emptyList()
) {

    private val nearbyOois: List<OoiDetailed> = CollectionUtils.safeCopy(nearbyOois)

    private var cachedFeatures: Map<OoiDetailed, List<MapFeature>>? = null

    /**
     * Caches the results internally!
     */
    fun getFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (cachedFeatures == null) {
            val features = HashMap<OoiDetailed, List<MapFeature>>()

            // Every entry must also be an OoiSnippet, or the casts below throw.
            nearbyOois.forEachIndexed { index, poi ->
                val nearby =
                    if (index < 24) {
                        MapOverlayFactory.createSnippetOverlaysFull(context, poi as OoiSnippet, null, false, true)
                    } else {
                        // Only the first 24 get full overlays, the rest point markers
                        MapOverlayFactory.createPointMarkersWithFlag(context, poi as OoiSnippet, true)
                    }

                // This index counts features within one ooi, not oois, so ids restart at _0 for
                // each ooi.
                val nearbyFeatures = nearby?.mapIndexed { index, feature ->
                    // Give each feature an id made of the ooi id and its index
                    feature.newBuilder()
                        .setId("${poi.id}_$index")
                        .build()
                }

                if (nearbyFeatures != null) {
                    features[poi] = nearbyFeatures.toMutableList()
                }
            }

            cachedFeatures = features
        }

        return cachedFeatures ?: HashMap()
    }
}
