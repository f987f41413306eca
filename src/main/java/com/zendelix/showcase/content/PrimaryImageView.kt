/*
 * Shows an object's primary image in a ConstraintLayout, with an image-count badge, an optional
 * icon overlay and a photo-credit line. init inflates the layout and looks up the child views,
 * then hides the view until bindWithIcon or showImage makes it visible. bindWithIcon updates the
 * badge and overlay, loads the image through Glide and builds the credit text from the image
 * metadata. The suppressReload flag is set by loadImage and cleared at the end of bindWithIcon, so
 * a bind that follows showImage skips a second load. getSharedElements hands out the views that
 * carry transition names for shared-element animations.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.image.ImageRequests
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.units.PlaceholderBuilder
import java.util.Locale

/**
 * View that shows a primary image.
 */
open class PrimaryImageView : ConstraintLayout, ImageKeys.SharedElementProvider {

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Protected so subclasses can reach the image view; like the other lateinit views, it must not
     * be used before init runs.
     */
    protected lateinit var image: ImageView
    private lateinit var iconOverlay: ImageView
    private lateinit var textImageCount: TextView
    protected var showCopyright: Boolean = false
        private set
    protected lateinit var textAuthor: TextView
    /**
     * True after loadImage has started a request that no bind has consumed yet; the next
     * bindWithIcon then skips its own load and resets the flag.
     */
    private var suppressReload: Boolean = false

    /**
     * Zero means no custom placeholder was set, and placeHolderResId falls back to the default
     * drawable.
     */
    private var placeholderResId: Int = 0
    /**
     * Zero means no custom error image was set, and errorResId falls back to the placeholder.
     */
    private var customErrorResId: Int = 0

    private var showImageCount: Boolean = false

    fun init(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_primary_image, this)

        // Both the badge and the credits are enabled by default; the setters below can turn them
        // off.
        showImageCount = true
        showCopyright = true

        image = findViewById(R.id.primary_image_image)
        iconOverlay = findViewById(R.id.primary_image_icon_overlay)
        LayoutBuilder.setImageHeightToScreen(image)
        textImageCount = findViewById(R.id.primary_image_text_image_count)
        textImageCount.visibility = View.GONE
        textAuthor = findViewById(R.id.primary_image_text_author)

        // INVISIBLE keeps the view's space in the layout while it is hidden; the layout editor
        // still shows it for preview.
        if (!isInEditMode) {
            visibility = View.INVISIBLE
        }

        // Resolves the theme's selectableItemBackground for touch feedback; on API 23 and above it
        // is drawn as a foreground over the image, and on older versions it is set as the
        // background instead.
        val outValue = TypedValue()
        getContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        val backgroundResource = outValue.resourceId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            image.foreground = ContextCompat.getDrawable(getContext(), backgroundResource)
        } else {
            image.setBackgroundResource(backgroundResource)
        }
    }

    /**
     * Sets the image that will be loaded, the image count and the photo credits.
     *
     * @param requests [GlideRequests] to load the image.
     * @param imageLinks used for counting images and for the photo credits.
     */
    fun bind(
        requests: GlideRequests?,
        transitionName: String?,
        parentOoiForUrl: String?,
        parentOoiIdForUrl: String?,
        primaryImageIdForUrl: String?,
        imageLinks: List<Image>?
    ) {
        bindWithIcon(
            requests,
            transitionName,
            parentOoiForUrl,
            parentOoiIdForUrl,
            primaryImageIdForUrl,
            imageLinks,
            0
        )
    }

    /**
     * Open so subclasses can extend binding; iconResId 0 means no overlay icon.
     */
    open fun bindWithIcon(
        requests: GlideRequests?,
        transitionName: String?,
        parentOoiForUrl: String?,
        parentOoiIdForUrl: String?,
        primaryImageIdForUrl: String?,
        imageLinks: List<Image>?,
        iconResId: Int
    ) {
        visibility = View.VISIBLE

        // The badge needs at least two images: one image hides it, and three show "3", formatted
        // with the default locale.
        if (!imageLinks.isNullOrEmpty() && imageLinks.size > 1 && showImageCount) {
            textImageCount.visibility = View.VISIBLE
            textImageCount.text = String.format(Locale.getDefault(), "%d", imageLinks.size)
        } else {
            textImageCount.visibility = View.GONE
        }

        // A zero resource id hides the overlay, so no icon from an earlier bind stays.
        if (iconResId != 0) {
            iconOverlay.setImageDrawable(resources.getDrawable(iconResId, null))
            iconOverlay.visibility = View.VISIBLE
        } else {
            iconOverlay.setImageDrawable(null)
            iconOverlay.visibility = View.GONE
        }

        // Skipped when showImage already started the load, which avoids requesting the same image
        // twice.
        if (!suppressReload) {
            loadImage(requests, transitionName, parentOoiForUrl, parentOoiIdForUrl, primaryImageIdForUrl)
        }

        suppressReload = false

        // Credits come from the matching primary image if one is found, and otherwise from the
        // first image in the list.
        val credits = ArrayList<String>()

        if (primaryImageIdForUrl != null) {
            if (!imageLinks.isNullOrEmpty()) {
                // check rel for image that has primary image id
                for (imageLink in imageLinks) {
                    // Both the id match and the IS_PRIMARY relation are required; only the first
                    // image that passes is used.
                    if (imageLink.id == primaryImageIdForUrl && imageLink.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                        credits.addAll(collectCredits(imageLink))
                        break
                    }
                }
            }
        }

        if (showCopyright) {
            if (!imageLinks.isNullOrEmpty()) {
                // Fallback: uses the first image's credits when no primary image matched or the
                // matched one had no metadata.
                if (credits.size == 0) {
                    credits.addAll(collectCredits(imageLinks[0]))
                }
                // For example, author "A", license "CC BY" and source "S" join into "A, CC BY, S",
                // which is put into the photo_credit string.
                val foundCredits = TextUtils.join(", ", credits)
                if (credits.size != 0) {
                    val text: String = PlaceholderBuilder.ofResource(context, R.string.photo_credit)
                        .putValue(foundCredits)
                        .text
                    // The credit is shown only when setTextWithLinks returns true; otherwise the
                    // code falls through to INVISIBLE.
                    if (TextViewUtils.setTextWithLinks(textAuthor, text)) {
                        textAuthor.visibility = View.VISIBLE
                        return
                    }
                }
                // INVISIBLE keeps the credit line's space when no credit is available, while
                // turning credits off uses GONE and removes the space.
                textAuthor.visibility = View.INVISIBLE
            } else {
                textAuthor.visibility = View.INVISIBLE
            }
        } else {
            textAuthor.visibility = View.GONE
        }
    }

    /**
     * Gathers author name, license short form and source name in that order, skipping null values;
     * the list is empty when meta is null.
     */
    protected fun collectCredits(imageLink: Image): List<String> {
        val credits = ArrayList<String>()
        imageLink.meta?.author?.name?.let { credits.add(it) }
        imageLink.meta?.license?.short?.let { credits.add(it) }
        imageLink.meta?.source?.name?.let { credits.add(it) }
        return credits
    }

    fun setErrorImageResId(resId: Int) {
        customErrorResId = resId
    }

    fun setPlaceHolderResId(resId: Int) {
        placeholderResId = resId
    }

    /**
     * Loads the image only when an id is given, and leaves the badge, overlay and credits
     * unchanged; because loadImage sets suppressReload, a following bindWithIcon will not reload.
     */
    open fun showImage(
        requests: GlideRequests,
        transitionName: String?,
        parentOoiForUrl: String?,
        parentOoiIdForUrl: String?,
        primaryImageIdForUrl: String?
    ) {
        if (primaryImageIdForUrl != null) {
            visibility = View.VISIBLE
            loadImage(
                requests,
                transitionName,
                parentOoiForUrl,
                parentOoiIdForUrl,
                primaryImageIdForUrl
            )
        }
    }

    /**
     * Changes visibility at once, even when there are fewer than two images; the next bindWithIcon
     * recomputes the badge from the list.
     */
    fun setShowImageCount(showImageCount: Boolean) {
        if (showImageCount) {
            textImageCount.visibility = View.VISIBLE
        } else {
            textImageCount.visibility = View.GONE
        }
        this.showImageCount = showImageCount
    }

    /**
     * Changes visibility at once; the next bindWithIcon recomputes the credit line, and if it is
     * turned off there, the line becomes GONE.
     */
    fun setShowCopyright(showCopyright: Boolean) {
        if (showCopyright) {
            textAuthor.visibility = View.VISIBLE
        } else {
            textAuthor.visibility = View.GONE
        }
        this.showCopyright = showCopyright
    }

    private fun loadImage(
        requests: GlideRequests?,
        transitionName: String?,
        parentOoiForUrl: String?,
        parentOoiIdForUrl: String?,
        primaryImageIdForUrl: String?
    ) {
        suppressReload = true
        // The transition name is set before loading so that getSharedElements can pair the image
        // with it.
        ViewCompat.setTransitionName(image, transitionName)

        // Both the placeholder and the error drawable come from the fallback getters below, and
        // the loaded image fades in over the placeholder.
        ImageRequests.createImageRequestForId(
            context, requests, parentOoiForUrl, parentOoiIdForUrl, primaryImageIdForUrl
        )
            .placeholder(placeHolderResId)
            .error(errorResId)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image)
    }

    protected val placeHolderResId: Int
        get() = if (placeholderResId == 0) R.drawable.ic_image_snippet_fg_48dp else placeholderResId

    /**
     * When neither id was set, both the placeholder and the error image are
     * ic_image_snippet_fg_48dp.
     */
    protected val errorResId: Int
        get() = if (customErrorResId == 0) placeHolderResId else customErrorResId

    /**
     * Only views with a non-null transition name are returned, and the extras argument is ignored,
     * so an unbound view yields an empty list.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> = mutableListOf<Pair<View, String>>().apply {
        ViewCompat.getTransitionName(image)?.let { name -> this += Pair<View, String>(image, name) }
        ViewCompat.getTransitionName(textImageCount)?.let { name -> this += Pair<View, String>(textImageCount, name) }
    }
}
