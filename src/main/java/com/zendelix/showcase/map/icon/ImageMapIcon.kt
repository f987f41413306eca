/*
 * Map icon from an optional image URI and icon colour, both written into the cache key.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

data class ImageMapIcon(
    private val iconUri: String?,
    val iconColor: String?
) : MapIcon() {

    /**
     * Null parts become empty text, so a null URI and colour give "image::".
     */
    override fun cacheKey(context: Context): String =
        "image:${iconUri ?: ""}:${iconColor ?: ""}"

    override fun resolveImage(context: Context): Any? {
        // A null URI gives no image; Android resource URIs are returned as strings, any other URI
        // becomes an OAImage.
        return iconUri?.let { uri ->
            if (ResourceUtils.isAndroidResourceUri(uri)) uri else OAImage.builder(uri).build()
        }
    }
}
