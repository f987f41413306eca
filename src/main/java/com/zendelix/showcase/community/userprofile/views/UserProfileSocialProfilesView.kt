/*
 * Shows a row of social network icons for a user or organization profile. Each icon whose link is
 * null is hidden, and the whole view is hidden when no icon remains. Data arrives through bind or
 * load, which call the detailed object's apply with this view; of the handle overloads, only the
 * User and Organization ones do anything. A click on a visible icon becomes a ProfileAction for
 * the ProfileActionListener when one is set, and otherwise an OoiAction for the DetailedCallback.
 * Outside edit mode the view starts GONE until a profile with a link is shown.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.WebProfile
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
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.views.ActionHandlerAware

class UserProfileSocialProfilesView : TagCloudView, View.OnClickListener, OoiDetailedAction,
    ActionableProfileView, ActionHandlerAware {

    /**
     * One icon per network, bound in initDisplay. onClick tells them apart by identity, so each
     * must be a distinct view.
     */
    private lateinit var imageYoutube: ImageView
    private lateinit var imageFacebook: ImageView
    private lateinit var imageInstagram: ImageView
    private lateinit var imageTwitter: ImageView
    private lateinit var imageGoogle: ImageView
    private lateinit var imageLinkedIn: ImageView
    private lateinit var imageXing: ImageView

    /**
     * When set, this listener takes precedence over socialProfileListener in onClick, even if both
     * are present.
     */
    private var userProfileListener: ProfileActionListener? = null
    /**
     * Set through setActionHandler. It is used for clicks only while userProfileListener is null.
     */
    private var socialProfileListener: DetailedCallback? = null

    /**
     * This two-argument constructor is the one layout inflation uses. initDisplay runs here, so
     * the icon fields are bound before bind, load or a click can touch them.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initDisplay(context)
    }

    private fun initDisplay(context: Context) {
        inflate(context, R.layout.user_profile_social_profiles_view, this)

        imageYoutube = findViewById(R.id.image_youtube)
        imageFacebook = findViewById(R.id.image_facebook)
        imageInstagram = findViewById(R.id.image_instagram)
        imageTwitter = findViewById(R.id.image_twitter)
        imageGoogle = findViewById(R.id.image_google)
        imageLinkedIn = findViewById(R.id.image_linkedin)
        imageXing = findViewById(R.id.image_xing)

        // The view starts GONE outside the layout editor, so nothing shows until showWebProfile
        // finds a link. In the editor it stays visible for preview.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun setActionListener(listener: ProfileActionListener?) {
        userProfileListener = listener
    }

    /**
     * The as? cast turns a null user, or one that is not an OoiDetailed, into null, and load
     * ignores null.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        load(oa, glideRequests, formatter, user as? OoiDetailed)
    }

    /**
     * Returns whether the icon is shown. Any non-null string counts, and only then is the click
     * listener attached. An icon hidden here keeps any listener from an earlier call, but it
     * cannot be tapped while GONE.
     */
    private fun setLinkVisible(view: ImageView, s: String?): Boolean {
        var visible = false
        if (s != null) {
            view.visibility = View.VISIBLE
            view.setOnClickListener(this)
            visible = true
        } else {
            view.visibility = View.GONE
        }

        return visible
    }

    /**
     * The branch is chosen once per click: while userProfileListener is set, socialProfileListener
     * is never consulted. A view matching no icon does nothing. For example, tapping imageXing
     * with only a DetailedCallback set sends OoiAction.OPEN_SOCIAL_PROFILE_XING.
     */
    override fun onClick(view: View) {
        if (userProfileListener != null) {
            if (view === imageYoutube) {
                userProfileListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
            } else if (view === imageFacebook) {
                userProfileListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
            } else if (view === imageInstagram) {
                userProfileListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
            } else if (view === imageTwitter) {
                userProfileListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_TWITTER)
            } else if (view === imageGoogle) {
                userProfileListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_GOOGLE)
            } else if (view === imageLinkedIn) {
                userProfileListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
            } else if (view === imageXing) {
                userProfileListener?.onAction(ProfileAction.OPEN_SOCIAL_PROFILE_XING)
            }
        } else if (socialProfileListener != null) {
            if (view === imageYoutube) {
                socialProfileListener?.handleResult(OoiAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
            } else if (view === imageFacebook) {
                socialProfileListener?.handleResult(OoiAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
            } else if (view === imageInstagram) {
                socialProfileListener?.handleResult(OoiAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
            } else if (view === imageTwitter) {
                socialProfileListener?.handleResult(OoiAction.OPEN_SOCIAL_PROFILE_TWITTER)
            } else if (view === imageGoogle) {
                socialProfileListener?.handleResult(OoiAction.OPEN_SOCIAL_PROFILE_GOOGLE)
            } else if (view === imageLinkedIn) {
                socialProfileListener?.handleResult(OoiAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
            } else if (view === imageXing) {
                socialProfileListener?.handleResult(OoiAction.OPEN_SOCIAL_PROFILE_XING)
            }
        }
    }

    /**
     * Stores the callback used for clicks when no ProfileActionListener is set.
     */
    override fun setActionHandler(listener: DetailedCallback) {
        socialProfileListener = listener
    }

    /**
     * apply on the detailed object calls the matching handle overload. A null detailed leaves the
     * view unchanged, so it stays GONE if nothing was shown before.
     */
    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed?) {
        detailed?.apply(this)
    }

    /**
     * Users and organizations share showWebProfile. A null webProfile makes every link null, which
     * hides every icon and so the whole view.
     */
    override fun handle(user: User) {
        showWebProfile(user.webProfile)
    }

    override fun handle(organization: Organization) {
        showWebProfile(organization.webProfile)
    }

    /**
     * Each setLinkVisible call sits before ||, so every icon is updated; with visible on the left,
     * a true value would skip the remaining calls and leave stale icons. Example: with only
     * twitter and xing set, visible goes false, false, false, true, true, true, true, so the view
     * shows with two icons.
     */
    private fun showWebProfile(profile: WebProfile?) {
        var visible: Boolean = setLinkVisible(imageYoutube, profile?.youtube)
        visible = setLinkVisible(imageFacebook, profile?.facebook) || visible
        visible = setLinkVisible(imageInstagram, profile?.instagram) || visible
        visible = setLinkVisible(imageTwitter, profile?.twitter) || visible
        visible = setLinkVisible(imageGoogle, profile?.google) || visible
        visible = setLinkVisible(imageLinkedIn, profile?.linkedIn) || visible
        visible = setLinkVisible(imageXing, profile?.xing) || visible

        // The whole view is hidden when no social profile link is set
        this.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * This and the handlers below ignore their argument, so loading any of these types leaves the
     * icons and the view's visibility as they were.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    override fun handle(avalancheReport: AvalancheReport) {
    }

    override fun handle(basket: Basket) {
    }

    override fun handle(challenge: Challenge) {
    }

    override fun handle(comment: Comment) {
    }

    override fun handle(condition: Condition) {
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(document: Document) {
    }

    override fun handle(event: Event) {
    }

    override fun handle(facility: Facility) {
    }

    override fun handle(gastronomy: Gastronomy) {
    }

    override fun handle(guide: Guide) {
    }

    override fun handle(hut: Hut) {
    }

    override fun handle(image: Image) {
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    override fun handle(literature: Literature) {
    }

    override fun handle(lodging: Lodging) {
    }

    override fun handle(offer: Offer) {
    }

    override fun handle(poi: Poi) {
    }

    override fun handle(region: Region) {
    }

    override fun handle(skiResort: SkiResort) {
    }

    override fun handle(socialGroup: SocialGroup) {
    }

    override fun handle(story: Story) {
    }

    override fun handle(task: Task) {
    }

    override fun handle(tour: Tour) {
    }

    override fun handle(track: Track) {
    }

    /**
     * This is the last of the empty handlers. For another type to show social links, its handler
     * must call showWebProfile the way the User and Organization handlers do.
     */
    override fun handle(webcam: Webcam) {
    }
}
