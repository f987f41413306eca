/*
 * Renders an accessibility report as a stack of views built in code inside one inflated container.
 * load clears that container and passes this view to the object's apply, and the handle overloads
 * receive the object. Only handle(AccessibilityReport) adds views and makes the view visible;
 * every other overload leaves the container empty. A report is laid out as certificate rows, then
 * up to four collapsible impairment sections built by addImpairmentSection, then an optional block
 * with the source and validity period. Click listeners on certificate icons, section headers and
 * report links call the companion helpers, which open URLs or toggle a section's details.
 */
package com.zendelix.showcase.content.verbose.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Typeface
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.dpToPixelSize
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Impairment
import com.zendelix.sdk.objects.ooi.Tag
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
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.getAccessibilityIcons
import com.zendelix.units.PlaceholderBuilder

/**
 * Serves as the visitor handed to OoiDetailed.apply. All generated content lives in
 * contentContainer, so each load has to start by clearing it.
 */
internal class OoiAccessibilityView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailedAction, ActionHandlerAware {

    /**
     * Tells getAccessibilityIcons which icon set to return for a classification. Each constant is
     * paired with one report field in handle(AccessibilityReport).
     */
    enum class ImpairmentType {
        WALKINGDISABILITY,
        HEARINGIMPAIRMENT,
        VISUALIMPAIRMENT,
        COGNITIVDISABILITY,
    }

    /**
     * Set through setActionHandler and null until the host provides a handler.
     */
    private var listener: DetailedCallback? = null
    /**
     * Parent of every view this class builds. inflateLayout assigns it during init, so it is ready
     * before load or any handle call.
     */
    private lateinit var contentContainer: LinearLayout

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        // Inflates with this view as root, so the layout's children attach directly to this
        // ConstraintLayout.
        val layout = View.inflate(context, R.layout.ooi_detailed_module_accessibility_view, this)

        contentContainer = layout.findViewById(R.id.accessibility_content_container)

        // hide on default
        visibility = View.GONE
    }

    override fun setActionHandler(listener: DetailedCallback) {
        this.listener = listener
    }

    override fun load(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        // Removes the views built for the previous object first. Without this, calling load again
        // would stack a second copy of every section below the first.
        contentContainer.removeAllViews()
        // Hands this view to the object as the visitor. Only the handle(AccessibilityReport)
        // overload below adds any views.
        detailed.apply(this)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // This is the only place visibility changes after init. load does not reset it, so the
        // view keeps the state set by the last accessibility report shown.
        visibility = View.VISIBLE

        // Each certificate gets its own bold heading followed by a centered row of icon and title,
        // so two certificates show the heading twice.
        if (accessibilityReport.certified.certificates.isNotEmpty()) {
            for (certificate in accessibilityReport.certified.certificates) {
                // 22 dp, used as bottom padding under the heading and as the gap between the icon
                // and the title.
                val spacingDouble = context.dpToPixelSize(22f)
                val titleViewForCertificate = TextView(context).apply {
                    setText(R.string.accessibility)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, 0, 0, spacingDouble)
                }

                contentContainer.addView(
                    titleViewForCertificate,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )

                val containerLayout = LinearLayout(context).apply {
                    // LayoutTransition animates children that are added to or removed from this
                    // row.
                    layoutTransition = LayoutTransition()
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                }

                // icon
                val iconWidth = context.dpToPixelSize(32f)
                // The icon is 32 dp wide with wrapped height and loads from iconUrl. Tapping it
                // calls openTagLink, which opens the certificate's name as a URL.
                ImageView(context).also {
                    OAGlide.with(it).load(certificate.iconUrl).into(it)
                    it.setOnClickListener { view -> openTagLink(it, certificate, view) }
                }.also {
                    containerLayout.addView(it, iconWidth, LayoutParams.WRAP_CONTENT)
                }

                // title
                val titleViewForCertificateTitle = TextView(context).apply {
                    setText(certificate.title)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER_VERTICAL // center text vertically
                    // The left padding puts the same 22 dp gap between the icon and this title.
                    setPadding(spacingDouble, 0, 0, 0)
                }

                containerLayout.addView(
                    titleViewForCertificateTitle,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )

                contentContainer.addView(containerLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            }
        }

        // walking disability
        addImpairmentSection(
            impairment = accessibilityReport.walkingDisability,
            title = R.string.accessibilityReport_walkingDisability,
            type = ImpairmentType.WALKINGDISABILITY
        )

        // hearing impairment
        addImpairmentSection(
            impairment = accessibilityReport.hearingImpairment,
            title = R.string.accessibilityReport_hearingImpairment,
            type = ImpairmentType.HEARINGIMPAIRMENT
        )

        // visual impairment
        addImpairmentSection(
            impairment = accessibilityReport.visualImpairment,
            title = R.string.accessibilityReport_visualImpairment,
            type = ImpairmentType.VISUALIMPAIRMENT
        )

        // cognitive disability
        addImpairmentSection(
            impairment = accessibilityReport.cognitiveDisability,
            title = R.string.accessibilityReport_cognitiveDisability,
            type = ImpairmentType.COGNITIVDISABILITY
        )

        // tagged e.g. "prepaired by"
        if (accessibilityReport.certified != null
            && accessibilityReport.meta?.source?.name.isNullOrEmpty().not()
        ) {
            // This block runs only when a certification exists and the report's source has a
            // non-empty name. It adds the source line, the validity range and a closing divider,
            // spaced by 11 dp.
            val spacingSmall = context.dpToPixelSize(11f)
            // The source name fills the first placeholder of the localized prepared-by string.
            val prepairedByTextView = TextView(context).apply {
                // set text
                text = PlaceholderBuilder.ofResource(context, R.string.accessibilityReport_prepairedBy)
                    .putFirst(accessibilityReport.meta.source.name)
                    .text
                setPadding(0, spacingSmall, 0, 0)
            }
            contentContainer.addView(prepairedByTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            // certificate marked from to year
            val plainFormatter = FormatterFactory.FACTORY.create(context).createDateFormatter()

            // Both ends of the certification period are parsed with the app's date formatter and
            // rendered as numeric dates that include the year. from and to then fill the first and
            // second placeholders of the range string, so the resource decides their order in the
            // sentence.
            val to = plainFormatter.parseDate(accessibilityReport.certified.to)
                .formatDateTime(
                    DateUtils.FORMAT_NUMERIC_DATE or
                        DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_SHOW_YEAR
                )

            val from = plainFormatter.parseDate(accessibilityReport.certified.from)
                .formatDateTime(
                    DateUtils.FORMAT_NUMERIC_DATE or
                        DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_SHOW_YEAR
                )

            val certifiedFromToTextView = TextView(context).apply {
                // set text
                text = PlaceholderBuilder.ofResource(
                    context, R.string.accessibility_certification_fromToText
                ).putFirst(from).putSecond(to).text

                // 11 dp above and below separates this line from the prepared-by text and from the
                // divider that follows.
                setPadding(0, spacingSmall, 0, spacingSmall)
            }

            contentContainer.addView(certifiedFromToTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            // divider drawable
            val dividerView = View(context).apply {
                setBackgroundResource(R.color.oa_gray_divider)
            }
            // The closing divider is a full-width view 1 dp high, filled with the divider colour.
            val dividerHeight = context.dpToPixelSize(1f)

            contentContainer.addView(
                dividerView,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    dividerHeight
                )
            )
        }
    }

    /**
     * Appends one collapsible section to contentContainer in this order: an icon row, a header
     * with title and arrow, a header divider, then a details block that starts hidden. The details
     * hold a property list, a description, an optional full-report link and a bottom divider.
     */
    private fun addImpairmentSection(
        impairment: Impairment?,
        title: Int,
        type: ImpairmentType,
    ) {
        // A report with no data for this impairment adds no views at all, not even a title.
        if (impairment == null) {
            return
        }

        // make spacings
        val spacingSmall = context.dpToPixelSize(11f)
        val spacingBig = context.dpToPixelSize(22f)
        // Used as left padding on the icon row, moving it 14 dp to the left of the container's
        // content edge.
        val spacingNegative = -context.dpToPixelSize(14f)

        // The classification and the section type together choose the drawable list for the icon
        // row. An empty list still adds an empty row with 22 dp of bottom padding.
        val classification = impairment.classification

        // get icons for score
        val classificationIconResources = classification.getAccessibilityIcons(type)

        // icon view
        val iconsContainerView = LinearLayout(context).apply {
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
            setPadding(spacingNegative, 0, 0, spacingBig)
        }

        contentContainer.addView(
            iconsContainerView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )

        // Passing the index explicitly matches plain appending here, because icons are added in
        // list order.
        classificationIconResources.forEachIndexed { index, iconResource ->
            // scale images
            val imageView = ImageView(context).apply {
                // adjustViewBounds with a 32 dp maximum width and height scales each icon into a
                // 32 dp box and keeps its aspect ratio. FIT_CENTER keeps the whole image visible.
                adjustViewBounds = true
                maxWidth = context.dpToPixelSize(32f)
                maxHeight = context.dpToPixelSize(32f)
                setImageResource(iconResource)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }

            // each icon wraps its own scaled size
            iconsContainerView.addView(
                imageView, index, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            )
        }

        // impairment container
        val impairmentLayout = LinearLayout(context).apply {
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
            // weightSum 10 divides the header width by the child weights below. The title's 8.5
            // gives it 85 % and the arrow's 1.5 gives it 15 %. For example, in a 400 px row the
            // title gets 340 px and the arrow 60 px.
            weightSum = 10f
        }

        impairmentLayout.setPadding(0, 0, 0, spacingSmall)
        contentContainer.addView(impairmentLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // impairment section titles
        val impairmentSectionTitleTextView = TextView(context).apply {
            setText(title)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTypeface(null, Typeface.BOLD)
        }

        val collapseArrowImage = ImageView(context)
        // The arrow starts at rotation 0, pointing down. toggleImpairmentDetails turns it to -180
        // when the details open and back to 0 when they close.
        collapseArrowImage.setImageResource(R.drawable.ic_arrowhead_down_16dp)

        // Fixes the arrow cell's height at 32 dp; its width comes from the weight.
        val iconSize = context.dpToPixelSize(32f)

        // flexible container weights
        val flexibleWeightSectionName = LinearLayout.LayoutParams(
            0,
            LayoutParams.WRAP_CONTENT,
            8.5f
        )

        val flexibleWeightIcon = LinearLayout.LayoutParams(
            0,
            iconSize,
            1.5f
        )

        impairmentLayout.addView(impairmentSectionTitleTextView, flexibleWeightSectionName)

        impairmentLayout.addView(collapseArrowImage, flexibleWeightIcon)

        // divider for single sub feature score
        val divider = View(context).apply {
            setBackgroundResource(R.color.oa_gray_divider)
        }

        val dividerHeight = context.dpToPixelSize(1f)
        // This divider sits under the header while the section is collapsed. Opening the section
        // hides it, since the details end with their own bottom divider, so only one divider shows
        // at a time.
        contentContainer.addView(
            divider, ConstraintLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dividerHeight
            )
        )

        // property section
        val linearLayoutImpairmentView = LinearLayout(context).apply {
            // Details start hidden, and only the header's click listener changes that.
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        contentContainer.addView(
            linearLayoutImpairmentView,
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )

        // Adds one bold line with a leading checkmark for each property. With no properties, the
        // description becomes the first line of the details.
        impairment.properties.forEach {
            val propertyTitle = it.title
            val propertyTextView = TextView(context).apply {
                text = propertyTitle
                gravity = Gravity.CENTER_VERTICAL
                setTypeface(null, Typeface.BOLD)
                setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_checkmark, 0, 0, 0)
                compoundDrawablePadding = context.dpToPixelSize(12f)
                setPadding(0, 0, 0, spacingSmall)
            }

            linearLayoutImpairmentView.addView(
                propertyTextView,
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        }

        // impairment text
        val propertySectionDescriptionTextView = TextView(context).apply {
            // Sets the impairment's free text through the shared helper for text that contains
            // links, with 22 dp above and 11 dp below.
            TextViewUtils.setTextWithLinks(this, impairment.text)
            setPadding(0, spacingBig, 0, spacingSmall)
        }
        linearLayoutImpairmentView.addView(
            propertySectionDescriptionTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )

        // "full report" link
        if (impairment.reportUrl.isNullOrEmpty().not()) {
            // Shown only when reportUrl is non-empty. The label embeds this section's title
            // resource in the view-full-report string, and a click opens reportUrl via
            // openReportUrl.
            val fullReportTextView = TextView(context).apply {
                text = PlaceholderBuilder.ofResource(
                    context, R.string.accessibilityReport_viewFullReport
                ).putFirstResource(title).text
                setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
                setPadding(0, 0, 0, spacingBig)

                setOnClickListener { view ->
                    openReportUrl(this, impairment, view)
                }
            }
            linearLayoutImpairmentView.addView(
                fullReportTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
        }

        // divider bottom
        val dividerBottom = View(context).apply {
            setBackgroundResource(R.color.oa_gray_divider)
        }
        // The bottom divider is part of the details, so it appears and disappears with them.
        linearLayoutImpairmentView.addView(
            dividerBottom, ConstraintLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dividerHeight
            )
        )

        // open details section by click onto views
        impairmentLayout.setOnClickListener { view ->
            toggleImpairmentDetails(
                linearLayoutImpairmentView, divider, collapseArrowImage, view
            )
        }
    }

    /**
     * Adds nothing for this type. load has already emptied the container, and visibility is left
     * as it was.
     */
    override fun handle(basket: Basket) {
        // TODO: Nothing done here?
    }

    override fun handle(customPage: CustomPage) {
        // TODO: Nothing done here?
    }

    override fun handle(event: Event) {
        // TODO: Nothing done here?
    }

    override fun handle(facility: Facility) {
        // TODO: Nothing done here?
    }

    override fun handle(gastronomy: Gastronomy) {
        // TODO: Nothing done here?
    }

    override fun handle(image: Image) {
        // TODO: Nothing done here?
    }

    override fun handle(lodging: Lodging) {
        // TODO: Nothing done here?
    }

    override fun handle(offer: Offer) {
        // TODO: Nothing done here?
    }

    override fun handle(organization: Organization) {
        // TODO: Nothing done here?
    }

    override fun handle(poi: Poi) {
        // TODO: Nothing done here?
    }

    override fun handle(region: Region) {
        // TODO: Nothing done here?
    }

    override fun handle(socialGroup: SocialGroup) {
        // TODO: Nothing done here?
    }

    override fun handle(story: Story) {
        // TODO: Nothing done here?
    }

    override fun handle(tour: Tour) {
        // TODO: Nothing done here?
    }

    override fun handle(track: Track) {
        // TODO: Nothing done here?
    }

    override fun handle(hut: Hut) {
        // TODO: Nothing done here?
    }

    override fun handle(skiResort: SkiResort) {
        // TODO: Nothing done here?
    }

    override fun handle(challenge: Challenge) {
        // TODO: Nothing done here?
    }

    override fun handle(user: User) {
        // TODO: Nothing done here?
    }

    override fun handle(landingPage: LandingPage) {
        // TODO: Nothing done here?
    }

    override fun handle(literature: Literature) {
        // TODO: Nothing done here?
    }

    override fun handle(webcam: Webcam) {
        // TODO: Nothing done here?
    }

    override fun handle(comment: Comment) {
        // TODO: Nothing done here?
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // TODO: Nothing done here?
    }

    override fun handle(task: Task) {
        // TODO: Nothing done here?
    }

    /**
     * Like the other non-accessibility overloads, it adds nothing.
     */
    override fun handle(guide: Guide) {

    }

    /**
     * This overload takes a nullable report, unlike the others, and its body ignores the argument.
     */
    override fun handle(avalancheReport: AvalancheReport?) {
        // TODO: Nothing done here?
    }

    override fun handle(condition: Condition) {
        // TODO: Nothing done here?
    }

    override fun handle(document: Document) {
        // TODO: Nothing done here?
    }

    companion object {
        /**
         * Builds a URL-viewing intent from the tag's name through IntentFactory and starts it from
         * the image's context.
         */
        private fun openTagLink(imageView: ImageView, tag: Tag, view: View) {
            ContextCompat.startActivity(
                imageView.context,
                IntentFactory.createViewUrlIntent(imageView.context, tag.name),
                null
            )
        }

        /**
         * Starts a URL-viewing intent for reportUrl. It is only attached when reportUrl is
         * non-empty, so an empty URL never reaches this call.
         */
        private fun openReportUrl(textView: TextView, impairment: Impairment, view: View) {
            ContextCompat.startActivity(
                textView.context,
                IntentFactory.createViewUrlIntent(textView.context, impairment.reportUrl),
                null
            )
        }

        /**
         * If the details are GONE, they become VISIBLE, the header divider is hidden and the arrow
         * turns to -180 degrees. Any other state, INVISIBLE included, counts as open and is
         * reversed, with the arrow going back to 0. The details and the header divider are
         * therefore always in opposite states.
         */
        private fun toggleImpairmentDetails(
            impairmentLayout: LinearLayout,
            divider: View,
            collapseArrowImage: ImageView,
            view: View,
        ) {
            // collapse or open section
            val rotationDegree: Float
            if (impairmentLayout.visibility == View.GONE) {
                impairmentLayout.visibility = View.VISIBLE
                divider.visibility = View.GONE
                rotationDegree = -180f
            } else {
                divider.visibility = View.VISIBLE
                impairmentLayout.visibility = View.GONE
                rotationDegree = 0f
            }
            // rotate arrow
            collapseArrowImage.animate().rotation(rotationDegree).setInterpolator(LinearInterpolator()).start()
        }
    }
}
