/*
 * Map icon that pairs a required icon URI with a text; both fields take part in the cache key,
 * equality and hash.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

class WaypointMapIcon(private val iconUri: String, private val text: String) : MapIcon() {
    fun getText(): String = text

    override fun cacheKey(context: Context): String {
        // Both fields are non-null, so no fallback is needed: URI "a" with text "3" gives
        // "waypoint:a:3".
        return "waypoint:${iconUri}:${text}"
    }

    override fun resolveImage(context: Context): Any? {
        // There is no null branch here: resource URIs pass through as the string, and any other
        // URI becomes an OAImage.
        return if (ResourceUtils.isAndroidResourceUri(iconUri)) iconUri else OAImage.builder(iconUri).build()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WaypointMapIcon) return false

        if (iconUri != other.iconUri) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        var result = iconUri.hashCode()
        result = 31 * result + text.hashCode()
        return result
    }

    override fun toString(): String {
        return "WaypointMapIcon(iconUri=$iconUri, text=$text)"
    }
}
