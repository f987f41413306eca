/*
 * Offers a button that asks the action handler to convert a track into a route, and is shown only
 * for tracks. load passes this view to detailed.apply as an OoiDetailedAction. Of all the handle
 * overloads only the Track one has a body, so for any other type the view stays as inflateLayout
 * left it, GONE. For a track it checks ownership through RepositoryManager and wires the button to
 * report REQUEST_CONVERT_TRACK_TO_ROUTE to the listener given by setActionHandler. It then shows
 * itself only if the convert action is available for that track.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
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

class OoiConvertTrackToRouteView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs), OoiDetailedAction, ActionHandlerAware {

    /**
     * Receives the convert request; while null, button clicks are ignored.
     */
    private var listener: DetailedCallback? = null
    private lateinit var button: StandardButton

    init {
        inflateLayout(context)
    }

    override fun setActionHandler(listener: DetailedCallback) {
        this.listener = listener
    }

    /**
     * load resets nothing itself; visibility and the click listener change only inside
     * handle(Track).
     */
    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    override fun handle(track: Track) {
        // Required Checks: Owned Content
        val instance = RepositoryManager.instance(context)
        // A track that is not owned content returns here before any click listener is set, so the
        // view keeps its current visibility, GONE after inflation.
        if (!instance.utils().isOwnedContent(track)) return

        // Actions for buttons
        button.setOnClickListener {
            // This view performs no conversion itself; it only reports the request.
            listener?.handleResult(OoiAction.REQUEST_CONVERT_TRACK_TO_ROUTE)
        }

        // The view becomes visible only if the action is available
        this.visibility = if (OoiAction.CONVERT_TRACK_TO_ROUTE.isActionAvailable(context, track)) View.VISIBLE else View.GONE
    }

    /**
     * Inflates the module layout into this view, keeps its button and starts hidden; init calls
     * this before any load.
     */
    private fun inflateLayout(context: Context) {
        inflate(context, R.layout.ooi_detailed_module_convert_track_to_route, this)
        button = findViewById(R.id.ooi_detailed_create_route_btn)
        visibility = View.GONE
    }

    /**
     * Every handler below is empty, so loading any of these types changes nothing in this view.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(avalancheReport: AvalancheReport?) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(offer: Offer) {}

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(tour: Tour) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}
}
