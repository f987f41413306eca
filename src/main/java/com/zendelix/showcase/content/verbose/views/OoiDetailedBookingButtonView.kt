/*
 * Shows a booking button on the details screen for lodgings, offers and huts, and stays hidden for
 * every other kind of item. The host passes an item to load, which calls apply on it so the item
 * calls back the handle overload for its own type. Only the Lodging, Offer and Hut overloads do
 * work, and all of them go through updateBookingState. That method asks bindButton whether the
 * open-booking action is available; if it is, bindButton labels and wires the button, and
 * updateBookingState shows the layout. A tap goes through onBookingClicked to the callback from
 * setActionHandler, so that callback must be set before a tap can have any effect.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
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
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.framework.extensions.isClassifiedPoi
import com.zendelix.showcase.framework.views.StandardButton

class OoiDetailedBookingButtonView : ConstraintLayout, OoiDetailedAction, ActionHandlerAware {

    /**
     * Receives OPEN_BOOKING when the button is tapped; stays null until setActionHandler runs.
     */
    private var listener: DetailedCallback? = null

    /**
     * The body runs after the property initializers, so the null defaults of the child-view fields
     * are set before initView assigns the inflated children. The view starts hidden until a
     * booking item shows that booking is available.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    override fun setActionHandler(listener: DetailedCallback) {
        this.listener = listener
    }

    /**
     * apply dispatches back into the handle overload for the item's concrete type, so this one
     * entry point serves every item kind.
     */
    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    private fun initView(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_booking_button, this)
        bookingButton = findViewById(R.id.ooi_detailed_booking_btn)
        textView = findViewById(R.id.ooi_detailed_booking_btn_text)
        titleView = findViewById(R.id.ooi_detailed_booking_btn_title)
        visibility = View.GONE
    }

    override fun handle(lodging: Lodging) {
        updateBookingState(lodging)
    }

    override fun handle(offer: Offer) {
        updateBookingState(offer)
    }

    override fun handle(hut: Hut) {
        updateBookingState(hut)
    }

    /**
     * If the action is unavailable, visibility is left as it was, which after construction is
     * GONE.
     */
    private fun updateBookingState(detailed: OoiDetailed) {
        val context = context
        // Inside this lambda, this is the enclosing view, so onBookingClicked can reach its
        // private listener.
        if (bindButton(context, detailed, bookingButton, textView, View.OnClickListener { onBookingClicked(this, it) })) {
            visibility = View.VISIBLE
        }

        // This check does not depend on availability: for classified POIs the title is hidden
        // whether or not the button is shown.
        if (detailed.isClassifiedPoi) {
            titleView?.visibility = View.GONE
        }
    }

    // ignore not needed actions
    override fun handle(user: User) {}
    override fun handle(tour: Tour) {}
    override fun handle(story: Story) {}
    override fun handle(poi: Poi) {}
    override fun handle(event: Event) {}
    override fun handle(facility: Facility) {}
    override fun handle(accessibilityReport: AccessibilityReport) {}
    override fun handle(track: Track) {}
    override fun handle(region: Region) {}
    override fun handle(image: Image) {}
    override fun handle(skiResort: SkiResort) {}
    override fun handle(socialGroup: SocialGroup) {}
    override fun handle(knowledgePage: KnowledgePage) {}
    override fun handle(organization: Organization) {}
    override fun handle(gastronomy: Gastronomy) {}
    override fun handle(webcam: Webcam) {}
    override fun handle(literature: Literature) {}
    override fun handle(guide: Guide) {}
    override fun handle(challenge: Challenge) {}
    override fun handle(basket: Basket) {}
    override fun handle(landingPage: LandingPage) {}
    override fun handle(comment: Comment) {}
    override fun handle(document: Document) {}
    override fun handle(avalancheReport: AvalancheReport?) {}
    override fun handle(condition: Condition) {}
    override fun handle(task: Task) {}
    override fun handle(customPage: CustomPage) {}

    /**
     * Assigned by initView during construction. bindButton reaches them only through safe calls,
     * so a null one is simply skipped.
     */
    private var bookingButton: StandardButton? = null
    private var titleView: TextView? = null
    private var textView: TextView? = null

    companion object {

        /**
         * When OPEN_BOOKING is available, sets the click listener, labels the button from the
         * second element of getBookingInfo and hides the given text view. Otherwise it touches
         * nothing. It returns the availability so the caller decides visibility, and it works with
         * any button and text view pair.
         */
        fun bindButton(
            context: Context,
            detailed: OoiDetailed,
            button: StandardButton?,
            view: TextView?,
            listener: View.OnClickListener
        ): Boolean {
            val isAvailable = OoiAction.OPEN_BOOKING.isActionAvailable(context, detailed)
            if (isAvailable) {
                val pair = OoiDetailedUtils.getBookingInfo(detailed)
                button?.setOnClickListener(listener)
                // Example: a second element of "Book now" becomes the label, while null or ""
                // falls back to the webpage string resource.
                button?.text = if (pair.second.isNullOrEmpty()) context.resources.getString(R.string.webpage) else pair.second
                view?.visibility = View.GONE
            }

            return isAvailable
        }

        /**
         * If no handler was set, the tap is dropped. The tapped view argument is not read.
         */
        private fun onBookingClicked(bookingView: OoiDetailedBookingButtonView, view: View) {
            bookingView.listener?.handleResult(OoiAction.OPEN_BOOKING)
        }
    }
}
