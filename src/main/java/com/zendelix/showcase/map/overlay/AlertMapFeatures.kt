/*
 * Turns a list of alerts into map features grouped by alert, built once and then cached. Each
 * alert goes to a notice or closure layer based on its category. buildFeatures then asks
 * MapOverlayFactory for detailed overlays on that layer and, unless icons are hidden, for snippet
 * overlays, and gives each merged feature an id. The first getFeatures call builds the result with
 * that call's context, and later calls return the same map. Equality and hash depend only on the
 * alert list.
 */
package com.zendelix.showcase.map.overlay

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.extensions.isConditionCategory
import com.zendelix.showcase.framework.extensions.isRegionCategory
import com.zendelix.showcase.map.icon.LayerSourceType
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import java.util.HashMap
import java.util.Objects

internal class AlertMapFeatures(
    alerts: List<OoiDetailed>,
    private val hideIcons: Boolean
) {

    private val alerts: List<OoiDetailed> = CollectionUtils.safeCopy(alerts)

    /**
     * Null until the first getFeatures call and never reset after that.
     */
    private var cachedFeatures: Map<OoiDetailed, List<MapFeature>>? = null

    /**
     * Caches the results internally!
     */
    fun getFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (cachedFeatures == null) {
            val features = HashMap<OoiDetailed, List<MapFeature>>()

            // Conditions and regions in their matching category go to the notice layer. Every
            // other alert, including types that are neither condition nor region, goes to closure.
            val (noticeAlerts, closureAlerts) = alerts.partition { alert ->
                (alert as? Condition)?.isConditionCategory == true || (alert as? Region)?.isRegionCategory == true
            }

            // An alert whose build yields no features gets no map entry. If an alert appears
            // twice, it keeps the features from its last build.
            noticeAlerts.forEach { alert ->
                buildFeatures(context, alert, LayerSourceType.GEOJSON_NOTICE).takeIf { it.isNotEmpty() }?.let { alertFeatures ->
                    features[alert] = alertFeatures
                }
            }

            closureAlerts.forEach { alert ->
                buildFeatures(context, alert, LayerSourceType.GEOJSON_CLOSURE).takeIf { it.isNotEmpty() }?.let { alertFeatures ->
                    features[alert] = alertFeatures
                }
            }

            cachedFeatures = features
        }

        return cachedFeatures ?: HashMap()
    }

    private fun buildFeatures(
        context: Context,
        alert: OoiDetailed,
        layerSourceType: LayerSourceType
    ): List<MapFeature> {
        // Fetch verbose & snippet features
        val detailedMapFeatures = MapOverlayFactory.createDetailedOverlaysForLayer(context, alert, layerSourceType).orEmpty()
        val snippetMapFeatures =
            if (hideIcons) emptyList()
            else MapOverlayFactory.createSnippetOverlays(context, alert.asSnippet()).orEmpty()

        // Merge all features
        val mergedFeatures = detailedMapFeatures + snippetMapFeatures

        if (mergedFeatures.isEmpty()) {
            return mergedFeatures
        }

        val finalizedFeatures = mutableListOf<MapFeature>()

        // Ids follow the merged order, with detailed features first: with two detailed features
        // and one snippet feature, alert 7 gets 7_0, 7_1 and 7_2.
        for (index in mergedFeatures.indices) {
            val feature = mergedFeatures[index]

            // Give each feature an id made of the alert id and its index
            finalizedFeatures.add(
                feature.newBuilder()
                    .setId("${alert.id}_$index")
                    .build()
            )
        }
        return finalizedFeatures
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as AlertMapFeatures
        return alerts == that.alerts
    }

    override fun hashCode() = Objects.hash(alerts)

    companion object

}
