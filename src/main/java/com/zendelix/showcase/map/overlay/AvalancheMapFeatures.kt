/*
 * Maps each avalanche report snippet to its snippet overlays, built on the first getFeatures call
 * and cached from then on. Each overlay gets an id from the report id and its position. Equality
 * and hash use only the report list, not the cache.
 */
package com.zendelix.showcase.map.overlay

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import java.util.HashMap
import java.util.Objects

internal class AvalancheMapFeatures(
    avalancheReports: List<AvalancheReportSnippet>? = emptyList()
) {

    private val avalancheReports: List<AvalancheReportSnippet> = CollectionUtils.safeCopy(avalancheReports)

    /**
     * Filled on first use and kept, so the context of a later call is ignored.
     */
    private var cachedFeatures: Map<AvalancheReportSnippet, List<MapFeature>>? = null

    /**
     * Caches the results internally!
     */
    fun getFeatures(context: Context): Map<AvalancheReportSnippet, List<MapFeature>> {
        if (cachedFeatures == null) {
            val features = HashMap<AvalancheReportSnippet, List<MapFeature>>()

            avalancheReports.forEach { avalancheReport ->
                val avalancheReportsFeatures =
                    MapOverlayFactory.createSnippetOverlays(context, avalancheReport)?.mapIndexed { index, feature ->
                        // Give each feature an id made of the report id and its index
                        feature.newBuilder()
                            .setId("${avalancheReport.id}_$index")
                            .build()
                    }

                // A null factory result leaves the report out of the map. An empty list still adds
                // an entry with no features.
                if (avalancheReportsFeatures != null) {
                    features[avalancheReport] = avalancheReportsFeatures.toMutableList()
                }
            }

            cachedFeatures = features
        }

        return cachedFeatures ?: HashMap()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as AvalancheMapFeatures
        return avalancheReports == that.avalancheReports
    }

    override fun hashCode() = Objects.hash(avalancheReports)

}
