/*
 * Renders one region's avalanche report in a LinearLayout that inflates its own layout and can
 * collapse down to a header. setupViews runs from init, looks up every child view and creates the
 * date formatter, so it comes before either bind method. bindAvalancheReport stores the report and
 * passes its current Report, title and source to bindReport. bindReport fills the danger icons,
 * exposition views, text sections and source link. bindAvalancheReport then builds a five-day
 * strip from the current report plus its history. Taps on the legend button, the source link and
 * any clickable day entry go to every registered AvalancheRegionListener, in the order the
 * listeners were added.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.content.image.ImageRequests
import com.zendelix.showcase.content.verbose.DangerLevelDescriber
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.getMainDanger
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.units.PlaceholderBuilder
import java.util.Date
import java.util.concurrent.TimeUnit

class AvalancheRegionView @JvmOverloads constructor(
    context: Context,
) : LinearLayout(context) {

    /**
     * Assigned at the end of setupViews, which init calls, so it is ready before any bind call. It
     * both parses report createdAt strings and formats millisecond timestamps.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * Set by bindAvalancheReport before the day strip is built. Its id is what onDayClick passes
     * to listeners, and a null id leaves every day entry unclickable.
     */
    private var avalancheReport: AvalancheReport? = null
    /**
     * Every view field is nullable and read with safe calls, so an id missing from the inflated
     * layout turns the matching update into a no-op.
     */
    private var headerView: TextView? = null
    private var detailsView: LinearLayout? = null
    private var firstDangerView: ConstraintLayout? = null
    private var firstDangerIcon: ImageView? = null
    private var firstDangerExposition: ExpositionView? = null
    private var secondDangerView: ConstraintLayout? = null
    private var secondDangerIcon: ImageView? = null
    private var secondDangerExposition: ExpositionView? = null
    private var sourceView: TextView? = null
    private var updatedAtView: TextView? = null
    private var legendButton: StandardButton? = null
    private var highlightsView: TextView? = null
    private var dangerLabel: TextView? = null
    private var dangerView: TextView? = null
    private var snowpackLabel: TextView? = null
    private var snowpackView: TextView? = null
    private var weatherLabel: TextView? = null
    private var weatherView: TextView? = null
    private var trendLabel: TextView? = null
    private var trendView: TextView? = null
    private var sourceLinkView: TextView? = null
    private var overallDangerView: TextView? = null
    private var dangerLevelContainer: LinearLayout? = null

    /**
     * Tracks whether detailsView is shown. The header click flips it through setExpanded.
     */
    private var expanded: Boolean = false

    /**
     * A plain list, so registering the same listener twice delivers each event to it twice.
     */
    private val listeners: ArrayList<AvalancheRegionListener> = ArrayList()

    /**
     * onAddNewClick fires from the legend button, onBuddySelected receives the source url, and
     * onDayClicked receives the report id and an index into the history.
     */
    interface AvalancheRegionListener {
        fun onAddNewClick()
        fun onBuddySelected(uri: String)
        fun onDayClicked(avalancheReportId: String, dayIndex: Int)
    }

    init {
        setupViews(context)
    }

    /**
     * attrs is not read. Inflating with this as root attaches the layout's children to this view,
     * and the findViewById lookups below depend on that.
     */
    fun setupViews(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.view_avalanche_region, this)

        headerView = findViewById(R.id.avalanche_region_header)
        detailsView = findViewById(R.id.avalanche_region_details)
        firstDangerView = findViewById(R.id.avalanche_region_first_danger)
        firstDangerIcon = findViewById(R.id.avalanche_region_first_danger_icon)
        firstDangerExposition =
            findViewById(R.id.avalanche_region_first_danger_exposition)
        secondDangerView = findViewById(R.id.avalanche_region_second_danger)
        secondDangerIcon = findViewById(R.id.avalanche_region_second_danger_icon)
        secondDangerExposition =
            findViewById(R.id.avalanche_region_second_danger_exposition)
        sourceView = findViewById(R.id.avalanche_region_source)
        updatedAtView = findViewById(R.id.avalanche_region_updated_at)
        legendButton = findViewById(R.id.avalanche_region_legend_btn)
        highlightsView =
            findViewById(R.id.avalanche_region_text_avalanche_highlights)
        dangerLabel =
            findViewById(R.id.avalanche_region_text_avalanche_danger_label)
        dangerView = findViewById(R.id.avalanche_region_text_avalanche_danger)
        snowpackLabel =
            findViewById(R.id.avalanche_region_text_snowpack_structure_label)
        snowpackView =
            findViewById(R.id.avalanche_region_text_snowpack_structure)
        weatherLabel =
            findViewById(R.id.avalanche_region_text_weather_label)
        weatherView =
            findViewById(R.id.avalanche_region_text_weather)
        trendLabel = findViewById(R.id.avalanche_region_text_trend_label)
        trendView = findViewById(R.id.avalanche_region_text_trend)
        sourceLinkView = findViewById(R.id.avalanche_region_source_link)
        overallDangerView = findViewById(R.id.avalanche_region_overall_danger_level_text)
        dangerLevelContainer = findViewById(R.id.avalanche_region_danger_level_container)

        // Both listeners are attached once here; expandPermanently later removes the header one.
        legendButton?.setOnClickListener { onLegendClick(it) }
        headerView?.setOnClickListener { onHeaderClick(it) }

        val formatter = FormatterFactory.FACTORY.create(context)
        dateFormatter = formatter.createDateFormatter()
    }

    private fun onLegendClick(view: View) {
        for (listener in listeners) listener.onAddNewClick()
    }

    private fun onHeaderClick(view: View) {
        setExpanded(!expanded)
    }

    /**
     * Keeps detailsView visibility and the header's trailing arrow in step with the flag: an up
     * arrow when open, a down arrow when closed. Only the end compound drawable is set, and the
     * other three are cleared to null.
     */
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            detailsView?.visibility = VISIBLE
            headerView?.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                context.getDrawable(R.drawable.ic_arrowhead_up_16dp), null
            )
        } else {
            detailsView?.visibility = GONE
            headerView?.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                context.getDrawable(R.drawable.ic_arrowhead_down_16dp), null
            )
        }
    }

    /**
     * Unlike setExpanded(true), this also detaches the header click listener and hides the header,
     * so tapping can no longer collapse the details. The arrow drawable is still set on the hidden
     * header.
     */
    fun expandPermanently() {
        headerView?.setOnClickListener(null)
        headerView?.visibility = GONE
        expanded = true
        detailsView?.visibility = VISIBLE
        headerView?.setCompoundDrawablesWithIntrinsicBounds(
            null, null,
            context.getDrawable(R.drawable.ic_arrowhead_up_16dp), null
        )
    }

    /**
     * Can be called on its own with any Report. It fills the header, source, last-modified line,
     * danger panels, text sections and source link, but not the day strip.
     */
    fun bindReport(report: Report, title: String, source: Source) {
        headerView?.text = title
        sourceView?.text = PlaceholderBuilder.ofResource(context, R.string.source_with_placeholder).putValue(source.name).text
        // createdAt is parsed with the shared formatter and reformatted with flag 17 before it
        // goes into the last-modified placeholder string.
        val timestamp = dateFormatter.parseDate(report.valid.createdAt).formatDateTime(17)
        updatedAtView?.text = PlaceholderBuilder.ofResource(context, R.string.last_modified_with_placeholder).putValue(timestamp).text

        // The first panel shows the forenoon danger and the second the afternoon danger.
        // firstOrNull means that only the first entry per daytime is used when several share one.
        val forenoonDanger = report.dangers.firstOrNull { it.daytime == Daytime.FORENOON }
        if (forenoonDanger != null) {
            firstDangerView?.visibility = VISIBLE
            firstDangerIcon?.let {
                it.contentDescription = DangerLevelDescriber.describe(context, forenoonDanger.dangerLevels)
                // The content description is a text summary from DangerLevelDescriber, while the
                // icon comes from an image request built from the bottom level, top level and
                // altitude.
                ImageRequests.createAvalancheIconRequest(
                    context,
                    OAGlide.with(this),
                    forenoonDanger.dangerLevels.bottom,
                    forenoonDanger.dangerLevels.top,
                    forenoonDanger.dangerLevels.altitude
                )
                    .into(it)
            }
        } else {
            firstDangerView?.visibility = GONE
        }
        // The exposition view is cleared and redrawn only when this danger has an exposition.
        forenoonDanger?.exposition?.let { exposition ->
            firstDangerExposition?.hideAll()
            firstDangerExposition?.showExpositions(exposition, true)
        }

        val afternoonDanger = report.dangers.firstOrNull { it.daytime == Daytime.AFTERNOON }
        if (afternoonDanger != null) {
            secondDangerView?.visibility = VISIBLE
            secondDangerIcon?.let {
                it.contentDescription = DangerLevelDescriber.describe(context, afternoonDanger.dangerLevels)
                ImageRequests.createAvalancheIconRequest(
                    context,
                    OAGlide.with(this),
                    afternoonDanger.dangerLevels.bottom,
                    afternoonDanger.dangerLevels.top,
                    afternoonDanger.dangerLevels.altitude
                )
                    .into(it)
            }
        } else {
            secondDangerView?.visibility = GONE
        }
        afternoonDanger?.exposition?.let { exposition ->
            secondDangerExposition?.hideAll()
            secondDangerExposition?.showExpositions(exposition, true)
        }

        // Show the all-day danger only if there is neither a forenoon nor an afternoon danger
        if (forenoonDanger == null && afternoonDanger == null) {
            // Reuses the first panel and retitles it with R.string.fullTime. For example, a report
            // with only an ALLDAY danger shows this single panel, and the second panel stays
            // hidden by the afternoon branch above.
            val commonDanger = report.dangers.firstOrNull { it.daytime == Daytime.ALLDAY }
            if (commonDanger != null) {
                firstDangerView?.visibility = VISIBLE
                findViewById<TextView>(R.id.avalanche_region_first_danger_title)?.text = context.getString(R.string.fullTime)
                firstDangerIcon?.let {
                    it.contentDescription = DangerLevelDescriber.describe(context, commonDanger.dangerLevels)
                    ImageRequests.createAvalancheIconRequest(
                        context,
                        OAGlide.with(this),
                        commonDanger.dangerLevels.bottom,
                        commonDanger.dangerLevels.top,
                        commonDanger.dangerLevels.altitude
                    )
                        .into(it)
                }
            } else {
                firstDangerView?.visibility = GONE
            }
            commonDanger?.exposition?.let { exposition ->
                firstDangerExposition?.hideAll()
                firstDangerExposition?.showExpositions(exposition, true)
            }
        }

        // With no texts at all, the section labels and texts are hidden. When texts exist, each section
        // is shown or hidden on its own by whether its text is empty.
        report.texts?.run {
            // highlights has no label view, so null is passed and only its text view is toggled.
            bindOptionalText(highlights, null, highlightsView)
            bindOptionalText(avalancheDanger, dangerLabel, dangerView)
            bindOptionalText(snowpackStructure, snowpackLabel, snowpackView)
            bindOptionalText(weatherDescription, weatherLabel, weatherView)
            bindOptionalText(trend, trendLabel, trendView)
        } ?: run {
            dangerLabel?.visibility = GONE
            snowpackLabel?.visibility = GONE
            weatherLabel?.visibility = GONE
            trendLabel?.visibility = GONE
            highlightsView?.visibility = GONE
            dangerView?.visibility = GONE
            snowpackView?.visibility = GONE
            weatherView?.visibility = GONE
            trendView?.visibility = GONE
        }

        // The link is shown only when name and url are both non-blank, because the name becomes
        // the link text and a click forwards the url.
        if (!source.name.isNullOrBlank() && !source.url.isNullOrBlank()) {
            sourceLinkView?.visibility = VISIBLE
            sourceLinkView?.text = source.name
            sourceLinkView?.setOnClickListener { onSourceClick(source, it) }
        } else {
            sourceLinkView?.visibility = GONE
        }
    }

    /**
     * Sends source.url to each listener's onBuddySelected. The view argument is not used.
     */
    private fun onSourceClick(source: Source, view: View) {
        for (listener in listeners) listener.onBuddySelected(source.url)
    }

    /**
     * Binds the report first, then builds the day strip only when history has at least one entry.
     */
    fun bindAvalancheReport(avalancheReport: AvalancheReport) {
        this.avalancheReport = avalancheReport
        bindReport(avalancheReport.report, avalancheReport.title, avalancheReport.meta.source)

        val historyList = avalancheReport.history
        if (historyList.firstOrNull() != null) {
            findViewById<View>(R.id.avalanche_region_overall_danger_level_divider)?.visibility = VISIBLE
            findViewById<View>(R.id.avalanche_region_overall_danger_level)?.visibility = VISIBLE
            overallDangerView?.visibility = VISIBLE
            dangerLevelContainer?.visibility = VISIBLE

            // The current report comes first, followed by history in its given order. firstOrNull
            // in the loop therefore prefers the current report when it shares a day with a history
            // entry, and onDayClick relies on these positions.
            val allReports = arrayListOf(avalancheReport.report)
            allReports.addAll(avalancheReport.history)

            // The window ends now and starts exactly four days earlier. If now is day D at 10:00,
            // fromMillis is D-4 at 10:00, and the five entries cover D-4 through D.
            val toMillis = Date().time
            val fromMillis = toMillis - TimeUnit.DAYS.toMillis(4)
            var dayMillis = fromMillis
            dangerLevelContainer?.removeAllViews()

            // One entry per day, from four days ago up to today
            for (i in 0 until 5) {
                val viewToAdd = AvalancheDangerLevelView(context)
                // A report matches a day when its createdAt and the day's millis give the same
                // string under format flag 16, so matching compares formatted text rather than raw
                // times.
                val matchingReportForDay =
                    allReports.firstOrNull { report ->
                        dateFormatter.parseDate(report.valid.createdAt)
                            .formatDateTime(16) == dateFormatter.dateFromMillis(dayMillis)
                            .formatDateTime(16)
                    }
                var dayClickable = false
                if (matchingReportForDay != null) {
                    val mainDanger = getMainDanger(matchingReportForDay)
                    // Takes the higher of the main danger's bottom and top levels, so bottom 2 and
                    // top 3 gives 3. With no main danger the level is -1.
                    val level = mainDanger?.let { maxOf(it.dangerLevels.bottom, it.dangerLevels.top) } ?: -1
                    viewToAdd.updateLevel(false, level, formatCreatedAt(matchingReportForDay.valid.createdAt))
                    // The entry becomes clickable only when the stored report has an id. Without
                    // one, the entry is treated like a day with no report.
                    this.avalancheReport?.id?.let {
                        viewToAdd.setOnClickListener { view ->
                            onDayClick(it, allReports, matchingReportForDay, view)
                        }
                        dayClickable = true
                    }
                }
                // Runs for days with no report and also for matched days without an id. In the
                // second case it overwrites the earlier update with level 0 and the day's own
                // date.
                if (!dayClickable) viewToAdd.updateLevel(false, 0, formatTimestamp(dayMillis))
                // The last entry gets the today title instead of advancing, so dayMillis ends
                // equal to toMillis. The other four steps each add exactly one day.
                if (i == 4) viewToAdd.setTitle(context.resources.getString(R.string.today))
                else dayMillis += TimeUnit.DAYS.toMillis(1)

                // Entries are appended to the container, which is cleared before the loop.
                dangerLevelContainer?.addView(viewToAdd)
            }

            // Title of the strip: review_from_to wraps a range string whose first value is
            // fromMillis formatted with flag 16 and whose second is toMillis formatted with flag
            // 20.
            overallDangerView?.text =
                PlaceholderBuilder.ofResource(context, R.string.review_from_to)
                    .putValue(
                        PlaceholderBuilder.ofResource(context, R.string.payment_date_from_to)
                            .putFirst(
                                dateFormatter.dateFromMillis(fromMillis)
                                    .formatDateTime(16)
                            )
                            .putSecond(
                                dateFormatter.dateFromMillis(toMillis)
                                    .formatDateTime(20)
                            )
                            .text
                    )
                    .text
        }
    }

    /**
     * dayOffset is the report's position in the combined list minus one, so the current report
     * gives -1 and the first history entry gives 0. With history [h0, h1], allReports is [current,
     * h0, h1], and tapping h1 sends 1. indexOf compares with equals, so when two entries are equal
     * the earlier index is sent.
     */
    private fun onDayClick(avalancheId: String, avalancheList: ArrayList<Report>, today: Report, view: View) {
        val dayOffset = avalancheList.indexOf(today) - 1
        for (listener in listeners) {
            listener.onDayClicked(avalancheId, dayOffset)
        }
    }

    /**
     * formatCreatedAt and formatTimestamp use the same flag, so matched and unmatched day entries
     * get labels in the same format.
     */
    private fun formatCreatedAt(createdAt: String): String {
        return dateFormatter.parseDate(createdAt).formatDateTime(32770)
    }

    private fun formatTimestamp(timestamp: Long): String {
        return dateFormatter.dateFromMillis(timestamp).formatDateTime(32770)
    }

    /**
     * Null and empty text both hide the label and the text view. Whitespace-only text counts as
     * non-empty and is shown through TextViewUtils.setTextWithLinks with false as its last
     * argument.
     */
    private fun bindOptionalText(text: String?, label: TextView?, view: TextView?) {
        if (!text.isNullOrEmpty()) {
            label?.visibility = VISIBLE
            view?.visibility = VISIBLE
            TextViewUtils.setTextWithLinks(view, text, false)
        } else {
            label?.visibility = GONE
            view?.visibility = GONE
        }
    }

    /**
     * There is no duplicate check, and each added listener receives every later event.
     */
    fun addListener(newListener: AvalancheRegionListener) {
        listeners.add(newListener)
    }
}
