/*
 * Builds map features for a list of webcam snippets once and caches them, giving each feature an
 * id made from its snippet id and position. Equality and hashCode rest on the webcam list alone.
 */
package com.zendelix.showcase.map.overlay

import android.content.Context

import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory

import java.util.Objects

class WebcamOverlay(
    webcams: List<WebcamSnippet> = emptyList(),
) {

    private val webcams: List<WebcamSnippet> = CollectionUtils.safeCopy(webcams)

    private var featuresCache: Map<WebcamSnippet, List<MapFeature>>? = null

    fun getFeatures(context: Context): Map<WebcamSnippet, List<MapFeature>> {
        if (featuresCache == null) {
            // Only the context from the first call is used, because later calls return the cached
            // map whatever context they pass. Snippets for which the factory returns null are left
            // out.
            featuresCache = webcams.mapNotNull { snippet ->
                val style = MapOverlayFactory.createSnippetOverlays(
                    context,
                    snippet,
                ) ?: return@mapNotNull null

                return@mapNotNull snippet to style.mapIndexed { index, it ->
                    it.newBuilder()
                        .setId("${snippet.id}_$index")
                        .build()
                }
            }.toMap(HashMap())
        }

        return featuresCache ?: HashMap()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as WebcamOverlay
        return webcams == other.webcams
    }

    override fun hashCode(): Int = Objects.hash(webcams)

    companion object
}
