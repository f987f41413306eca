/*
 * Builds the extra-actions section of a detailed OOI screen. load clears the layout and passes
 * this view to the object's apply method as its OoiDetailedAction. The handle overrides below then
 * add a divider, optional contact rows and a fixed sequence of labeled action buttons for each
 * supported type. Every button goes through addActionButton, which drops actions OoiAction reports
 * unavailable and sends clicks to the DetailedCallback stored by setActionHandler. Once the
 * handlers have run, load shows the section only if some child is a SelectionButton, so an object
 * that yields no buttons leaves it hidden.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringRes
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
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
import com.zendelix.showcase.content.InfoSectionLayout
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.framework.extensions.formatAddress
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.getContact
import com.zendelix.showcase.framework.extensions.isPlaceType

class OoiAdditionalButtonsView : InfoSectionLayout, OoiDetailedAction, ActionHandlerAware {

    /**
     * Read when a button is clicked, not when it is built, so a handler set after load still
     * receives clicks. While it is null, taps do nothing.
     */
    private var listener: DetailedCallback? = null

    /**
     * Only the two-argument constructor is declared, which is the one Android uses when inflating
     * a view from an XML layout.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Replaces any earlier handler. Buttons that already exist use the new one, because each click
     * looks the field up again.
     */
    override fun setActionHandler(listener: DetailedCallback) {
        this.listener = listener
    }

    // region lifecycle
    override fun load(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        // Clearing first keeps repeated load calls from stacking a second divider and duplicate
        // buttons on top of those built for an earlier object.
        removeAllViews()
        // apply receives this view as its OoiDetailedAction. The handle overrides are the only
        // place in this class that adds rows, so the layout's contents come from that dispatch.
        detailed.apply(this)

        visibility =
            when {
                // Visibility depends only on whether some child is a SelectionButton. A handler
                // that adds nothing, such as the empty ones, leaves the view GONE.
                this.getChildViews().any { it is SelectionButton } -> VISIBLE
                else -> GONE
            }
    }
    // endregion

    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    /**
     * The empty handlers add no divider and no buttons, so load hides the section for these types.
     */
    override fun handle(avalancheReport: AvalancheReport) {
    }

    override fun handle(basket: Basket) {
    }

    /**
     * Details is always tried. Rules, prizes and terms each also need their text to be non-null,
     * and all of them open OPEN_DETAILS. For example, with rules and terms set, prizes null and
     * comments disallowed, the candidates are Details, Rules and Terms.
     */
    override fun handle(challenge: Challenge) {
        // Passing childCount places the divider after whatever is already in the layout. When this
        // runs from load, that is index 0, because the layout was just cleared.
        addDivider(childCount)

        // Details
        addActionButton(R.string.details, OoiAction.OPEN_DETAILS, challenge)

        // Rules
        if (challenge.texts?.rules != null)
            addActionButton(R.string.rules, OoiAction.OPEN_DETAILS, challenge)

        // Prizes
        if (challenge.texts?.prizes != null)
            addActionButton(R.string.challenges_prizes, OoiAction.OPEN_DETAILS, challenge)

        // Comments
        if (challenge.allowUserComments())
            // The questions button depends on allowUserComments, not on any text field, and opens
            // OPEN_QUESTIONS instead of the details action.
            addActionButton(R.string.contribution_questions, OoiAction.OPEN_QUESTIONS, challenge)

        // Terms
        if (challenge.texts?.terms != null)
            addActionButton(R.string.challenge_challengeTerms, OoiAction.OPEN_DETAILS, challenge)
    }

    override fun handle(comment: Comment) {
    }

    /**
     * None of these buttons has its own condition beyond isActionAvailable. Related content comes
     * last, added through the shared helper.
     */
    override fun handle(condition: Condition) {
        addDivider(childCount)

        // Current Risks
        addActionButton(R.string.currentRisks, OoiAction.OPEN_CURRENT_RISKS, condition)

        // Weather
        addActionButton(R.string.current_weather, OoiAction.OPEN_CURRENT_WEATHER, condition)

        // More OOIs
        addRelatedContentButton(condition)
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(document: Document) {
    }

    /**
     * The all-dates button is offered together with details and getting there, and related content
     * again closes the list.
     */
    override fun handle(event: Event) {
        addDivider(childCount)

        // Details
        addActionButton(R.string.details, OoiAction.OPEN_DETAILS, event)

        // Getting There
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, event)

        // All dates
        addActionButton(R.string.allDates, OoiAction.OPEN_ALL_DATES, event)

        // More OOIs
        addRelatedContentButton(event)
    }

    /**
     * Contact rows are added before the buttons, so they sit directly under the divider.
     * Facilities get document, task and signpost actions and no getting-there button.
     */
    override fun handle(facility: Facility) {
        addDivider(childCount)

        // Contacts
        addContactButtons(facility)

        // Description
        addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, facility)

        // Details
        addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, facility)

        // Documents
        addActionButton(R.string.document, OoiAction.OPEN_FACILITY_DOCUMENTS, facility)

        // Tasks
        addActionButton(R.string.tasks_and_inspections, OoiAction.OPEN_TASKS, facility)

        // Signpost
        addActionButton(R.string.signpost, OoiAction.OPEN_SIGNPOST_DETAILS, facility)

        // Nearby
        addActionButton(R.string.nearby, OoiAction.OPEN_POI_RECOMMENDATIONS, facility)
    }

    override fun handle(guide: Guide) {
    }

    /**
     * This builds the same sequence as the Poi handler: contacts, description, details, getting
     * there, tour recommendations, accessibility and nearby. Call order is the on-screen order.
     */
    override fun handle(gastronomy: Gastronomy) {
        addDivider(childCount)

        // Contacts
        addContactButtons(gastronomy)

        // Description
        addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, gastronomy)

        // Details
        addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, gastronomy)

        // Getting There
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, gastronomy)

        // Tours
        addActionButton(R.string.poi_tourRecommendations, OoiAction.OPEN_TOUR_RECOMMENDATIONS, gastronomy)

        // Accessibility
        addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, gastronomy)

        // Nearby
        addActionButton(R.string.nearby, OoiAction.OPEN_POI_RECOMMENDATIONS, gastronomy)
    }

    /**
     * Like the place handlers, but the tours button uses the nearbyTours label, and transit and
     * access-tour actions are inserted before accessibility.
     */
    override fun handle(hut: Hut) {
        addDivider(childCount)

        // Contacts
        addContactButtons(hut)

        // Description
        addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, hut)

        // Details
        addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, hut)

        // Getting here
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, hut)

        // Tours
        addActionButton(R.string.nearbyTours, OoiAction.OPEN_TOUR_RECOMMENDATIONS, hut)

        // Transits
        addActionButton(R.string.transitionsToFurtherHuts, OoiAction.OPEN_TRANSIT_TOURS, hut)

        // Access Tours
        addActionButton(R.string.access_tours_section_title, OoiAction.OPEN_ACCESS_TOURS, hut)

        // Accessibility
        addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, hut)

        // Nearby
        addActionButton(R.string.nearby, OoiAction.OPEN_POI_RECOMMENDATIONS, hut)
    }

    /**
     * The coordinates label comes from a different R class, yet the button opens
     * OPEN_GETTING_THERE_MODULE, the action other handlers label gettingThere.
     */
    override fun handle(image: Image) {
        addDivider(childCount)

        // Contact
        addActionButton(R.string.contact, OoiAction.OPEN_CONTACT, image)

        // Details
        addActionButton(R.string.details, OoiAction.OPEN_DETAILS, image)

        // Coordinates
        addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, image)
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    /**
     * Literature gets only the divider and the related-content button.
     */
    override fun handle(literature: Literature) {
        addDivider(childCount)

        // More OOIs
        addRelatedContentButton(literature)
    }

    override fun handle(lodging: Lodging) {
        addDivider(childCount)

        // Contacts
        addContactButtons(lodging)

        // Description
        addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, lodging)

        // Details
        addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, lodging)

        // Getting There
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, lodging)

        // Accessibility
        addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, lodging)

        // Nearby
        addActionButton(R.string.nearby, OoiAction.OPEN_POI_RECOMMENDATIONS, lodging)
    }

    override fun handle(offer: Offer) {
        addDivider(childCount)

        // Details
        addActionButton(R.string.details, OoiAction.OPEN_DETAILS, offer)

        // Getting There
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, offer)

        // More OOIs
        addRelatedContentButton(offer)
    }

    /**
     * Each button needs a positive count in organization.stats as well as passing
     * isActionAvailable. If every count is zero, only the divider is added and load hides the
     * section.
     */
    override fun handle(organization: Organization) {
        addDivider(childCount)

        // stats is dereferenced without a null check, so this handler relies on Organization
        // always supplying it.
        val stats = organization.stats

        // Tours
        if (stats.publishedToursCount > 0)
            addActionButton(R.string.tours, OoiAction.OPEN_ORGANIZATION_TOURS, organization)

        // Lists
        if (stats.publishedListsCount > 0)
            addActionButton(R.string.lists, OoiAction.OPEN_ORGANIZATION_LISTS, organization)

        // Authors
        if (stats.activeAuthorsCount > 0)
            addActionButton(R.string.authors, OoiAction.OPEN_AUTHORS, organization)

        // Conditions
        if (stats.publishedConditionsCount > 0)
            addActionButton(R.string.currentConditions, OoiAction.OPEN_ORGANIZATION_CONDITIONS, organization)

        // Lodgings
        if (stats.publishedLodgingsCount > 0)
            addActionButton(R.string.lodgings, OoiAction.OPEN_LODGINGS, organization)

        // Huts
        if (stats.publishedHutsCount > 0)
            addActionButton(R.string.huts, OoiAction.OPEN_HUTS, organization)

        // Pois
        if (stats.publishedPoisCount > 0)
            addActionButton(R.string.sights, OoiAction.OPEN_POIS, organization)
    }

    /**
     * Same candidate list as the gastronomy handler. The contact section is filled from getContact
     * before any button is tried.
     */
    override fun handle(poi: Poi) {
        addDivider(childCount)

        // Contacts
        addContactButtons(poi)

        // Description
        addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, poi)

        // Details
        addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, poi)

        // Getting There
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, poi)

        // Tours
        addActionButton(R.string.poi_tourRecommendations, OoiAction.OPEN_TOUR_RECOMMENDATIONS, poi)

        // Accessibility
        addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, poi)

        // Nearby
        addActionButton(R.string.nearby, OoiAction.OPEN_POI_RECOMMENDATIONS, poi)
    }

    /**
     * A region offers only a literature button.
     */
    override fun handle(region: Region) {
        addDivider(childCount)

        // Literature
        addActionButton(R.string.literature, OoiAction.OPEN_LITERATURE, region)
    }

    /**
     * Contact here is a single OPEN_CONTACT button, not the inline rows that addContactButtons
     * builds for place types. The details action uses the theSkiresort label.
     */
    override fun handle(skiResort: SkiResort) {
        addDivider(childCount)

        // Current Infos
        addActionButton(R.string.currentInfos, OoiAction.OPEN_SKI_RESORT_CURRENT_INFORMATION, skiResort)

        // Details
        addActionButton(R.string.theSkiresort, OoiAction.OPEN_DETAILS, skiResort)

        // Skipasses
        addActionButton(R.string.skipasses, OoiAction.OPEN_SKIPASSES, skiResort)

        // Rest Stops
        addActionButton(R.string.skiresort_reststops, OoiAction.OPEN_SKI_RESORT_REST_STOPS, skiResort)

        // Ski Lodgings
        addActionButton(R.string.lodgings, OoiAction.OPEN_SKI_LODGINGS, skiResort)

        // Accessibility
        addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, skiResort)

        // Getting There
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, skiResort)

        // Contact
        addActionButton(R.string.contact, OoiAction.OPEN_CONTACT, skiResort)

        // More OOIs
        addRelatedContentButton(skiResort)
    }

    override fun handle(socialGroup: SocialGroup) {
    }

    /**
     * A story gets only the divider and the related-content button.
     */
    override fun handle(story: Story) {
        addDivider(childCount)

        // More OOIs
        addRelatedContentButton(story)
    }

    /**
     * A track offers only a current-information button.
     */
    override fun handle(track: Track) {
        addDivider(childCount)

        // Current Information
        addActionButton(R.string.currentInfos, OoiAction.OPEN_CURRENT_INFORMATION, track)
    }

    override fun handle(task: Task) {
    }

    override fun handle(tour: Tour) {
        // A tour labelled PLAN gets no divider and no buttons. Setting GONE here matches what load
        // computes afterwards, since the cleared layout then holds no SelectionButton.
        if (tour.hasLabel(Label.PLAN)) {
            visibility = GONE
            return
        }

        // The buttons follow in call order. Stages and Part of share the stages label and differ
        // only by action, and isActionAvailable keeps or drops each of them on its own.
        addDivider(childCount)

        // Elevation Profile
        addActionButton(R.string.elevation_profile_and_way_types, OoiAction.EXTENDED_ELEVATION_PROFILE, tour)

        // Details
        addActionButton(R.string.details, OoiAction.OPEN_DETAILS, tour)

        // Roadbook
        addActionButton(R.string.directions, OoiAction.OPEN_ROADBOOK, tour)

        // Getting There
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, tour)

        // Rest Stops
        addActionButton(R.string.restStop, OoiAction.OPEN_REST_STOPS, tour)

        // Literature
        addActionButton(R.string.literature, OoiAction.OPEN_LITERATURE, tour)

        // Current Information
        addActionButton(R.string.currentInfos, OoiAction.OPEN_CURRENT_INFORMATION, tour)

        // Stages
        addActionButton(R.string.stages, OoiAction.OPEN_STAGES, tour)

        // Part of
        addActionButton(R.string.stages, OoiAction.OPEN_PART_OF_STAGES, tour)

        // Statistics
        addActionButton(R.string.statistics, OoiAction.OPEN_STATISTICS, tour)

        // Accessibility
        addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, tour)
    }

    override fun handle(user: User) {
    }

    /**
     * Same trio as the image handler, except the location button uses the gettingThere label.
     */
    override fun handle(webcam: Webcam) {
        addDivider(childCount)

        // Contact
        addActionButton(R.string.contact, OoiAction.OPEN_CONTACT, webcam)

        // Details
        addActionButton(R.string.details, OoiAction.OPEN_DETAILS, webcam)

        // Getting There
        addActionButton(R.string.gettingThere, OoiAction.OPEN_GETTING_THERE_MODULE, webcam)
    }

    // region additional buttons
    private fun addContactButtons(ooi: OoiDetailed) {
        // A missing contact adds nothing at all, not even the section header.
        val contact = getContact(ooi) ?: return

        // The section is created before any field is checked, so a contact whose fields are all
        // null or blank still produces a titled section with no rows.
        val detailsSection = addStyledItem(
            resources.getString(R.string.contact),
            -1,
            0,
        )

        val address = contact.address
        val phone = contact.phone
        val cellphone = contact.cellPhone
        val fax = contact.fax
        val email = contact.email
        val website = contact.homepage

        // The address row has no label. It is skipped when the address is null, when formatAddress
        // returns null, or when the formatted text is blank.
        address?.formatAddress()?.let { formattedAddress ->
            if (formattedAddress.isNotBlank()) {
                detailsSection.addLabeledRow(
                    labelResId = null,
                    text = formattedAddress,
                )
            }
        }
        // Each remaining field adds a labeled row only when it is non-null and not blank, always
        // in this order: phone, cell phone, fax, email, website.
        if (!phone.isNullOrBlank()) {
            detailsSection.addLabeledRow(
                labelResId = R.string.poi_telefone_nr,
                text = phone,
            )
        }
        if (!cellphone.isNullOrBlank()) {
            detailsSection.addLabeledRow(
                labelResId = R.string.cell_phone,
                text = cellphone,
            )
        }
        if (!fax.isNullOrBlank()) {
            detailsSection.addLabeledRow(
                labelResId = R.string.fax_nr,
                text = fax,
            )
        }
        if (!email.isNullOrBlank()) {
            detailsSection.addLabeledRow(
                labelResId = R.string.email,
                text = email,
            )
        }
        if (!website.isNullOrBlank()) {
            detailsSection.addLabeledRow(
                labelResId = R.string.poi_webAddress,
                text = website,
            )
        }

        // Expand details on place
        if (ooi.isPlaceType && ooi.meta.displayOptions.contains(Meta.DisplayOption.SHOW_CONDENSED).not()) {
            // Place-type objects get their contact section expanded unless meta display options
            // contain SHOW_CONDENSED. Other types keep whatever initial state addStyledItem gives
            // the section.
            detailsSection.expandIfCollapsed()
        }
    }

    /**
     * Shared by several handlers so that related content always uses the same label and the
     * OPEN_OOIS action.
     */
    private fun addRelatedContentButton(ooi: OoiDetailed) {
        // More OOIs
        addActionButton(R.string.related_content, OoiAction.OPEN_OOIS, ooi)
    }

    private fun addActionButton(
        @StringRes textResId: Int,
        action: OoiAction,
        ooi: OoiDetailed,
    ) {
        // Resolves the string with this view's context, then delegates, so both overloads go
        // through the same availability check.
        addActionButton(context.getString(textResId), action, ooi)
    }

    private fun addActionButton(
        text: String,
        action: OoiAction,
        ooi: OoiDetailed,
    ) {
        // OoiAction decides availability for each action and object. An unavailable action
        // produces no button, so the handlers list candidates rather than guaranteed buttons.
        if (!action.isActionAvailable(context, ooi)) return

        val button = addButton(text)
        button.setOnClickListener {
            // Only the action is passed to handleResult. The ooi used for the availability check
            // is not forwarded by this listener.
            listener?.handleResult(action)
        }
    }
    // endregion
}
