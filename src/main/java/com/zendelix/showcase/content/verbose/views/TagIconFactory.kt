package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.widget.ImageView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Tag
import kotlin.jvm.JvmStatic

/**
 * Factory that creates icons for tags.
 */
object TagIconFactory {

    /**
     * Creates an icon for the given tag.
     *
     * @param context Context needed for creation
     * @param tag     The Tag to create an icon for or null
     * @return an ImageView with the given url loaded or null if url is empty or null
     */
    @JvmStatic
    fun createTagIcon(context: Context, tag: Tag?): ImageView? {
        val iconUrl = tag?.iconUrl
        // A null tag, a null URL and an empty URL all count as having no icon.
        val hasIcon = iconUrl?.isNotEmpty() ?: false
        return if (hasIcon) {
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                adjustViewBounds = true
                // Both bounds use the same dimension, so with adjustViewBounds the icon keeps its
                // aspect ratio inside a square.
                maxHeight = context.resources.getDimensionPixelSize(R.dimen.seals_image_size)
                maxWidth = context.resources.getDimensionPixelSize(R.dimen.seals_image_size)
                OAGlide.with(context)
                    .load(iconUrl)
                    .into(this)
            }
        } else {
            null
        }
    }
}
