/*
 * Map icon for a tour, built from an optional URI and an optional colour that together form its
 * cache key, equality and hash. resolveImage handles the URI as OoiMapIcon does: null without a
 * URI, the string itself for an Android resource URI, otherwise an OAImage.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

class TourMapIcon(private val iconUri: String?, private val iconColor: String?) : MapIcon() {
    /**
     * Explicit getter, because iconColor is a private constructor property.
     */
    fun getIconColor(): String? = iconColor

    override fun cacheKey(context: Context): String {
        // The "tour:" prefix keeps these keys apart from other icon kinds with the same URI and
        // colour, e.g. "tour:a:red".
        return "tour:${iconUri.orEmpty()}:${iconColor.orEmpty()}"
    }

    override fun resolveImage(context: Context): Any? {
        val iconUri = iconUri ?: return null
        return if (ResourceUtils.isAndroidResourceUri(iconUri)) iconUri else OAImage.builder(iconUri).build()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TourMapIcon) return false

        if (iconUri != other.iconUri) return false
        if (iconColor != other.iconColor) return false

        return true
    }

    override fun hashCode(): Int {
        var result = iconUri?.hashCode() ?: 0
        result = 31 * result + (iconColor?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TourMapIcon(iconUri=$iconUri, iconColor=$iconColor)"
    }
}
