/*
 * Builds audio-guide map features for each ooi once and caches them. Detailed overlays on the
 * audio-guide layer are joined with flagged snippet overlays, and each result gets an id. Every
 * ooi gets an entry, even when both calls return nothing. The context of the first call decides
 * the cached map.
 */
package com.zendelix.showcase.map.overlay

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.LayerSourceType
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import java.util.HashMap

internal class AudioGuideMapFeatures(
    oois: List<OoiDetailed>? = emptyList()
) {

    private val oois: List<OoiDetailed> = CollectionUtils.safeCopy(oois)

    private var cachedFeatures: Map<OoiDetailed, List<MapFeature>>? = null

    /**
     * Caches the results internally!
     */
    fun getFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (cachedFeatures == null) {
            val features = HashMap<OoiDetailed, List<MapFeature>>()

            val layerSourceType = LayerSourceType.GEOJSON_AUDIO_GUIDES

            oois.forEach { ooi ->
                // Fetch verbose & snippet features
                val mergedFeatures =
                    MapOverlayFactory.createDetailedOverlaysForLayer(context, ooi, layerSourceType) +
                        MapOverlayFactory.createSnippetOverlaysWithFlag(context, ooi.asSnippet(), true)

                // Give them an id; features with map icons take it from their first icon
                features[ooi] = mergedFeatures.mapIndexed { index, dataSource ->
                    dataSource.newBuilder().setId(
                        if (dataSource.mapIcons.isNullOrEmpty()) {
                            "${ooi.id}_$index"
                        } else {
                            "${ooi.id}_${dataSource.mapIcons.first().cacheKey(context)}"
                        }
                    ).build()
                }.toMutableList()
            }

            cachedFeatures = features
        }

        return cachedFeatures ?: HashMap()
    }

    companion object

}
