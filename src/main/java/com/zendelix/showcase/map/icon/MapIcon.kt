package com.zendelix.showcase.map.icon

import android.content.Context

/**
 * A resolved icon for a map marker.
 */
sealed class MapIcon {

    /**
     * Cache identity. Built from everything that affects the icon's look,
     * including its colours.
     */
    abstract fun cacheKey(context: Context): String?

    /** Builds the image for this icon, or `null` if there is none. */
    abstract fun resolveImage(context: Context): Any?
}
