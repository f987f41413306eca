/*
 * Renders an image-led snippet card whose look is set by two constructor flags: withTitle controls
 * the title, and withCopyright controls the photo credit in the category line. bind first resets
 * the shared views, giving a grey image background, a visible title and hidden overlay, type
 * indicator and chip, so a reused view keeps nothing from an earlier snippet. The handle overrides
 * for baskets, images and guides then show only the extras their type needs. The image handler
 * also moves the type indicator to the top-start corner and resizes the category line depending on
 * whether the region is shown.
 */
package com.zendelix.showcase.content.snippet.views

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.ChipView
import com.zendelix.units.PlaceholderBuilder

class ImageSnippetView @JvmOverloads constructor(
        contentView: ConstraintLayout,
        private val withTitle: Boolean = true,
        private val withCopyright: Boolean = false
) : BaseSnippetView(contentView) {

    val rootLayout = contentView

    private val imageView = contentView.findViewById<ImageView>(R.id.image)
    private val overlayImageView = contentView.findViewById<ImageView>(R.id.image_overlay)

    private val categoryText = contentView.findViewById<TextView>(R.id.text_category)
    private val separatorText = contentView.findViewById<TextView>(R.id.text_separator)
    private val regionText = contentView.findViewById<TextView>(R.id.text_region)

    private val chipView = contentView.findViewById<ChipView>(R.id.snippet_chip_view)
    private val typeIndicatorView = contentView.findViewById<ImageView>(R.id.image_type_indicator)

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, snippet: OoiSnippet) {
        super.bindSnippet(oax, glideRequests, formatter, snippet, false)

        bindCategory(categoryText, separatorText, regionText, snippet)
        imageView?.setBackgroundColor(ContextCompat.getColor(oax.context, R.color.oa_gray_background))
        overlayImageView?.visibility = View.GONE
        typeIndicatorView?.visibility = View.GONE
        chipView?.visibility = View.GONE
        titleView.visibility = View.VISIBLE

        applySnippet(snippet)
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // Baskets replace the grey background with their own colour and get a list icon overlay.
        imageView?.setBackgroundColor(ColorUtils.parseColorOrZero(basketSnippet.backgroundColor))
        overlayImageView?.apply {
            setImageResource(R.drawable.ic_list_48dp)
            visibility = View.VISIBLE
        }
    }

    /**
     * The snippet may be null: every lookup is null-safe, so a null snippet gets no overlay, no
     * credit and the plain image indicator.
     */
    override fun handle(imageSnippet: ImageSnippet?) {
        overlayImageView?.apply {
            // The play overlay needs a YouTube id or audio marked valid, whereas the indicator
            // below only checks that audio or video info exists. An invalid audio item therefore
            // shows the headphone icon without the play overlay.
            val hasVideoInfo = imageSnippet?.videoInfo?.youtubeId != null
            val hasAudioInfo = imageSnippet?.audioInfo?.isValid ?: false

            if (hasVideoInfo || hasAudioInfo) {
                setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                visibility = View.VISIBLE
            }
        }

        // Missing parts are dropped, so author "A", no license and source "S" join to "A S".
        val copyright = listOfNotNull(
                imageSnippet?.meta?.author?.name,
                imageSnippet?.meta?.license?.short,
                imageSnippet?.meta?.source?.name
        )

        if (copyright.isNotEmpty() && withCopyright) {
            val joined = TextUtils.join(" ", copyright)
            TextViewUtils.setTextWithLinks(categoryText, PlaceholderBuilder.ofResource(context, R.string.photo_credit).putValue(joined).text)
        }

        categoryText?.apply {
            // The category line stays visible when either flag is set, even if its text is not a
            // credit.
            visibility = if (withCopyright || withTitle) View.VISIBLE else View.GONE
        }
        titleView.apply {
            visibility = if (withTitle) View.VISIBLE else View.GONE
        }

        typeIndicatorView?.apply {
            visibility = View.VISIBLE

            // Audio is checked first, so a snippet with both audio and video shows the headphone
            // icon.
            val imageRes = when {
                imageSnippet?.audioInfo != null -> R.drawable.ic_headphones_white_16dp
                imageSnippet?.videoInfo != null -> R.drawable.ic_video_white_16dp
                else -> R.drawable.ic_image_white_16dp
            }

            setImageResource(imageRes)
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_transparent_dark_gray_background))

            // The cast needs the indicator's parent to be a ConstraintLayout. The indicator is
            // pinned to the root's top and start, and -1 clears the bottom and end constraints.
            // This runs only when the image view exists, and reassigning layoutParams afterwards
            // applies the change.
            val params = layoutParams as ConstraintLayout.LayoutParams
            imageView?.apply {
                params.topToTop = rootLayout.id
                params.startToStart = rootLayout.id
                params.bottomToBottom = -1
                params.endToEnd = -1
            }

            layoutParams = params
        }

        // With the region hidden, the category line takes width 0 (match constraints) and
        // stretches to the image's end; otherwise it wraps its content with no end constraint.
        if (regionText?.isGone == true) {
            val params = categoryText?.layoutParams
            (params as? ConstraintLayout.LayoutParams)?.endToEnd = R.id.image
            (params as? ConstraintLayout.LayoutParams)?.width = 0
        } else {
            val params = categoryText?.layoutParams
            (params as? ConstraintLayout.LayoutParams)?.endToEnd = -1
            (params as? ConstraintLayout.LayoutParams)?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Only a guide whose category has an icon gets the chip, which then replaces the title and
     * carries the icon colour and guide title. The icon loads asynchronously and is set at 24dp
     * converted to pixels. Without an icon, the chip stays hidden from bind.
     */
    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)

        chipView?.apply {
            guideSnippet.guideCategory?.icon?.also { icon ->

                visibility = View.VISIBLE

                titleView.visibility = View.GONE

                chipView.setColor(ColorUtils.parseColorOrZero(icon.color))
                chipView.setText(guideSnippet.title)

                OAGlide.with(context).load(icon.url).into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        chipView.setIconDrawable(resource, DisplayUtils.dpToPixelSize(context, 24f))
                    }
                })
            }
        }
    }
}
