/*
 * Marker icon for a buddy beacon, made from an optional image URI plus icon and dot colours, all
 * three in the cache key.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

data class BuddyBeaconMapIcon(
    private val iconUri: String?,
    val iconColor: String?,
    val dotColor: String?
) : MapIcon() {

    /**
     * Null parts become empty text, so all-null fields give "image:::".
     */
    override fun cacheKey(context: Context): String =
        "image:${iconUri ?: ""}:${iconColor ?: ""}:${dotColor ?: ""}"

    override fun resolveImage(context: Context): Any? {
        // A null URI gives no image; Android resource URIs stay strings, others become OAImage.
        return iconUri?.let { uri ->
            if (ResourceUtils.isAndroidResourceUri(uri)) uri else OAImage.builder(uri).build()
        }
    }
}
