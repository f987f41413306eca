/*
 * Map icon backed by a drawable resource id, keyed by that id alone and resolved to the resource's
 * URI.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.showcase.framework.ResourceUtils

data class DrawableIcon(
    private val id: Int,
    val intrinsicHeight: Int
) : MapIcon() {

    override fun cacheKey(context: Context): String = "drawable:$id"

    override fun resolveImage(context: Context): Any? = ResourceUtils.getResourceUri(context, id)
}
