/*
 * Builds grey my-map features for a list of oois once, on the first getFeatures call, then caches
 * them. Tours and tracks get their tour or track overlays on the my-map layer plus grey snippet
 * icons, and every other type gets only the grey icons. The merged features get ids from the ooi
 * id and are stored under the ooi's snippet form, not the detailed object.
 */
package com.zendelix.showcase.map.overlay

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.LayerSourceType
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import java.util.HashMap

internal class OoiMapFeatures(
    oois: List<OoiDetailed>? = emptyList()
) {

    private val oois: List<OoiDetailed> = CollectionUtils.safeCopy(oois)

    private var cachedFeatures: Map<OoiSnippet, List<MapFeature>>? = null

    /**
     * Caches the results internally!
     */
    fun getFeatures(context: Context): Map<OoiSnippet, List<MapFeature>> {
        if (cachedFeatures == null) {
            val features = HashMap<OoiSnippet, List<MapFeature>>()

            oois.forEach { ooi ->
                val mergedFeatures = when {
                    // The type field picks the branch, so an ooi typed TOUR must also be a Tour
                    // instance, and one typed TRACK must be a Track, or the cast throws.
                    ooi.type == OoiType.TOUR -> {
                        val tourFeatures = (ooi as Tour).let { tour ->
                            MapOverlayFactory.createTourOverlays(context, tour, LayerSourceType.GEOJSON_MY_MAP)
                        }
                        val iconsFeatures = (ooi as OoiSnippet).let { snippet ->
                            MapOverlayFactory.createGreySnippetOverlays(context, snippet)
                        }

                        // If either the tour call or the icon call returns null, the ooi gets no
                        // features at all.
                        if (tourFeatures != null && iconsFeatures != null) {
                            // Tour features come first, so tour x with one tour feature and two
                            // icons gets x_0, then x_1 and x_2 for the icons.
                            tourFeatures + iconsFeatures
                        } else null
                    }
                    ooi.type == OoiType.TRACK -> {
                        val tourFeatures = (ooi as Track).let { track ->
                            MapOverlayFactory.createTrackOverlays(context, track, LayerSourceType.GEOJSON_MY_MAP)
                        }
                        val iconsFeatures = (ooi as OoiSnippet).let { snippet ->
                            MapOverlayFactory.createGreySnippetOverlays(context, snippet)
                        }

                        if (tourFeatures != null && iconsFeatures != null) {
                            tourFeatures + iconsFeatures
                        } else null
                    }
                    else -> {
                        MapOverlayFactory.createGreySnippetOverlays(context, ooi as OoiSnippet)
                    }
                }

                val ooiFeatures = mergedFeatures?.mapIndexed { index, feature ->
                    // Give each feature an id made of the ooi id and its index
                    feature.newBuilder()
                        .setId("${ooi.id}_$index")
                        .build()
                }

                if (ooiFeatures != null) {
                    // Oois whose snippet forms are equal share one key, and the later one wins.
                    features[ooi.asSnippet()] = ooiFeatures.toMutableList()
                }
            }

            cachedFeatures = features
        }

        return cachedFeatures ?: HashMap()
    }
}
