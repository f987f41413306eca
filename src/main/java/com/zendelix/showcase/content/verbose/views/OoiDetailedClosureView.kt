/*
 * Shows a tappable closure notice for a tour that is closed and has at least one community
 * condition report, and stays hidden otherwise. load hands this view to the item's apply, which
 * calls back the handle overload for the item's type. Only the Tour overload acts, and it switches
 * visibility and the click listener together. A tap goes to onClosureClicked, which asks the
 * callback from setActionHandler to open current information. The view starts GONE after
 * inflation, so items other than tours never reveal it.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.OpenState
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

class OoiDetailedClosureView : LinearLayout, OoiDetailedAction, ActionHandlerAware {

    /**
     * Null until setActionHandler is called; taps before that are ignored.
     */
    private var listener: DetailedCallback? = null

    /**
     * Runs after the LinearLayout constructor, so inflation attaches the closure layout's children
     * directly to this view before it is hidden.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    override fun setActionHandler(listener: DetailedCallback) {
        this.listener = listener
    }

    /**
     * apply picks the handle overload for the item's runtime type, so only a Tour reaches real
     * logic here.
     */
    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    private fun initView(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_closure_view, this)
        messageView = findViewById(R.id.closure_message)
        visibility = View.GONE
    }

    /**
     * Both conditions must hold. A CLOSED tour with conditionCount 3 shows the notice. A CLOSED
     * tour with count 0, or with no communityInfo (treated as 0), hides it, and so does any other
     * open state. The else branch also removes the listener, so a view reloaded with a different
     * tour stops forwarding taps.
     */
    override fun handle(tour: Tour) {
        if (tour.openState == OpenState.CLOSED && (tour.communityInfo?.conditionCount ?: 0) > 0) {
            visibility = View.VISIBLE
            // The listener sits on the whole layout, so a tap anywhere on the notice counts.
            // Inside the lambda, this is this view, which gives access to its private listener.
            setOnClickListener { onClosureClicked(this, it) }
        } else {
            visibility = View.GONE
            setOnClickListener(null)
        }
    }

    // ignore not needed actions
    override fun handle(user: User) {}
    override fun handle(lodging: Lodging) {}
    override fun handle(story: Story) {}
    override fun handle(poi: Poi) {}
    override fun handle(event: Event) {}
    override fun handle(facility: Facility) {}
    override fun handle(accessibilityReport: AccessibilityReport) {}
    override fun handle(track: Track) {}
    override fun handle(region: Region) {}
    override fun handle(hut: Hut) {}
    override fun handle(image: Image) {}
    override fun handle(skiResort: SkiResort) {}
    override fun handle(socialGroup: SocialGroup) {}
    override fun handle(knowledgePage: KnowledgePage) {}
    override fun handle(organization: Organization) {}
    override fun handle(gastronomy: Gastronomy) {}
    override fun handle(webcam: Webcam) {}
    override fun handle(literature: Literature) {}
    override fun handle(guide: Guide) {}
    override fun handle(offer: Offer) {}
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
     * Assigned in initView during construction. The child with id closure_message must be a
     * LinearLayout, because the assignment casts the found view to that type.
     */
    private lateinit var messageView: LinearLayout

    companion object {
        /**
         * Sends OPEN_CURRENT_INFORMATION to the handler, or does nothing if none is set. The
         * tapped view argument is not read.
         */
        private fun onClosureClicked(closureView: OoiDetailedClosureView, view: View) {
            closureView.listener?.handleResult(OoiAction.OPEN_CURRENT_INFORMATION)
        }
    }
}
