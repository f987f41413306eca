/*
 * Builds a horizontal row of coloured text labels (workflow state, premium, top, plan, stage,
 * track) for a detail object. load clears any earlier labels, then hands this view to
 * detailed.apply so that the handle overload for the object's type adds zero or more labels
 * through addLabel. The row becomes visible only if at least one label was added. Labels appear in
 * the order addLabel is called, so a workflow label always comes before a tour's or track's own
 * labels. Some types add only a workflow label, Story and Literature add one content label each,
 * and several types add nothing.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta.WorkflowState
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
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.units.PlaceholderBuilder
import java.util.Locale

/**
 * A view showing a series of labels for an [OoiDetailed] object.
 */
class OoiDetailedUpperLabelView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailedAction, ActionHandlerAware {

    /**
     * Hidden until load finds at least one label.
     */
    init {
        visibility = View.GONE
    }

    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // Clearing first keeps repeated load calls from stacking labels from earlier objects.
        removeAllViews()
        detailed.apply(this)

        // For example, a published Poi adds no label, so childCount stays 0 and the row remains
        // hidden. This only ever switches to VISIBLE and never back to GONE.
        if (childCount > 0) {
            visibility = View.VISIBLE
        }
    }

    /**
     * Labels without a border rely on the default borderColor of -1, which is passed to
     * TextViewUtils unchanged.
     */
    private fun addLabel(text: String, @ColorInt textColor: Int, @ColorInt bgColor: Int, @ColorInt borderColor: Int = -1) {
        val tv = TextView(context)
        tv.gravity = Gravity.CENTER_VERTICAL

        // isForceDarkAllowed exists from API 29 (Q). Turning it off keeps the system's forced dark
        // mode from recolouring the label's text and background colours.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tv.isForceDarkAllowed = false
        }

        // The padding is relative, so the gap sits on the left in left-to-right layouts and on the
        // right in right-to-left ones.
        tv.setPaddingRelative(resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, 0, 0)

        // Text, colours, padding and background are applied by TextViewUtils, and the finished
        // label is then appended to the end of the row.
        TextViewUtils.setLabelWithPadding(context, tv, text, textColor, bgColor, borderColor)
        addView(tv)
    }

    /**
     * Adds a label for a deleted or not published workflow state.
     */
    private fun addWorkflowLabel(state: WorkflowState?) {
        // The deleted label needs both the DELETED state and the dms__enabled flag. If the flag is
        // false, a DELETED state falls through to the next branch and, because it is not
        // PUBLISHED, gets the not-published label instead.
        if (WorkflowState.DELETED == state && context.resources.getBoolean(R.bool.dms__enabled)) {
            val label = context.resources.getString(R.string.deleted)
            addLabel(
                label, ContextCompat.getColor(context, R.color.oa_gray_f3),
                ContextCompat.getColor(context, R.color.oa_gray_27),
                ContextCompat.getColor(context, R.color.oa_red_delete)
            )

        } else if (WorkflowState.PUBLISHED != state) {
            // This branch also catches a null state, so an object without meta or without a
            // workflow value is labelled not published.
            val label = context.resources.getString(R.string.not_published)
            addLabel(
                label, ContextCompat.getColor(context, R.color.oa_gray_f3),
                ContextCompat.getColor(context, R.color.oa_gray_27),
                ContextCompat.getColor(context, R.color.oa_orange)
            )
        }
    }

    /**
     * Labels are not clickable, so no handler is kept.
     */
    override fun setActionHandler(listener: DetailedCallback) {}

    /**
     * This type and the other empty overloads below add no labels, so the row stays hidden for
     * them.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(avalancheReport: AvalancheReport) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(organization: Organization) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(task: Task) {}

    override fun handle(user: User) {}

    /**
     * A tour first gets its workflow label, then at most one label from the chain below: premium
     * wins over top, and top wins over plan. Stage labels are only considered in the top branch.
     */
    override fun handle(tour: Tour) {
        val workflowState = tour.meta?.workflow
        addWorkflowLabel(workflowState)

        if (tour.hasLabel(Label.PREMIUM)) {

            val label = context.resources.getString(R.string.premium)
            addLabel(
                label, ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_black)
            )

        } else if (tour.hasLabel(Label.TOP)) {
            // Locale.ENGLISH keeps the upper-casing independent of the device locale; for example,
            // Turkish rules would turn "i" into a dotted capital.
            val label = context.resources.getString(R.string.label_top).uppercase(Locale.ENGLISH)
            addLabel(
                label, ContextCompat.getColor(context, R.color.oa_black),
                ContextCompat.getColor(context, R.color.oa_white)
            )

            // Appended after the top label, so a top stages tour shows top and then the
            // stages-tour label.
            if (tour.isStagesTour) {
                val stagesTourLabel = context.resources.getString(R.string.stagesTour)
                addLabel(
                    stagesTourLabel, ContextCompat.getColor(context, R.color.oa_gray_divider),
                    ContextCompat.getColor(context, R.color.oa_black)
                )
            }

            // A null or empty list adds nothing; otherwise only the first entry is read.
            if (tour.stageTourInfo != null && !tour.stageTourInfo.isEmpty()) {
                val stage = tour.stageTourInfo[0].stage

                // A positive stage number is filled into the stageApps text; for example, stage 3
                // gives that text with "3" in its placeholder. A stage of 0 or less falls back to
                // the plain stage label.
                if (stage > 0) {
                    addLabel(
                        PlaceholderBuilder
                            .ofResource(context, R.string.stageApps)
                            .putValue(stage.toString())
                            .text, ContextCompat.getColor(context, R.color.oa_gray_divider),
                        ContextCompat.getColor(context, R.color.oa_black)
                    )

                } else {
                    val stageLabel = context.resources.getString(R.string.stage)
                    addLabel(
                        stageLabel, ContextCompat.getColor(context, R.color.oa_gray_divider),
                        ContextCompat.getColor(context, R.color.oa_black)
                    )
                }
            }

        } else if (tour.hasLabel(Label.PLAN)) {
            // Reached only when the tour has neither the premium nor the top label.
            val label = context.resources.getString(R.string.tour_plan).uppercase(Locale.ENGLISH)
            addLabel(
                label, ContextCompat.getColor(context, R.color.oa_gray_57),
                ContextCompat.getColor(context, R.color.oa_white)
            )
        }
    }

    /**
     * A track always gets the track label, after any workflow label.
     */
    override fun handle(track: Track) {
        val workflowState = track.meta?.workflow
        addWorkflowLabel(workflowState)

        val label = context.resources.getString(R.string.track).uppercase(Locale.ENGLISH)
        addLabel(
            label, ContextCompat.getColor(context, R.color.oa_gray_57),
            ContextCompat.getColor(context, R.color.oa_white)
        )
    }

    /**
     * This type and those below up to Offer show only the workflow label.
     */
    override fun handle(poi: Poi) {
        val workflowState = poi.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    override fun handle(gastronomy: Gastronomy) {
        val workflowState = gastronomy.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    override fun handle(webcam: Webcam) {
        val workflowState = webcam.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    override fun handle(region: Region) {
        val workflowState = region.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    override fun handle(comment: Comment) {
        val workflowState = comment.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    override fun handle(condition: Condition) {
        val workflowState = condition.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    override fun handle(event: Event) {
        val workflowState = event.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    override fun handle(lodging: Lodging) {
        val workflowState = lodging.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    override fun handle(offer: Offer) {
        val workflowState = offer.meta?.workflow
        addWorkflowLabel(workflowState)
    }

    /**
     * A story gets no workflow label, only the top label when it carries one.
     */
    override fun handle(story: Story) {
        if (story.hasLabel(Label.TOP)) {
            val label = context.resources.getString(R.string.label_top).uppercase(Locale.ENGLISH)
            addLabel(
                label, ContextCompat.getColor(context, R.color.oa_black),
                ContextCompat.getColor(context, R.color.oa_white)
            )
        }
    }

    /**
     * Literature gets no workflow label, only the premium label when it carries one.
     */
    override fun handle(literature: Literature) {
        if (literature.hasLabel(Label.PREMIUM)) {
            val label = context.resources.getString(R.string.premium)
            addLabel(
                label, ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_black)
            )
        }
    }

    /**
     * Like Poi, a facility shows only its workflow label.
     */
    override fun handle(facility: Facility) {
        val workflowState = facility.meta?.workflow

        addWorkflowLabel(workflowState)
    }
}
