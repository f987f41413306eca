/*
 * Shows an inquiry button on a detail page, but only for Poi, Gastronomy, Lodging, Hut and
 * Facility objects whose open-inquire action is available. load passes this view to
 * detailed.apply, which is expected to call back the handle overload for the object's type. Those
 * five overloads go to updateVisibility; all other overloads are empty, so the view keeps the GONE
 * state set in initViews. A click is forwarded to the DetailedCallback given through
 * setActionHandler. When booking is also available, extra top padding is added to the button
 * container.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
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
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.framework.views.StandardButton

class OoiDetailedInquireButtonView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailedAction, ActionHandlerAware {

    /**
     * Stays null until setActionHandler is called. The click lambda reads it only at click time,
     * so the handler may be set before or after load; with none set, a click does nothing.
     */
    private var listener: DetailedCallback? = null

    /**
     * Both views are looked up once in initViews from the inflated layout and stay null if the
     * layout lacks the ids, which the safe calls below tolerate.
     */
    private var inquireButton: StandardButton? = null
    private var inquireButtonContainer: LinearLayout? = null

    /**
     * Inflating here, in the constructor, guarantees the child views exist before any load or
     * handle call reaches updateVisibility.
     */
    init {
        initViews(context)
    }

    override fun setActionHandler(listener: DetailedCallback) {
        this.listener = listener
    }

    /**
     * The SDK handle, image requests and formatter are not needed by this module; only the
     * object's type and its available actions matter.
     */
    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_inquire_button, this)
        inquireButton = findViewById(R.id.ooi_detailed_inquire_btn)
        inquireButtonContainer = findViewById(R.id.ooi_detailed_inquire_btn_container)
        // Hidden by default; only updateVisibility ever switches it to VISIBLE.
        visibility = View.GONE
    }

    override fun handle(poi: Poi) = updateVisibility(poi)

    override fun handle(gastronomy: Gastronomy) = updateVisibility(gastronomy)

    override fun handle(lodging: Lodging) = updateVisibility(lodging)

    override fun handle(hut: Hut) = updateVisibility(hut)

    override fun handle(facility: Facility) = updateVisibility(facility)

    /**
     * Runs two independent checks. The inquire check shows the view and wires the click, and the
     * booking check adjusts spacing. Neither sets visibility back to GONE.
     */
    private fun updateVisibility(detailed: OoiDetailed) {
        if (OoiAction.OPEN_INQUIRE.isActionAvailable(context, detailed)) {
            // The listener is attached only when inquiry is available, so the button reports
            // OPEN_INQUIRE only for objects that support it.
            inquireButton?.setOnClickListener { listener?.handleResult(OoiAction.OPEN_INQUIRE) }
            visibility = View.VISIBLE
        }

        // Runs whether or not inquiry is available; if inquiry is not, the padding is applied but
        // the view stays hidden.
        if (OoiAction.OPEN_BOOKING.isActionAvailable(context, detailed)) {
            inquireButtonContainer?.let { view ->
                val horizontalPadding = DisplayUtils.dpToPixelSize(context, 22f)
                // The 22dp value, converted to pixels, is used only as top padding; the left,
                // right and bottom padding of the container are overwritten with 0.
                view.setPadding(0, horizontalPadding, 0, 0)
            }
        }
    }

    /**
     * For this type and every type below, nothing happens, so the button stays GONE.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(avalancheReport: AvalancheReport) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(guide: Guide) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(offer: Offer) {}

    override fun handle(organization: Organization) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(tour: Tour) {}

    override fun handle(track: Track) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}
}
