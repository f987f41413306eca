/*
 * Maps each image snippet to its snippet overlays, and each overlay gets an id from the image id
 * and its position. The map is built on the first getFeatures call and cached. Equality and hash
 * compare only the image list.
 */
package com.zendelix.showcase.map.overlay

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import java.util.HashMap
import java.util.Objects

internal class ImageMapFeatures(
    images: List<ImageSnippet> = emptyList()
) {

    private val images: List<ImageSnippet> = CollectionUtils.safeCopy(images)

    /**
     * Stays null until the first call, then holds the map for every later call, whatever context
     * those calls pass.
     */
    private var cachedFeatures: Map<ImageSnippet, List<MapFeature>>? = null

    /**
     * Caches the results internally!
     */
    fun getFeatures(context: Context): Map<ImageSnippet, List<MapFeature>> {
        if (cachedFeatures == null) {
            val features = HashMap<ImageSnippet, List<MapFeature>>()

            images.forEach { image ->
                val imagesFeatures =
                    MapOverlayFactory.createSnippetOverlays(context, image)?.mapIndexed { index, feature ->
                        // Give each feature an id made of the image id and its index
                        feature.newBuilder()
                            .setId("${image.id}_$index")
                            .build()
                    }

                // A null result means no entry for that image, while an empty list still adds an
                // entry with no features.
                if (imagesFeatures != null) {
                    features[image] = imagesFeatures.toMutableList()
                }
            }

            cachedFeatures = features
        }

        return cachedFeatures ?: HashMap()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as ImageMapFeatures
        return images == that.images
    }

    override fun hashCode() = Objects.hash(images)

}
