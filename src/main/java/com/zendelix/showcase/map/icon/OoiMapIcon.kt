/*
 * Map icon described by an optional icon URI, an optional colour and a preview flag; all three
 * feed its cache key, equality and hash. resolveImage yields null without a URI, passes Android
 * resource URIs through as the string, and wraps any other URI in an OAImage.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

class OoiMapIcon @JvmOverloads constructor(iconUri: String?, iconColor: String?, val preview: Boolean = false) : MapIcon() {
    private val iconUri: String? = iconUri

    val iconColor: String? = iconColor

    override fun cacheKey(context: Context): String {
        // Null fields print as empty: URI "a", no colour and preview false give "ooi:a::false".
        return "ooi:${iconUri.orEmpty()}:${iconColor.orEmpty()}:$preview"
    }

    override fun resolveImage(context: Context): Any? {
        val iconUri = iconUri ?: return null
        return if (ResourceUtils.isAndroidResourceUri(iconUri)) iconUri else OAImage.builder(iconUri).build()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OoiMapIcon) return false

        if (iconUri != other.iconUri) return false
        if (iconColor != other.iconColor) return false
        if (preview != other.preview) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same three fields that equals compares, so equal icons always hash alike.
        var result = iconUri?.hashCode() ?: 0
        result = 31 * result + (iconColor?.hashCode() ?: 0)
        result = 31 * result + (if (preview) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "OoiMapIcon(iconUri=$iconUri, iconColor=$iconColor, preview=$preview)"
    }
}
