/*
 * Shows action buttons for a detailed object in a vertical, centered column, and hides the column
 * when there are none. load clears the old buttons and passes this view to detailed.apply, which
 * calls the matching handle overload for the object's type. Only the Challenge overload adds a
 * button, through createButton; all the other overloads do nothing. The click listener reads
 * listener only when the button is clicked, so setActionHandler may be called before or after
 * load.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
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
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.views.ActionHandlerAware
import com.zendelix.showcase.framework.views.StandardButton

/**
 * Adds StandardButtons for actions on a detailed OOI at runtime; stays hidden while there are none.
 */
class AdditionalStandardButtonsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailedAction, ActionHandlerAware {
    /**
     * Receives the chosen action when a button is clicked; while it is null, clicks do nothing.
     */
    private var listener: DetailedCallback? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        // At runtime the view starts GONE until a load adds a button; in the layout editor it
        // stays visible so the preview shows it.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun load(oax: OAX?, requests: GlideRequests?, formatterFactory: FormatterFactory?, detailed: OoiDetailed?) {
        // Clearing first keeps repeated loads from stacking buttons from earlier objects.
        removeAllViews()
        // With a null object the visitor call is skipped, no child is added, and the next step
        // sets the view to GONE.
        detailed?.apply(this)
        // Made visible when this load added a button and set back to GONE when it added none.
        visibility = if (childCount > 0) View.VISIBLE else View.GONE
    }

    override fun setActionHandler(callback: DetailedCallback?) {
        listener = callback
    }

    /**
     * Builds one themed, full-width button and appends it below the existing ones; the caller sets
     * the text and the click listener on the returned button.
     */
    private fun createButton(link: Boolean): StandardButton {
        // link buttons are borderless, all others colored
        val textTheme = if (link) R.style.AppTheme_Base_LinkTextButton else R.style.AppTheme_Base_GroupBButton
        val style = if (link) R.style.Widget_AppCompat_Button_Borderless else R.style.Widget_AppCompat_Button_Colored
        // The theme wrapper supplies the text theme, and the style id is passed as the third
        // constructor argument.
        val button = StandardButton(ContextThemeWrapper(context, textTheme), null, style)
        button.gravity = Gravity.CENTER
        button.textAlignment = View.TEXT_ALIGNMENT_CENTER
        // Using childCount as the index appends at the end, so buttons appear in the order they
        // were created.
        addView(button, childCount, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return button
    }

    /**
     * Adds a leave button only when the participant list is non-null, the formatter says the
     * challenge is not done, and the challenges__enabled flag is true; if any check fails, load
     * hides the view.
     */
    override fun handle(challenge: Challenge) {
        val challengeParticipants = challenge.challengeParticipant
        if (challengeParticipants != null) {
            val challengeFormatter = ChallengeFormatter(context)
            if (!challengeFormatter.isDone(challenge) && resources.getBoolean(R.bool.challenges__enabled)) {
                val button = createButton(true)
                button.text = button.resources.getString(R.string.challenges_leavechallenge)
                button.setOnClickListener {
                    listener?.apply {
                        // Availability is checked again at click time, so a challenge that can no
                        // longer be left sends no action.
                        if (OoiAction.REQUEST_CHALLENGE_LEAVE.isActionAvailable(button.context, challenge)) {
                            handleResult(OoiAction.REQUEST_CHALLENGE_LEAVE)
                        }
                    }
                }
            }
        }
    }

    /**
     * These types add no button, so load leaves childCount at zero and the view stays GONE.
     */
    override fun handle(accessibilityReport: AccessibilityReport) = Unit
    override fun handle(avalancheReport: AvalancheReport) = Unit
    override fun handle(basket: Basket) = Unit
    override fun handle(comment: Comment) = Unit
    override fun handle(condition: Condition) = Unit
    override fun handle(customPage: CustomPage) = Unit
    override fun handle(document: Document) = Unit
    override fun handle(event: Event) = Unit
    override fun handle(facility: Facility) = Unit
    override fun handle(gastronomy: Gastronomy) = Unit
    override fun handle(guide: Guide) = Unit
    override fun handle(hut: Hut) = Unit
    override fun handle(image: Image) = Unit
    override fun handle(knowledgePage: KnowledgePage) = Unit
    override fun handle(landingPage: LandingPage) = Unit
    override fun handle(literature: Literature) = Unit
    override fun handle(loding: Lodging) = Unit
    override fun handle(offer: Offer) = Unit
    override fun handle(organization: Organization) = Unit
    override fun handle(poi: Poi) = Unit
    override fun handle(region: Region) = Unit
    override fun handle(skiResort: SkiResort) = Unit
    override fun handle(socialGroup: SocialGroup) = Unit
    override fun handle(story: Story) = Unit
    override fun handle(task: Task) = Unit
    override fun handle(tour: Tour) = Unit
    override fun handle(track: Track) = Unit
    override fun handle(user: User) = Unit
    override fun handle(webcam: Webcam) = Unit
}
