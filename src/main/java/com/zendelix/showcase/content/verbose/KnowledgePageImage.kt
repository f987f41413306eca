package com.zendelix.showcase.content.verbose

import android.content.Context
import android.content.res.Resources
import android.widget.ImageView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import kotlin.math.max
import kotlin.math.roundToInt

/*
 * Sizing and loading the image of a knowledge page (KnowledgePageFragment).
 */

/** These density-independent pixels in pixels of this device. */
internal val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()

/** Tablets are screens at least 600dp wide in their smaller dimension. */
internal fun Resources.isTablet(): Boolean = configuration.smallestScreenWidthDp >= 600

/** Picks the size images are loaded in on this device. */
internal class ImageService(private val context: Context) {

    /** The longer side of the screen in pixels, so an image is sharp in either orientation. */
    fun getOptimalImageSize(): Int = context.resources.displayMetrics.let { max(it.widthPixels, it.heightPixels) }
}

internal fun Context.getImageService(): ImageService = ImageService(this)

/**
 * The page's teaser image, [width] pixels wide and cut to [ratio] (width to height), or null when
 * the page has none.
 */
internal fun KnowledgePageSnippet.toPath(width: Int, ratio: Float): OAImage? {
    val imageId = teaserImage?.id ?: return null
    return OAImage.builder(imageId).aspectFill(width, (width / ratio).roundToInt()).build()
}

internal fun ImageView.loadPage(image: OAImage) {
    OAGlide.with(this).load(image).into(this)
}
