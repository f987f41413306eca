/*
 * Shows the protected-area details of a Region in a detail screen module: its area size, a
 * restrictions label, the restriction texts and the rule titles. initViews inflates the layout,
 * binds the four text views and hides the whole module. load hands this view to the detailed
 * object, which can then call the matching handle overload. Only handle(region) fills in the
 * views, and it makes the module visible only when the region has protected-area info.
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
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.units.PlaceholderBuilder

/**
 * Every handle overload except the Region one returns Unit without touching any view. For those
 * types the module keeps whatever visibility it already had, which is GONE right after
 * construction.
 */
class OoiRestrictionsView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs), OoiDetailedAction, ActionHandlerAware {

    /**
     * These are bound once in initViews, which runs from init. Reading them earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var textArea: TextView
    private lateinit var labelRestrictions: TextView
    private lateinit var textRestrictions: TextView
    private lateinit var textRules: TextView

    init {
        initViews(context)
    }

    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // Passes this view to detailed.apply so the object can call back the handle overload for
        // its own type. The oa, glideRequests and formatter arguments are not used here.
        detailed.apply(this)
    }

    private fun initViews(context: Context) {
        // Inflating with this as the parent puts the layout's children inside this
        // ConstraintLayout, so the findViewById calls below find them.
        View.inflate(context, R.layout.ooi_detailed_module_restrictions, this)

        textArea = findViewById(R.id.text_area)
        labelRestrictions = findViewById(R.id.label_restrictions)
        textRestrictions = findViewById(R.id.text_restrictions)
        textRules = findViewById(R.id.text_rules)

        // The module starts hidden and only handle(region) with non-null protectedAreaInfo
        // switches it on.
        visibility = View.GONE
    }

    override fun handle(region: Region) {
        // With no protected-area info, the method returns before any view changes, so a module
        // that is still hidden stays hidden.
        val protectedAreaInfo = region.protectedAreaInfo ?: return

        visibility = View.VISIBLE

        val area = protectedAreaInfo.area
        if (area != null) {
            textArea.visibility = View.VISIBLE

            // The formatted area is put into the area_with_placeholder string, and the result is
            // parsed as HTML before it is shown.
            val placeholder = PlaceholderBuilder.ofResource(context, R.string.area_with_placeholder)
            val areaFormatter = FormatterFactory.FACTORY.create(context).createAreaFormatter()
            textArea.text = placeholder.putValue(areaFormatter
                                                         .setArea(area)
                                                         .formatDefault()).fromHtml()
        } else {
            textArea.visibility = View.GONE
        }

        // With both lists null or empty, only the area line can remain. The label and both text
        // views are hidden, but the module itself stays visible.
        if (protectedAreaInfo.restrictions.isNullOrEmpty() &&
            protectedAreaInfo.rules.isNullOrEmpty()) {

            labelRestrictions.visibility = View.GONE
            textRestrictions.visibility = View.GONE
            textRules.visibility = View.GONE
            return
        }

        // If only one list has entries, both text views are still shown. The other one gets an
        // empty string, because orEmpty() turns null into an empty list and joinToString of an
        // empty list is "".
        labelRestrictions.visibility = View.VISIBLE
        textRestrictions.visibility = View.VISIBLE
        textRules.visibility = View.VISIBLE

        // joinToString uses its default ", " separator, so restrictions with texts "a" and "b"
        // become "a, b" before HTML parsing.
        TextViewUtils.setHtmlText(textRestrictions, protectedAreaInfo.restrictions.orEmpty().joinToString(transform = { it.text }))
        // Rule titles are joined with "<br>" so that each one lands on its own line once parsed as
        // HTML. For example, titles "A" and "B" become "A<br>B".
        TextViewUtils.setHtmlText(textRules, protectedAreaInfo.rules.orEmpty().joinToString(separator = "<br>", transform = { it.title }))
    }

    // ActionHandlerAware

    override fun setActionHandler(listener: DetailedCallback) = Unit

    // Unsupported types for this view.

    override fun handle(accessibilityReport: AccessibilityReport) = Unit

    /**
     * Unlike the other overloads, this one takes a nullable report. It ignores its argument either
     * way.
     */
    override fun handle(avalancheReport: AvalancheReport?) = Unit

    override fun handle(basket: Basket) = Unit

    override fun handle(challenge: Challenge) = Unit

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

    override fun handle(lodging: Lodging) = Unit

    override fun handle(offer: Offer) = Unit

    override fun handle(organization: Organization) = Unit

    override fun handle(poi: Poi) = Unit

    override fun handle(skiResort: SkiResort) = Unit

    override fun handle(socialGroup: SocialGroup) = Unit

    override fun handle(story: Story) = Unit

    override fun handle(task: Task) = Unit

    override fun handle(tour: Tour) = Unit

    override fun handle(track: Track) = Unit

    override fun handle(user: User) = Unit

    override fun handle(webcam: Webcam) = Unit

}
