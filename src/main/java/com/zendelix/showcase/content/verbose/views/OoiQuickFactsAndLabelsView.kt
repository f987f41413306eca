/*
 * Fills a vertical detail panel for one OOI at a time: a three-column quick facts strip, an
 * optional label cloud, an optional row of seal icons and any number of key-value info rows below
 * them. load takes fresh formatters from the factory and clears the info rows and labels left by
 * the previous object. It then passes the object this view as its OoiDetailedAction, and the
 * handle overloads below write the columns and labels for each type. An accessibility label is
 * appended afterwards when the object has accessibility reports. The cloud, the seals row and
 * their dividers are created on first use and then reused, so their order among the children
 * follows the order in which they were first needed. Clicks reach the handler set through
 * setActionHandler as OoiAction values, and the private extensions at the end map the column forms
 * used here onto ThreeColumnQuickFactsView's own setters.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.CoordinateFormatter2
import com.zendelix.format.DateFormatter
import com.zendelix.format.DistanceFormatter
import com.zendelix.format.ElevationFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.format.PercentFormatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.CommunityInfo
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.RegistrationInfo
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
import com.zendelix.showcase.content.DifficultyProperty
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView.ColumnPosition
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.units2.DistanceType
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows quick facts and labels for tours, POIs and other OOIs, and overview counts for organizations.
 */
class OoiQuickFactsAndLabelsView : LinearLayout, OoiDetailedAction, ActionHandlerAware {

    /**
     * The three-column strip that every handled type writes into. It is assigned in setUp, which
     * both constructors run, so it exists before any handler can use it.
     */
    private lateinit var quickFactsView: ThreeColumnQuickFactsView

    /**
     * Created by ensureTagCloud on first need and kept for later objects. It stays null until
     * then, and the label helpers check for null to decide whether to create it.
     */
    private var tagCloudView: TagCloudView? = null

    /**
     * Divider added directly below the tag cloud; updateTagCloudVisibility keeps its visibility
     * equal to the cloud's.
     */
    private var tagCloudDivider: View? = null

    /**
     * Horizontal row of seal icons. addSeals creates it on its first call and empties and refills
     * it on later calls.
     */
    private var sealsLayout: LinearLayout? = null

    /**
     * Divider below the seals row, shown and hidden together with it.
     */
    private var sealsDivider: View? = null

    /**
     * The key-value rows and their dividers added by addInfoRow. They are recorded so
     * clearInfoRows can remove exactly these children on the next load and leave the strip, the
     * cloud and the seals in place.
     */
    private val infoViews: MutableList<View> = ArrayList()

    /**
     * These formatters are replaced from the factory on every load. Before the first load they are
     * null, and the handlers' null-aware calls then fall back to placeholder or empty text.
     */
    private var distanceFormatter: DistanceFormatter? = null
    private var elevationFormatter: ElevationFormatter? = null
    private var percentFormatter: PercentFormatter? = null
    /**
     * Taken from the factory's createTimeFormatter and used for every duration shown by the
     * handlers.
     */
    private var durationFormatter: CoordinateFormatter2? = null
    private var dateFormatter: DateFormatter? = null

    /**
     * Receives the OoiAction of every click. The listeners read this field at click time, so a
     * handler set after load still gets the clicks, and a click made while it is null does
     * nothing.
     */
    private var verboseActionListener: DetailedCallback? = null

    constructor(context: Context) : super(context) {
        setUp(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setUp(context, attrs)
    }

    /**
     * Builds the fixed part of the panel. The panel is vertical and hidden until a handler shows
     * it, and the quick facts strip is its first child, so every later child (cloud, seals, info
     * rows) stacks below it.
     */
    private fun setUp(context: Context, attrs: AttributeSet?) {
        // Only the handle overloads set VISIBLE, so the panel stays hidden until a handled type is
        // shown.
        visibility = View.GONE

        orientation = VERTICAL

        quickFactsView = ThreeColumnQuickFactsView(context)
        addView(quickFactsView)

        // increase the container's height when the font scale is larger than default
        val fontScale = resources.configuration.fontScale
        // Looks up content_container by id among this view's descendants. At this point the only
        // child is the quick facts strip, so the lookup can only match a view inside it.
        val contentParams = findViewById<ConstraintLayout>(R.id.content_container).layoutParams
        // Only enlarged font scales change the height. For example, fontScale 1.3 sets 77 dp
        // converted to pixels, while 1.0 or less keeps the height the layout gives; event pages
        // raise it further in handle(event).
        if (fontScale > 1F && contentParams != null) {
            contentParams.height = DisplayUtils.dpToPixelSize(context, 77f)
        }
    }

    override fun setActionHandler(verboseActionListener: DetailedCallback) {
        this.verboseActionListener = verboseActionListener
    }

    /**
     * The order of steps matters. Formatters come first so handlers can format values. Cleanup of
     * the previous object comes next, then the dispatch, and last the accessibility label, which
     * must follow the handler because handlers that build labels start by emptying the cloud.
     */
    override fun load(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        // New formatter instances are taken from the factory on every call rather than kept across
        // objects.
        distanceFormatter = formatter.createDistanceFormatter()
        elevationFormatter = formatter.createElevationFormatter()
        percentFormatter = formatter.createPercentFormatter()
        durationFormatter = formatter.createTimeFormatter()
        dateFormatter = formatter.createDateFormatter()

        // Info rows are the only children removed here. The quick facts columns and the seals row
        // keep their content until a handler writes them again.
        clearInfoRows()
        // Labels from the previous object are removed so a handler that does not rebuild the
        // cloud leaves it empty instead of keeping the old labels.
        tagCloudView?.removeAllViews()
        // With the cloud just emptied, this hides it and its divider, so a handler that adds no
        // labels leaves both gone.
        updateTagCloudVisibility()
        // Passes this view to the object as its OoiDetailedAction; the type-specific content is
        // written through the handle overloads below.
        detailed.apply(this)

        // Read after the handler has run, so the accessibility label lands behind the open state
        // and difficulty labels.
        val accessibilityReportIds = OoiDetailedUtils.getAccessibilityReportIds(detailed)
        if (accessibilityReportIds.isNotEmpty()) {
            // addAccessibilityRow creates the cloud only if it is missing and never empties it, so
            // the handler's labels stay. The second visibility update shows the cloud even when
            // the handler added none, as happens for a track.
            addAccessibilityRow()
            updateTagCloudVisibility()
        }
    }

    /**
     * Fills all three columns (distance and duration, ascent and descent, rating). Below them come
     * the open state and difficulty labels, the seals and, when a grooming date is set, a last
     * grooming info row.
     */
    override fun handle(tour: Tour) {
        visibility = View.VISIBLE

        // Shown in place of any missing metric, so each line keeps a value even when the data is
        // partial.
        val placeHolderText = resources.getString(R.string.no_value_hyphen)

        // The track distance wins over the plain length. For example, a track distance of 12400
        // with a length of 12000 shows 12400 formatted; the placeholder is used only when both are
        // missing.
        val length = tour.metrics?.distance?.track ?: tour.metrics?.length
        val length2 = length?.let { distanceFormatter?.formatInt(it) } ?: placeHolderText
        // The third text of each line is its accessible description: the label resource followed
        // by the same visible value.
        val lengthText2 = context.getString(R.string.tacho_total_distance) + " " + length2

        // Tours use the minimal duration, while the track handler prefers the moving one.
        val elapsedTime = tour.metrics?.duration?.minimal
        val elapsedTimeText = elapsedTime?.let { durationFormatter?.fromValue(it)?.formatDuration() } ?: placeHolderText
        // Null when the tour has no duration, in which case the line is passed no description.
        val elapsedTimeText2 = elapsedTime?.let {
            context.getString(R.string.duration) + ' ' + (durationFormatter?.fromValue(it)?.formatDurationWords(false))
        }

        // Ascent and descent fall back to the placeholder separately, so one can be shown while
        // the other is missing.
        val ascent = tour.metrics?.elevation?.ascent?.let { elevationFormatter?.formatAltitude(it) } ?: placeHolderText
        val ascentText2 = context.getString(R.string.ascent) + " " + ascent

        val descent = tour.metrics?.elevation?.descent?.let { elevationFormatter?.formatAltitude(it) } ?: placeHolderText
        val descentText2 = context.getString(R.string.descent) + " " + descent


        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.FIRST,
            line1Text1 = R.drawable.ic_arrow_left_right_16dp, line1Text2 = length2, line1Text3 = lengthText2, line1Hyphenate = false,
            line2Text1 = R.drawable.ic_clock_16dp, line2Text2 = elapsedTimeText, line2Text3 = elapsedTimeText2, line2Hyphenate = false,
        )
        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.SECOND,
            line1Text1 = R.drawable.ic_caret_up, line1Text2 = ascent, line1Text3 = ascentText2, line1Hyphenate = false,
            line2Text1 = R.drawable.ic_caret_down, line2Text2 = descent, line2Text3 = descentText2, line2Hyphenate = false,
        )

        // Missing community info still gives a rating column, with 0.0 and 0 ratings (see
        // addRatingRow).
        addRatingRow(ColumnPosition.THIRD, tour.communityInfo)

        // The order here sets the label order in the cloud: the snippet difficulty first, then the
        // tour's own difficulties, then tag-based ones, then ski techniques.
        val difficulties = ArrayList<DifficultyProperty>()
        difficulties.add(DifficultyProperty.fromTourSnippet(tour))
        difficulties.addAll(DifficultyProperty.fromTour(tour))
        difficulties.addAll(DifficultyProperty.fromTags(tour.properties))

        // Technique labels are added only when the tour has winter info with skiing techniques.
        tour.winterInfo?.crossCountrySkiingTechniques?.let { techniques ->
            difficulties.addAll(DifficultyProperty.fromSkiingTechniques(context, techniques))
        }

        // Must run before any label is added. It empties a cloud left from an earlier object, so
        // the open state label comes first and labels from the last load cannot appear twice.
        ensureTagCloud()
        addOpenStateRow(tour.openState)
        addLabels(difficulties)
        updateTagCloudVisibility()

        // Called for every tour, so an empty seal list hides a seals row left from an earlier
        // object.
        addSeals(tour.seals)

        // Empty grooming strings are skipped. A date that does not parse still adds the row, with
        // empty text.
        tour.winterInfo?.lastGrooming?.takeIf { it.isNotEmpty() }?.also { grooming ->
            addInfoRow(
                resources.getString(R.string.ccsLastGrooming),
                dateFormatter?.parseDate(grooming)?.formatDateTime(21) ?: "",
            )
        }
    }

    /**
     * Uses the same first two columns as a tour, with no rating, labels or seals; the third column
     * is hidden.
     */
    override fun handle(track: Track) {
        visibility = View.VISIBLE

        val placeHolderText = resources.getString(R.string.no_value_hyphen)

        // Only the plain length is used here, with no fallback to a track distance.
        val length = track.metrics?.length?.let { distanceFormatter?.formatInt(it) } ?: placeHolderText
        val lengthText2 = context.getString(R.string.tacho_total_distance) + " " + length

        // The moving time comes first and the minimal time only when the moving one is missing.
        // For example, moving 95 and minimal 110 shows 95, next to a moving-time clock icon.
        val elapsedTime = track.metrics?.duration?.moving ?: track.metrics?.duration?.minimal
        val elapsedTimeText = elapsedTime?.let { durationFormatter?.fromValue(it)?.formatDuration() } ?: placeHolderText
        val elapsedTimeText2 = elapsedTime?.let {
            context.getString(R.string.duration) + ' ' + (durationFormatter?.fromValue(it)?.formatDurationWords(false))
        }

        val ascent = track.metrics?.elevation?.ascent?.let { elevationFormatter?.formatAltitude(it) } ?: placeHolderText
        val ascentText2 = context.getString(R.string.ascent) + " " + ascent

        val descent = track.metrics?.elevation?.descent?.let { elevationFormatter?.formatAltitude(it) } ?: placeHolderText
        val descentText2 = context.getString(R.string.descent) + " " + descent

        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.FIRST,
            line1Text1 = R.drawable.ic_arrow_left_right_16dp, line1Text2 = length, line1Text3 = lengthText2, line1Hyphenate = false,
            line2Text1 = R.drawable.ic_clock_moving_time_16dp, line2Text2 = elapsedTimeText, line2Text3 = elapsedTimeText2, line2Hyphenate = false,
        )
        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.SECOND,
            line1Text1 = R.drawable.ic_caret_up, line1Text2 = ascent, line1Text3 = ascentText2, line1Hyphenate = false,
            line2Text1 = R.drawable.ic_caret_down, line2Text2 = descent, line2Text3 = descentText2, line2Hyphenate = false,
        )

        // Hides the third column, which the other handled types fill with the rating.
        quickFactsView.hideThirdColumn()
    }

    /**
     * Two-column form: the getting-there button goes in the first column, the rating in
     * ColumnPosition.THIRD, and the open state and tag labels below. The gastronomy and webcam
     * handlers follow the same steps.
     */
    override fun handle(poi: Poi) {
        visibility = View.VISIBLE

        quickFactsView.setTwoColumnLayout()
        addGettingThereRow(ColumnPosition.FIRST, poi)
        addRatingRow(ColumnPosition.THIRD, poi.communityInfo)

        // Empties labels left from the last object before the open state and tag labels are
        // appended.
        ensureTagCloud()
        addOpenStateRow(poi.openState)
        addLabels(DifficultyProperty.fromTags(poi.properties))
        updateTagCloudVisibility()
    }

    /**
     * Same steps as the POI handler, fed from the gastronomy's fields.
     */
    override fun handle(gastronomy: Gastronomy) {
        visibility = View.VISIBLE

        quickFactsView.setTwoColumnLayout()
        addGettingThereRow(ColumnPosition.FIRST, gastronomy)
        addRatingRow(ColumnPosition.THIRD, gastronomy.communityInfo)

        ensureTagCloud()
        addOpenStateRow(gastronomy.openState)
        addLabels(DifficultyProperty.fromTags(gastronomy.properties))
        updateTagCloudVisibility()
    }

    /**
     * Same steps as the POI handler, fed from the webcam's fields.
     */
    override fun handle(webcam: Webcam) {
        visibility = View.VISIBLE

        quickFactsView.setTwoColumnLayout()
        addGettingThereRow(ColumnPosition.FIRST, webcam)
        addRatingRow(ColumnPosition.THIRD, webcam.communityInfo)

        ensureTagCloud()
        addOpenStateRow(webcam.openState)
        addLabels(DifficultyProperty.fromTags(webcam.properties))
        updateTagCloudVisibility()
    }

    /**
     * The first column shows from when the condition applies, or the inspection day when no
     * validity start is given. The notice-active label appears only for conditions valid today.
     */
    override fun handle(condition: Condition) {
        visibility = View.VISIBLE

        quickFactsView.setTwoColumnLayout()

        val validFrom = condition.validFrom
        val dayOfInspection = condition.dayOfInspection
        // validFrom wins when both dates are present. If the chosen date does not parse, nothing
        // is written to the first column.
        if (validFrom != null) {
            dateFormatter?.parseDate(validFrom)
                ?.formatDateTime(131092)
                ?.also {
                    // putFirst fills the template's first placeholder with the formatted date, and
                    // the same text serves as both the visible text and the description.
                    val text = PlaceholderBuilder.ofResource(context, R.string.date_from_active)
                        .putFirst(it)
                        .text
                    quickFactsView.setColumnText(
                        columnPosition = ColumnPosition.FIRST,
                        text1 = text,
                        text2 = text,
                        hyphenate = true,
                    )
                }
        } else if (dayOfInspection != null) {
            dateFormatter?.parseDate(dayOfInspection)
                ?.formatDateTime(131092)
                ?.also {
                    // Here the visible text is the bare date, and the template text with the date
                    // is the description.
                    val text = PlaceholderBuilder.ofResource(context, R.string.inspection_at)
                        .putValue(it)
                        .text
                    quickFactsView.setColumnText(
                        columnPosition = ColumnPosition.FIRST,
                        text1 = it,
                        text2 = text,
                        hyphenate = true,
                    )
                }
        }

        addRatingRow(ColumnPosition.THIRD, condition.communityInfo)

        // A null flag counts as not valid. In that case no label is added, so the cloud stays as
        // load emptied it.
        if (condition.isValidToday == true) {
            ensureTagCloud()
            addNoticeActiveRow()
            updateTagCloudVisibility()
        }
    }

    /**
     * Shows the next date and the rating, with registration labels below them.
     */
    override fun handle(event: Event) {
        visibility = View.VISIBLE

        // increase the container's height when the font scale is larger than default
        val fontScale = resources.configuration.fontScale
        val contentParams = findViewById<ConstraintLayout>(R.id.content_container).layoutParams
        // Same font-scale rule as setUp but with 92 dp. For example, fontScale 1.15 sets 92 dp,
        // while at 1.0 the height is left unchanged.
        if (fontScale > 1F && contentParams != null) {
            contentParams.height = DisplayUtils.dpToPixelSize(context, 92f)
        }

        quickFactsView.setTwoColumnLayout()

        val dates = event.nextDates
        // An empty date list and a null one both count as no dates; the first column then shows
        // the not-specified text.
        val hasDates = dates != null && dates.size > 0
        val dateText1 = if (dates != null && hasDates) {
            // Only the first of the next dates is shown. For example, three upcoming dates show
            // only the first one's text.
            dates[0].text
        } else {
            resources.getString(R.string.notSpecified)
        }
        quickFactsView.setColumnText(ColumnPosition.FIRST, dateText1, null, hasDates)

        addRatingRow(ColumnPosition.THIRD, event.communityInfo)

        ensureTagCloud()
        // Adds up to two labels. Missing registration info adds none, which leaves the cloud
        // hidden.
        addRegistrationRows(event.registrationInfo)
        updateTagCloudVisibility()
    }

    override fun handle(lodging: Lodging) {
        visibility = View.VISIBLE

        quickFactsView.setTwoColumnLayout()

        // also hands back the price text, so the getting-there button is used only when there is
        // no price. The price goes into the snippet_from_price template through putValueAndUnit.
        lodging.priceInfo?.priceText?.also { priceText ->
            val text = PlaceholderBuilder.ofResource(context, R.string.snippet_from_price).putValueAndUnit(priceText).text
            quickFactsView.setColumnText(ColumnPosition.FIRST, text)
        } ?: addGettingThereRow(ColumnPosition.FIRST, lodging)

        addRatingRow(ColumnPosition.THIRD, lodging.communityInfo)

        ensureTagCloud()
        addOpenStateRow(lodging.openState)
        addLabels(DifficultyProperty.fromTags(lodging.properties))
        updateTagCloudVisibility()

        // Always called, so a lodging without seals hides the seals row.
        addSeals(lodging.seals)
    }

    /**
     * Shows the price and duration, or the getting-there button when there is no price. Offers get
     * no labels or seals.
     */
    override fun handle(offer: Offer) {
        visibility = View.VISIBLE

        quickFactsView.setTwoColumnLayout()

        offer.priceInfo?.priceText?.also { priceText ->
            val text = PlaceholderBuilder.ofResource(context, R.string.snippet_from_price).putValueAndUnit(priceText).text

            // A positive duration puts a duration line above the price. For example, 90 goes
            // through fromValue(90.0) and formatHoursAndMinutes; zero or a negative value shows
            // the price alone.
            if (offer.duration > 0) {
                // Empty text when no formatter has been set yet.
                val line1Text1 = durationFormatter?.fromValue(offer.duration.toDouble())?.formatHoursAndMinutes() ?: ""
                quickFactsView.setColumnDoubleLineText(
                    columnPosition = ColumnPosition.FIRST,
                    line1Text1InColor = line1Text1, line1Text2InColor = null, line1Hyphenate = false,
                    line2Text1InColor = text, line2Text2InColor = null, line2Hyphenate = false,
                )
            } else {
                quickFactsView.setColumnText(ColumnPosition.FIRST, text, null, true)
            }
        } ?: addGettingThereRow(ColumnPosition.FIRST, offer)

        addRatingRow(ColumnPosition.THIRD, offer.communityInfo)
    }

    /**
     * Shows the getting-there button, the rating and tag labels, without open state or seals.
     */
    override fun handle(story: Story) {
        visibility = View.VISIBLE

        quickFactsView.setTwoColumnLayout()

        addGettingThereRow(ColumnPosition.FIRST, story)

        addRatingRow(ColumnPosition.THIRD, story.communityInfo)

        ensureTagCloud()
        addLabels(DifficultyProperty.fromTags(story.properties))
        updateTagCloudVisibility()
    }

    /**
     * The first column holds top snow depth and open lifts, the second the open percentage and
     * last transmission, and the third the rating.
     */
    override fun handle(skiResort: SkiResort) {
        visibility = View.VISIBLE

        val snowInfo = skiResort.snowInfo
        // With snow info, the top snowfall total is formatted as a snow depth. Without it, 0.0
        // goes through the distance formatter as a snow depth, and a missing formatter gives empty
        // text.
        val topSnowText = (if (snowInfo != null) {
            elevationFormatter?.formatSnowDepth(snowInfo.snowfallTotalTop)
        } else {
            distanceFormatter?.setValue(0.0)?.setMeasureType(DistanceType.DEPTH_OF_SNOW)?.formatDefault()
        }) ?: ""
        // Without snow info the description reads "unknown" next to the formatted zero; with snow
        // info it repeats the visible depth.
        val distanceTextBottom = if (snowInfo != null) topSnowText else context.getString(com.zendelix.skyline.R.string.unknown)
        val distanceTextBottom2 = "${context.getString(R.string.snowHeight_top)} $distanceTextBottom"

        // Shown as open over total, so 7 open of 12 lifts gives "7/12"; the text is empty without
        // lift info.
        val liftsOpenedText = skiResort.liftsInfo?.let { liftsInfo ->
            "${liftsInfo.open}/${liftsInfo.total}"
        } ?: ""
        // The spoken form fills both placeholders of accessibility_x_outof_y with the same two
        // counts, or reads "unknown" without lift info.
        val liftsOpenedText2 = skiResort.liftsInfo?.let { liftsInfo ->
            PlaceholderBuilder
                .ofResource(context, R.string.accessibility_x_outof_y)
                .putFirst(liftsInfo.open.toString())
                .putSecond(liftsInfo.total.toString())
                .text
        } ?: context.getString(com.zendelix.skyline.R.string.unknown)
        val liftsOpenedText2b = "${context.getString(R.string.liftsOpened)} $liftsOpenedText2"

        // The same text is used for the visible line and the description. A missing percent
        // formatter fills the template with an empty value.
        val openPercentText = PlaceholderBuilder
            .ofResource(context, R.string.snippet_open_percent)
            .putValue(percentFormatter?.setPercent(skiResort.openPercent)?.formatDefault() ?: "")
            .text

        // A missing or empty transmission time gives an empty visible line.
        val lastModifiedText1 = skiResort.transmissionTime?.takeIf { it.isNotEmpty() }
            ?.let {
                dateFormatter?.parseDate(it)?.formatDateTime(131092)
            } ?: ""
        // The description is always built from the template, with an empty value when parsing
        // gives no date.
        val lastModifiedText2 = PlaceholderBuilder
            .ofResource(context, R.string.last_modified_with_placeholder)
            .putValue(
                dateFormatter
                    ?.parseDate(skiResort.transmissionTime)
                    ?.formatDateTime(131092) ?: "",
            )
            .text

        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.FIRST,
            line1Text1 = R.drawable.ic_snowflake, line1Text2 = topSnowText, line1Text3 = distanceTextBottom2, line1Hyphenate = false,
            line2Text1 = R.drawable.ic_chairlift, line2Text2 = liftsOpenedText, line2Text3 = liftsOpenedText2b, line2Hyphenate = false,
        )
        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.SECOND,
            line1Text1InColor = openPercentText, line1Text2InColor = openPercentText, line1Hyphenate = false,
            line2Text1InColor = lastModifiedText1, line2Text2InColor = lastModifiedText2, line2Hyphenate = false,
        )

        addRatingRow(ColumnPosition.THIRD, skiResort.communityInfo)
    }

    override fun handle(literature: Literature) {
        visibility = View.VISIBLE

        quickFactsView.setTwoColumnLayout()

        // A non-empty premium price wins over the general price info. With neither, the first
        // column is not written.
        val priceText = literature.meta?.premium?.priceText?.takeIf { it.isNotEmpty() }?.let {
            PlaceholderBuilder.ofResource(context, R.string.snippet_from_price).putValueAndUnit(it).text
        } ?: literature.priceInfo?.priceText?.let {
            PlaceholderBuilder.ofResource(context, R.string.snippet_from_price).putValueAndUnit(it).text
        }

        if (priceText != null) {
            quickFactsView.setColumnText(ColumnPosition.FIRST, priceText, hyphenate = true)
        }

        addRatingRow(ColumnPosition.THIRD, literature.communityInfo)
    }

    /**
     * Shows the last modification, the number of entries and the public or private state, one per
     * column, with no rating.
     */
    override fun handle(basket: Basket) {
        visibility = View.VISIBLE

        // Without a modification time the first column is not written.
        basket.meta?.timestamp?.lastModifiedAt?.also { lastModified ->
            val yourText = dateFormatter?.parseDate(lastModified)?.formatDateTime(131092) ?: ""
            // The visible text falls back to empty text, while the description falls back to
            // "unknown" when no date comes back.
            val text = PlaceholderBuilder.ofResource(context, R.string.last_modified_with_placeholder)
                .putValue(dateFormatter?.parseDate(lastModified)?.formatDateTime(131092)
                    ?: context.getString(com.zendelix.skyline.R.string.unknown))
                .text
            quickFactsView.setColumnText(ColumnPosition.FIRST, yourText, text)
        }

        quickFactsView.setColumnText(
            columnPosition = ColumnPosition.SECOND,
            text1 = PlaceholderBuilder.ofQuantity(context, R.plurals.entry_quantity, basket.items.size).text,
        )

        // Only PUBLISHED counts as public. Any other state, or missing meta, shows the private
        // text with the lock icon.
        if (basket.meta?.workflow == Meta.WorkflowState.PUBLISHED) {
            quickFactsView.setColumnText(
                columnPosition = ColumnPosition.THIRD,
                text1 = context.getString(R.string.content_public),
                iconRes = R.drawable.ic_globe_alt_50,
            )
        } else {
            quickFactsView.setColumnText(
                columnPosition = ColumnPosition.THIRD,
                text1 = context.getString(R.string.content_private),
                iconRes = R.drawable.ic_lock_50,
            )
        }
    }

    /**
     * Shows beds, altitude and rating, then the open state and tag labels, then the seals.
     */
    override fun handle(hut: Hut) {
        visibility = View.VISIBLE

        // The raw count is formatted as a decimal in the default locale, so 0 beds shows "0".
        val bedCountText = String.format(Locale.getDefault(), "%d", hut.bedCount)
        val bedCountText2 = resources.getString(R.string.hut_sleepingBerths)
        quickFactsView.setColumnCountText(
            columnPosition = ColumnPosition.FIRST,
            countText = bedCountText, countTextInfo = bedCountText2,
        )

        val altitude = hut.point.altitude
        // An altitude of zero or below counts as unknown. For example, 0.0 shows the hyphen
        // placeholder, while 1250.0 goes through formatAltitudeAs.
        val altitudeText1 = if (altitude > 0.0) {
            elevationFormatter?.formatAltitudeAs(altitude) ?: ""
        } else {
            context.getString(R.string.no_value_hyphen)
        }
        val altitudeText2 = context.getString(R.string.altitude)

        val altitudeText3 = context.getString(R.string.altitude)
        // Same altitude check as above, with "unknown" in place of the hyphen.
        val altitudeText4 = if (altitude > 0.0) {
            elevationFormatter?.formatAltitudeAs(altitude) ?: ""
        } else {
            context.getString(com.zendelix.skyline.R.string.unknown)
        }

        // Centered, unlike the start-aligned default of the extension.
        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.SECOND,
            line1Text1InColor = altitudeText1, line1Text2InColor = altitudeText2, line1Hyphenate = false,
            line2Text1InColor = altitudeText3, line2Text2InColor = altitudeText4, line2Hyphenate = false,
            gravity = Gravity.CENTER,
        )

        addRatingRow(ColumnPosition.THIRD, hut.communityInfo)

        ensureTagCloud()
        addOpenStateRow(hut.openState)
        addLabels(DifficultyProperty.fromTags(hut.properties))
        updateTagCloudVisibility()

        addSeals(hut.seals)
    }

    /**
     * Three count columns for published tours, active authors and published POIs. Each column
     * opens its list when its count is above zero.
     */
    override fun handle(organization: Organization) {
        visibility = View.VISIBLE

        // Missing stats count as 0.
        val toursCount = organization.stats?.publishedToursCount ?: 0
        val authorCount = organization.stats?.activeAuthorsCount ?: 0
        val poiCount = organization.stats?.publishedPoisCount ?: 0

        // A listener is attached only for a count above zero. For example, 0 tours gives a plain
        // column, while 5 tours gives one that sends OPEN_ORGANIZATION_TOURS. The extension does
        // not forward the clickable argument.
        quickFactsView.setColumnCountText(
            columnPosition = ColumnPosition.FIRST,
            countText = String.format(Locale.getDefault(), "%d", toursCount),
            countTextInfo = context.getString(R.string.tours),
            clickable = false,
            clickListener = if (toursCount > 0) {
                View.OnClickListener { v ->
                    verboseActionListener?.handleResult(OoiAction.OPEN_ORGANIZATION_TOURS)
                }
            } else {
                null
            },
        )
        quickFactsView.setColumnCountText(
            columnPosition = ColumnPosition.SECOND,
            countText = String.format(Locale.getDefault(), "%d", authorCount),
            countTextInfo = context.getString(R.string.authors),
            clickable = false,
            clickListener = if (authorCount > 0) {
                View.OnClickListener { v -> verboseActionListener?.handleResult(OoiAction.OPEN_AUTHORS) }
            } else {
                null
            },
        )
        quickFactsView.setColumnCountText(
            columnPosition = ColumnPosition.THIRD,
            countText = String.format(Locale.getDefault(), "%d", poiCount),
            countTextInfo = context.getString(R.string.sights),
            clickable = false,
            clickListener = if (poiCount > 0) {
                View.OnClickListener { v -> verboseActionListener?.handleResult(OoiAction.OPEN_POIS) }
            } else {
                null
            },
        )
    }

    /**
     * Shows the open-task state, the last inspection and the last modification, one per column and
     * all centered, plus a location number row.
     */
    override fun handle(facility: Facility) {
        visibility = View.VISIBLE

        // Shown for any date that is missing or does not parse.
        val invalidText = context.getString(R.string.text_dash)

        // The date is parsed by the date formatter, then printed with java.text.DateFormat in
        // MEDIUM style for the default locale, from the parsed millis.
        val lastInspection = facility.dayOfInspection?.let { dateFormatter?.parseDate(it) }?.let {
            DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(it.millis))
        } ?: invalidText

        val lastModified = facility.meta?.timestamp?.lastModifiedAt?.let { dateFormatter?.parseDate(it) }?.let {
            DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(it.millis))
        } ?: invalidText

        // Red when the facility has open tasks, green otherwise; the same check picks the yes or
        // no text.
        val iconRes = if (facility.hasOpenTasks()) R.drawable.ic_circle_red else R.drawable.ic_circle_green

        // The OPEN_TASKS listener is attached whether or not there are open tasks.
        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.FIRST,
            line1Text1 = iconRes, line1Text2 = context.getString(if (facility.hasOpenTasks()) R.string.yes else R.string.no), line1Text3 = context.getString(R.string.openTasks), line1Hyphenate = true,
            line2Text1 = null, line2Text2 = context.getString(R.string.openTasks), line2Text3 = context.getString(if (facility.hasOpenTasks()) R.string.yes else R.string.no), line2Hyphenate = false, line2Clickable = true,
            gravity = Gravity.CENTER,
            clickListener = View.OnClickListener { v -> verboseActionListener?.handleResult(OoiAction.OPEN_TASKS) },
        )
        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.SECOND,
            line1Text1InColor = lastInspection, line1Text2InColor = context.getString(R.string.lastInspection), line1Hyphenate = true,
            line2Text1InColor = context.getString(R.string.lastInspection), line2Text2InColor = lastInspection, line2Hyphenate = false, line2Clickable = true,
            gravity = Gravity.CENTER,
        )
        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.THIRD,
            line1Text1InColor = lastModified, line1Text2InColor = context.getString(R.string.last_modified), line1Hyphenate = true,
            line2Text1InColor = context.getString(R.string.last_modified), line2Text2InColor = lastModified, line2Hyphenate = false, line2Clickable = true,
            gravity = Gravity.CENTER,
        )

        // Only a non-empty location number adds an info row, and load removes it again before the
        // next object.
        facility.locationNumber?.takeIf { it.isNotEmpty() }?.also { number ->
            addInfoRow(resources.getString(R.string.locationNumber), number)
        }
    }

    /**
     * Uses two columns, goal and period, with the third column hidden.
     */
    override fun handle(challenge: Challenge) {
        visibility = View.VISIBLE

        quickFactsView.hideThirdColumn()

        // With a primary region, the goal description and the region title fill whatWhere_title;
        // without one, only the goal description is shown. Both cases put the challenge label
        // below.
        challenge.primaryRegion?.also { primaryRegion ->
            val challengeTitle = PlaceholderBuilder.ofResource(context, R.string.whatWhere_title)
                .putFirst(ChallengeFormatter(context).describeGoal(challenge.goal))
                .putSecond(primaryRegion.title).text

            quickFactsView.setColumnDoubleLineText(
                columnPosition = ColumnPosition.FIRST,
                line1Text1InColor = challengeTitle, line1Text2InColor = null, line1Hyphenate = true,
                line2Text1InColor = context.getString(R.string.challenge), line2Text2InColor = null, line2Hyphenate = false,
                line2Clickable = false, gravity = Gravity.CENTER,
            )
        } ?: run {
            val challengeTitle = ChallengeFormatter(context).describeGoal(challenge.goal)
            quickFactsView.setColumnDoubleLineText(
                columnPosition = ColumnPosition.FIRST,
                line1Text1InColor = challengeTitle, line1Text2InColor = null, line1Hyphenate = true,
                line2Text1InColor = context.getString(R.string.challenge), line2Text2InColor = null, line2Hyphenate = false,
                line2Clickable = false, gravity = Gravity.CENTER,
            )
        }

        // A null durationString becomes empty text through the extension.
        quickFactsView.setColumnDoubleLineText(
            columnPosition = ColumnPosition.SECOND,
            line1Text1InColor = challenge.durationString, line1Text2InColor = null, line1Hyphenate = true,
            line2Text1InColor = context.getString(R.string.period), line2Text2InColor = null, line2Hyphenate = false,
            line2Clickable = false, gravity = Gravity.CENTER,
        )
    }

    /**
     * Writes the button only when PLAN_A_ROUTE is available for this object. Otherwise the column
     * is not written at all.
     */
    private fun addGettingThereRow(columnPosition: ColumnPosition, detailed: OoiDetailed) {
        if (OoiAction.PLAN_A_ROUTE.isActionAvailable(context, detailed)) {
            quickFactsView.setColumnButton(
                columnPosition = columnPosition, buttonText = context.getString(R.string.gettingThere),
                buttonListener = View.OnClickListener { v -> verboseActionListener?.handleResult(OoiAction.OPEN_GETTING_THERE_DIALOG) },
            )
        }
    }

    /**
     * Missing community info or fields become 0.0 and 0, so the rating column always appears, and
     * its listener always sends OPEN_REVIEWS.
     */
    private fun addRatingRow(columnPosition: ColumnPosition, communityInfo: CommunityInfo?) {
        val rating = communityInfo?.rating ?: 0.0
        val ratingCount = communityInfo?.ratingCount ?: 0

        quickFactsView.setColumnRating(
            columnPosition = columnPosition, rating = rating, count = ratingCount,
            reviewButtonListener = View.OnClickListener { v -> verboseActionListener?.handleResult(OoiAction.OPEN_REVIEWS) },
        )
    }

    /**
     * Creates the cloud and its divider once, appending both at the end of this layout; later
     * calls only empty the cloud. Handlers call this first to drop old labels, while the helpers
     * call it only when the cloud is null, so they never wipe labels added before them.
     */
    private fun ensureTagCloud() {
        val tagCloudView = this.tagCloudView
        if (tagCloudView == null) {
            // The new cloud goes after the children that exist now. For example, on a first tour
            // it precedes the seals row, which addSeals creates later.
            this.tagCloudView = TagCloudView(context)
            addView(this.tagCloudView)

            val padding = DisplayUtils.dpToPixelSize(context, 16f)

            // The cloud shows at most three lines, with 4 dp between rows and 5 dp between labels.
            // It has 16 dp padding on the left, top and bottom, and none on the right.
            this.tagCloudView?.setMaxLines(3)
            this.tagCloudView?.setRowPadding(DisplayUtils.dpToPx(context, 4f))
            this.tagCloudView?.setColumnPadding(DisplayUtils.dpToPx(context, 5f))
            this.tagCloudView?.setPadding(padding, padding, 0, padding)

            tagCloudDivider = DividerView(context, false, false).also {
                addView(it)
            }
        } else {
            tagCloudView.removeAllViews()
        }
    }

    /**
     * When the cloud is null, null compared with 0 is false and both null-aware assignments do
     * nothing. Otherwise an empty cloud hides the cloud and its divider together.
     */
    private fun updateTagCloudVisibility() {
        val visibility = if (tagCloudView?.childCount == 0) View.GONE else View.VISIBLE
        tagCloudView?.visibility = visibility
        tagCloudDivider?.visibility = visibility
    }

    /**
     * Appends a label in the oa_blue_gray and oa_white colors without emptying the cloud; tapping
     * it sends OPEN_ACCESSIBILITY_REPORT.
     */
    private fun addAccessibilityRow() {
        if (tagCloudView == null) {
            ensureTagCloud()
        }

        PropertyView(context).also {
            it.setPropertyTextFromResource(R.string.accessibility, ContextCompat.getColor(it.context, R.color.oa_blue_gray), ContextCompat.getColor(it.context, R.color.oa_white))
            it.setOnClickListener { v ->
                verboseActionListener?.handleResult(OoiAction.OPEN_ACCESSIBILITY_REPORT)
            }
            tagCloudView?.addView(it, LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * A null state adds nothing and leaves the cloud untouched.
     */
    private fun addOpenStateRow(openState: OpenState?) {
        if (openState == null) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        PropertyView(context).also { propertyView ->

            when (openState) {
                // This return leaves addOpenStateRow itself, because also is inline, so no label
                // is added for UNKNOWN even though the cloud may already have been created above.
                OpenState.UNKNOWN -> return
                OpenState.OPENED -> propertyView.setTextFromResourceColored(R.string.openedState_opened, ContextCompat.getColor(context, R.color.oa_open_state_opened))
                OpenState.PARTLY_OPENED -> propertyView.setTextFromResourceColored(R.string.partly_open, ContextCompat.getColor(context, R.color.oa_open_state_partly))
                OpenState.CLOSED -> propertyView.setTextFromResourceColored(R.string.openedState_closed, ContextCompat.getColor(context, R.color.oa_open_state_closed))
            }

            tagCloudView?.addView(propertyView, LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Appends an orange notice-active label without emptying the cloud.
     */
    private fun addNoticeActiveRow() {
        if (tagCloudView == null) {
            ensureTagCloud()
        }

        PropertyView(context).also { propertyView ->
            propertyView.setTextFromResourceColored(R.string.notice_active, ContextCompat.getColor(context, R.color.oa_orange))
            tagCloudView?.addView(propertyView, LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * An empty list returns before any cloud is created. Properties whose createView returns null
     * are skipped, so the cloud can get fewer labels than the list has entries.
     */
    private fun addLabels(difficulties: List<DifficultyProperty>) {
        if (difficulties.isEmpty()) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        for (difficulty in difficulties) {
            difficulty.createView(context)?.also { view ->
                tagCloudView?.addView(view, LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    /**
     * Adds pre-sale first, then registration required, each only when its label is present, so
     * zero to two labels are added.
     */
    private fun addRegistrationRows(registrationInfo: RegistrationInfo?) {
        if (registrationInfo == null) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        if (registrationInfo.hasLabel(Label.PRE_SALE_AVAILABLE)) {
            PropertyView(context).also {
                it.setPropertyTextFromResource(
                    R.string.oaevent_preSaleAvailable,
                    ContextCompat.getColor(context, R.color.oa_gray_divider),
                    ContextCompat.getColor(context, R.color.oa_preregistration_required),
                )
                tagCloudView?.addView(it, LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))
            }
        }

        if (registrationInfo.hasLabel(Label.REGISTRATION_REQUIRED)) {
            PropertyView(context).also {
                it.setPropertyTextFromResource(
                    R.string.oaevent_registrationRequired,
                    ContextCompat.getColor(context, R.color.oa_gray_divider),
                    ContextCompat.getColor(context, R.color.oa_preregistration_required),
                )
                tagCloudView?.addView(it, LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    /**
     * On the first call this creates the seals row with 8 dp padding and a divider below it; later
     * calls empty the row. Either way it is then filled from the list.
     */
    private fun addSeals(seals: List<Tag>) {
        if (sealsLayout == null) {
            sealsLayout = LinearLayout(context).also {
                it.orientation = LinearLayout.HORIZONTAL
                val padding = DisplayUtils.dpToPixelSize(it.context, 8f)
                it.setPadding(padding, padding, padding, padding)
                addView(it)
                sealsDivider = DividerView(context, false, false).also { divider ->
                    addView(divider)
                }
            }
        } else {
            sealsLayout?.removeAllViews()
        }

        for (seal in seals) {
            // Seals for which TagIconFactory returns no icon are skipped. Each icon is a square of
            // seals_image_size with 5 dp padding at start and end.
            TagIconFactory.createTagIcon(context, seal)?.also { imageView ->
                val padding = DisplayUtils.dpToPixelSize(context, 5f)
                imageView.setPaddingRelative(padding, 0, padding, 0)
                val iconSize = resources.getDimensionPixelSize(R.dimen.seals_image_size)
                sealsLayout?.addView(imageView, LinearLayoutCompat.LayoutParams(iconSize, iconSize))
            }
        }

        // No icons, including an empty list, hides the row and its divider.
        val visibility = if (sealsLayout?.childCount == 0) View.GONE else View.VISIBLE
        sealsLayout?.visibility = visibility
        sealsDivider?.visibility = visibility
    }

    /**
     * Each info row adds two children, the key-value view and a divider under it, and both are
     * recorded for clearInfoRows.
     */
    private fun addInfoRow(infoLabel: String, infoText: String) {
        LayoutBuilder.createKeyValueView(context, infoLabel, infoText).also {
            this.infoViews.add(it)
            addView(it, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
        DividerView(context, false, false).also {
            this.infoViews.add(it)
            addView(it, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Removes only the recorded views, then forgets them, so a second call does nothing.
     */
    private fun clearInfoRows() {
        infoViews.forEach(::removeView)
        infoViews.clear()
    }

    // region Not handled
    override fun handle(accessibilityReport: AccessibilityReport) {
    }
    /**
     * These overloads, like the one above, write nothing and do not change visibility. The panel
     * keeps the state it had, which is hidden if no handled type has been shown yet, while load
     * has still emptied its info rows and labels.
     */
    override fun handle(avalancheReport: AvalancheReport) {
    }
    override fun handle(comment: Comment) {
    }
    override fun handle(customPage: CustomPage) {
    }
    override fun handle(document: Document) {
    }
    override fun handle(guide: Guide) {
    }
    override fun handle(image: Image) {
    }
    override fun handle(knowledgePage: KnowledgePage) {
    }
    override fun handle(landingPage: LandingPage) {
    }
    override fun handle(region: Region) {
    }
    override fun handle(socialGroup: SocialGroup) {
    }
    override fun handle(task: Task) {
    }
    override fun handle(user: User) {
    }
    // endregion
}

/*
 * The named forms in which OoiQuickFactsAndLabelsView fills the quick facts columns. Each line is an
 * optional icon, a text and the text read out for accessibility; the forms hand on to the view's
 * own setters. The view has no hyphenation and no per-line click of its own, so those flags keep
 * the text and the column listener as they are.
 */

/** Two lines, each with an optional icon ([line1Text1]), a text and its accessible description. */
private fun ThreeColumnQuickFactsView.setColumnDoubleLineText(
    columnPosition: ColumnPosition,
    @DrawableRes line1Text1: Int?, line1Text2: String, line1Text3: String?, line1Hyphenate: Boolean,
    @DrawableRes line2Text1: Int?, line2Text2: String, line2Text3: String?, line2Hyphenate: Boolean,
    line2Clickable: Boolean = false,
    gravity: Int = Gravity.START,
    clickListener: View.OnClickListener? = null,
) = setColumnDoubleLineText(
    column = columnPosition,
    firstIconRes = line1Text1, firstText = line1Text2, firstDescription = line1Text3, firstBold = true,
    secondIconRes = line2Text1, secondText = line2Text2, secondDescription = line2Text3, secondBold = false,
    gravity = gravity, listener = clickListener,
)

/** Two lines of text without icons; the first is emphasized. */
private fun ThreeColumnQuickFactsView.setColumnDoubleLineText(
    columnPosition: ColumnPosition,
    line1Text1InColor: String?, line1Text2InColor: String?, line1Hyphenate: Boolean,
    line2Text1InColor: String?, line2Text2InColor: String?, line2Hyphenate: Boolean,
    line2Clickable: Boolean = false,
    gravity: Int = Gravity.START,
    clickListener: View.OnClickListener? = null,
) = setColumnDoubleLineText(
    column = columnPosition,
    firstText = line1Text1InColor ?: "", firstDescription = line1Text2InColor, firstBold = true,
    secondText = line2Text1InColor ?: "", secondDescription = line2Text2InColor, secondBold = false,
    gravity = gravity, listener = clickListener,
)

/** One text ([text1]) with its accessible description ([text2]) and an optional icon. */
private fun ThreeColumnQuickFactsView.setColumnText(
    columnPosition: ColumnPosition,
    text1: String,
    text2: String? = null,
    hyphenate: Boolean = false,
    @DrawableRes iconRes: Int? = null,
    clickListener: View.OnClickListener? = null,
) = setColumnText(column = columnPosition, text = text1, description = text2, iconRes = iconRes, listener = clickListener)

/** A count with the text that names it; clickable when a listener is given. */
private fun ThreeColumnQuickFactsView.setColumnCountText(
    columnPosition: ColumnPosition,
    countText: String,
    countTextInfo: String,
    clickable: Boolean = false,
    clickListener: View.OnClickListener? = null,
) = setColumnCountText(column = columnPosition, count = countText, text = countTextInfo, listener = clickListener)

/**
 * A single button in the given column; the listener is passed through unchanged.
 */
private fun ThreeColumnQuickFactsView.setColumnButton(
    columnPosition: ColumnPosition,
    buttonText: String,
    buttonListener: View.OnClickListener?,
) = setColumnButton(column = columnPosition, buttonText = buttonText, listener = buttonListener)

/**
 * The rating column: the count is passed as ratingCount, together with the review listener.
 */
private fun ThreeColumnQuickFactsView.setColumnRating(
    columnPosition: ColumnPosition,
    rating: Double,
    count: Int,
    reviewButtonListener: View.OnClickListener?,
) = setColumnRating(column = columnPosition, rating = rating, ratingCount = count, listener = reviewButtonListener)
