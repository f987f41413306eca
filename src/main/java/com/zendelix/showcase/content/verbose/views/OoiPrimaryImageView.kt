/*
 * Shows the header image of a detailed content object and opens its gallery on tap. A caller first
 * hands it a DetailedCallback through setActionHandler, then calls load. load stores the Glide
 * request manager and lets the object dispatch itself to the matching handle overload. Most
 * overloads go through loadPrimaryImage, which picks an image id and binds it together with the
 * gallery images. Tours add a premium badge, webcams overlay a live web view, organizations bind
 * without a key, accessibility reports hide the view and users bind nothing. loadLogo is a
 * separate path that shows a single image keyed by id and primary image id.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.content.image.ImageRequests
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.framework.animation.ImageKeys

class OoiPrimaryImageView : ViewPagerPrimaryImageView, OoiDetailedAction, LogoImageLoader,
    ActionHandlerAware {

    /**
     * Copied from the latest loadLogo call; none of the handle overloads change them.
     */
    private var ooiId: String? = null
    private var ooiName: String? = null
    /**
     * Read only when a tap happens, so a tap before setActionHandler has been called does nothing.
     */
    private var listener: DetailedCallback? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun setActionHandler(listener: DetailedCallback) {
        this.listener = listener
    }

    override fun loadLogo(
        glideRequests: GlideRequests,
        ooiId: String,
        ooiName: String?,
        type: OoiType,
        primaryImageId: String?,
        location: ApiLocation?,
    ) {
        this.ooiId = ooiId
        this.ooiName = ooiName
        // Users and organizations get no image from this path, though their id and name are still
        // recorded above.
        if (type != OoiType.USER && type != OoiType.ORGANIZATION) {
            showImage(
                glideRequests,
                ImageKeys.imageKey(ooiId, primaryImageId),
                ooiId,
                ooiName,
                primaryImageId
            )
        }
    }

    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // Must be stored before dispatch, because every overload that binds an image reads this
        // property.
        this.glideRequests = glideRequests
        // Double dispatch: the object calls back the handle overload for its own concrete type.
        detailed.apply(this)
    }

    private fun loadPrimaryImage(detailed: OoiDetailed, @DrawableRes fallbackDrawableId: Int = 0) {
        // Prefers the explicit primary image, then the first of the object's images, else null.
        // For example, no primary image and images [a, b] gives a.
        val imageId = detailed.primaryImage?.id ?: detailed.images.firstOrNull()?.id
        // Client-side change time taken from meta. It is null if meta or its timestamp is absent,
        // and is passed through to bindWithIcon.
        val timestamp = detailed.meta?.timestamp?.changedByClientAt
        bindWithIcon(
            glideRequests,
            ImageKeys.imageKey(detailed.id, imageId),
            detailed.id,
            timestamp,
            imageId,
            OoiDetailedUtils.getGalleryImages(detailed),
            fallbackDrawableId
        )

        // The tap handler is set only when the gallery action is available. If it is not, any
        // handler set earlier stays in place.
        if (OoiAction.OPEN_GALLERY.isActionAvailable(context, detailed)) {
            itemClickListener = { listener?.handleResult(OoiAction.OPEN_GALLERY) }
        }
    }

    override fun handle(tour: Tour) {
        // A premium tour passes the badge drawable as fallbackDrawableId; any other tour passes 0.
        loadPrimaryImage(
            tour,
            if (tour.hasLabel(Label.PREMIUM)) R.drawable.ic_premium_badge_white_trans_200 else 0
        )
    }

    override fun handle(track: Track) = loadPrimaryImage(track)

    override fun handle(poi: Poi) = loadPrimaryImage(poi)

    override fun handle(webcam: Webcam) {
        loadPrimaryImage(webcam)

        // There's a single image placed behind an embedded webcam
        webcam.embedUrl?.let { embedUrl ->
            if (findViewWithTag<WebView>(embedUrl) == null) {
                // The tag check above stops repeated handle calls for the same embed URL from
                // stacking web views. A different URL adds another one.
                val webView = WebView(context)
                webView.tag = embedUrl
                webView.settings.javaScriptEnabled = true
                // Starts invisible, so the image underneath shows until FadeInWebViewClient sets
                // alpha to 1 when the page finishes.
                webView.alpha = 0f
                webView.webViewClient = FadeInWebViewClient(webView)
                val webcamWidth = ConstraintLayout.LayoutParams.MATCH_PARENT
                // Height is the second entry of the default image size, while the width fills the
                // parent.
                val webcamHeight = ImageRequests.defaultImageSize(context)[1]
                // Added after the image binding, so as a later child it draws above the image.
                addView(webView, ConstraintLayout.LayoutParams(webcamWidth, webcamHeight))
                webView.loadUrl(embedUrl)
            }
        }
    }

    override fun handle(gastronomy: Gastronomy) = loadPrimaryImage(gastronomy)

    override fun handle(region: Region) = loadPrimaryImage(region)

    override fun handle(avalancheReport: AvalancheReport) = loadPrimaryImage(avalancheReport)

    override fun handle(accessibilityReport: AccessibilityReport) {
        // GONE removes the view from layout, and none of the handle overloads here make it visible
        // again.
        visibility = GONE
    }

    override fun handle(comment: Comment) = loadPrimaryImage(comment)

    override fun handle(condition: Condition) = loadPrimaryImage(condition)

    override fun handle(event: Event) = loadPrimaryImage(event)

    override fun handle(lodging: Lodging) = loadPrimaryImage(lodging)

    override fun handle(offer: Offer) = loadPrimaryImage(offer)

    override fun handle(story: Story) = loadPrimaryImage(story)

    override fun handle(skiResort: SkiResort) = loadPrimaryImage(skiResort)

    override fun handle(literature: Literature) = loadPrimaryImage(literature)

    override fun handle(basket: Basket) = loadPrimaryImage(basket)

    override fun handle(hut: Hut) = loadPrimaryImage(hut)

    override fun handle(guide: Guide) = loadPrimaryImage(guide)

    override fun handle(customPage: CustomPage) = loadPrimaryImage(customPage)

    override fun handle(landingPage: LandingPage) = loadPrimaryImage(landingPage)

    override fun handle(knowledgePage: KnowledgePage) = loadPrimaryImage(knowledgePage)

    override fun handle(organization: Organization) {
        val firstImage = organization.images?.firstOrNull()
        // Set before bindWithIcon, so the binding already sees this error drawable.
        setErrorImageResId(R.drawable.user_profile_background_default)

        // Unlike loadPrimaryImage, this binds with no key, owner id or timestamp, and uses only
        // the first image's id. A null images list gives a null id.
        bindWithIcon(
            glideRequests,
            null,
            null,
            null,
            firstImage?.id,
            organization.images,
            0
        )

        if (OoiAction.OPEN_GALLERY.isActionAvailable(context, organization)) {
            // Uses the view's own click listener, not the itemClickListener that loadPrimaryImage
            // sets.
            setOnClickListener { listener?.handleResult(OoiAction.OPEN_GALLERY) }
        }
    }

    override fun handle(facility: Facility) = loadPrimaryImage(facility)

    override fun handle(task: Task) = loadPrimaryImage(task)

    override fun handle(image: Image) = loadPrimaryImage(image)

    override fun handle(document: Document) = loadPrimaryImage(document)

    override fun handle(challenge: Challenge) = loadPrimaryImage(challenge)

    override fun handle(socialGroup: SocialGroup) = loadPrimaryImage(socialGroup)

    /**
     * Binds nothing, so the view keeps whatever it showed before.
     */
    override fun handle(user: User) {
    }

}
