/*
 * Shows the statistics of a recorded track: an elevation profile, the highest and lowest point,
 * the creation date and time, total and track distance, section shares, durations and speeds. In
 * init the view inflates its layout, looks up each child once and then stays GONE until content
 * arrives. A caller first passes a formatter factory through load, which then lets the detailed
 * object dispatch itself back to one of the handle overloads. Only the Track overload fills the
 * view; every other overload does nothing. Each value row is hidden when its metric is null or not
 * positive, so only known figures appear.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.format.formatValue
import com.zendelix.format.parseDate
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
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView
import com.zendelix.units.ValueFormatter

/**
 * Acts as a visitor over detailed content, with one handle overload per type from
 * OoiDetailedAction, and as ActionHandlerAware so a DetailedCallback can be passed on to the
 * elevation profile.
 */
class TrackStatisticsView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    OoiDetailedAction,
    ActionHandlerAware {

    /**
     * Headline over the duration rows (layout id times). It is distinct from timeTextView, which
     * shows the clock time at which the track was created.
     */
    private lateinit var timeTextview: TextView
    private lateinit var flatTimeTextView: TextView
    private lateinit var downHillTimeTextView: TextView
    private lateinit var upHillTimeTextView: TextView
    private lateinit var trackingTimeTextView: TextView
    private lateinit var movingTimeTextView: TextView
    /**
     * Row containers around the TextViews of the same name; hiding one hides both the label and
     * the value of that row.
     */
    private lateinit var flatTimeLayout: ViewGroup
    private lateinit var downHillTimeLayout: ViewGroup
    private lateinit var upHillTimeLayout: ViewGroup
    private lateinit var trackingTimeLayout: ViewGroup
    private lateinit var movingTimeLayout: ViewGroup
    private lateinit var averageSpeedTextView: TextView
    private lateinit var maximumSpeedTextView: TextView
    private lateinit var averageSpeedUphillTextView: TextView
    private lateinit var averageSpeedDownhillTextView: TextView
    private lateinit var averageSpeedFlatTextView: TextView
    private lateinit var averageSpeedLayout: ViewGroup
    private lateinit var maximumSpeedLayout: ViewGroup
    private lateinit var averageSpeedUphillLayout: ViewGroup
    private lateinit var averageSpeedDownhillLayout: ViewGroup
    private lateinit var averageSpeedFlatLayout: ViewGroup
    private lateinit var sectionUphillTextView: TextView
    private lateinit var sectionDownhillTextView: TextView
    private lateinit var sectionFlatTextView: TextView
    private lateinit var sectionUphillLayout: ViewGroup
    private lateinit var sectionDownhillLayout: ViewGroup
    private lateinit var sectionFlatLayout: ViewGroup
    private lateinit var trackDistanceLayout: ViewGroup
    private lateinit var trackDistanceTextView: TextView
    private lateinit var totalDistanceTextView: TextView
    private lateinit var lowestPointTextView: TextView
    private lateinit var highestPointTextView: TextView
    private lateinit var timeLayout: ViewGroup
    /**
     * Clock time of the track's creation; it is hidden together with dateLayout and the headline
     * when no createdAt timestamp exists.
     */
    private lateinit var timeTextView: TextView
    private lateinit var dateLayout: ViewGroup
    private lateinit var dateTextView: TextView
    /**
     * Headline over the creation date and time, hidden with them so it never stands alone.
     */
    private lateinit var createdOnHeadline: TextView

    private lateinit var elevationProfileView: ElevationProfileView

    /**
     * Set by load; while it is null, handle(Track) returns at once and the view stays hidden.
     */
    private var formatter: FormatterFactory? = null
    /**
     * Kept from setActionHandler; the same listener is also handed to the elevation profile.
     */
    private var verboseActionListener: DetailedCallback? = null

    /**
     * Runs in the constructor, so every lateinit view is assigned before setActionHandler or
     * handle can touch it.
     */
    init {
        initViews(context)
    }

    /**
     * Depends on elevationProfileView already being found, which init guarantees.
     */
    override fun setActionHandler(listener: DetailedCallback) {
        verboseActionListener = listener
        elevationProfileView.setVerboseActionListener(listener)
    }

    /**
     * The formatter must be stored before apply is called, because the handle(Track) overload
     * reached through apply returns early while formatter is null.
     */
    override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        this.formatter = formatter
        detailed.apply(this)
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the inflated children directly to this
        // ConstraintLayout, which is why findViewById below works on this view.
        inflate(context, R.layout.ooi_detailed_module_track_statistics, this)
        elevationProfileView = findViewById(R.id.track_statistics_elevation_profile)
        elevationProfileView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_transparent))
        createdOnHeadline = findViewById(R.id.created_at_headline)
        dateTextView = findViewById(R.id.track_statistics_date)
        dateLayout = findViewById(R.id.date_layout)
        timeTextView = findViewById(R.id.track_statistics_time)
        timeLayout = findViewById(R.id.time_layout)
        sectionUphillLayout = findViewById(R.id.section_uphill_layout)
        sectionDownhillLayout = findViewById(R.id.section_downhill_layout)
        sectionFlatLayout = findViewById(R.id.section_flat_layout)
        highestPointTextView = findViewById(R.id.track_statistics_highest_point)
        totalDistanceTextView = findViewById(R.id.total_distance)
        trackDistanceTextView = findViewById(R.id.track_distance)
        trackDistanceLayout = findViewById(R.id.layout_track_distance)
        lowestPointTextView = findViewById(R.id.track_statistics_lowest_point)
        sectionUphillTextView = findViewById(R.id.track_statistics_section_uphill)
        sectionDownhillTextView = findViewById(R.id.track_statistics_section_downhill)
        sectionFlatTextView = findViewById(R.id.track_statistics_section_flat)
        averageSpeedLayout = findViewById(R.id.track_average_speed_layout)
        maximumSpeedLayout = findViewById(R.id.track_maximum_speed_layout)
        averageSpeedUphillLayout = findViewById(R.id.average_speed_uphill_layout)
        averageSpeedDownhillLayout = findViewById(R.id.average_speed_downhill_layout)
        averageSpeedFlatLayout = findViewById(R.id.average_speed_flat_layout)
        averageSpeedTextView = findViewById(R.id.track_statistics_average_speed)
        maximumSpeedTextView = findViewById(R.id.track_statistics_maximum_speed)
        averageSpeedUphillTextView = findViewById(R.id.track_statistics_average_speed_uphill)
        averageSpeedDownhillTextView = findViewById(R.id.track_statistics_average_speed_downhill)
        averageSpeedFlatTextView = findViewById(R.id.track_statistics_average_speed_flat)
        timeTextview = findViewById(R.id.times)
        movingTimeLayout = findViewById(R.id.moving_time_layout)
        trackingTimeLayout = findViewById(R.id.track_tracking_time_layout)
        upHillTimeLayout = findViewById(R.id.uphill_time_layout)
        downHillTimeLayout = findViewById(R.id.downhill_time_layout)
        flatTimeLayout = findViewById(R.id.flat_time_layout)
        movingTimeTextView = findViewById(R.id.track_moving_time)
        trackingTimeTextView = findViewById(R.id.track_tracking_time)
        upHillTimeTextView = findViewById(R.id.track_time_upHill)
        downHillTimeTextView = findViewById(R.id.track_time_downHill)
        flatTimeTextView = findViewById(R.id.track_time_flat)
        // Starts GONE so a module with no track takes no space; only handle(Track) switches it to
        // VISIBLE.
        visibility = View.GONE
    }

    /**
     * Rows are only ever hidden in this method, never made visible again, except
     * trackDistanceLayout. If it is called a second time with another track, rows hidden by the
     * first call stay hidden.
     */
    override fun handle(track: Track) {
        // Shadows the field with a non-null local so the formatter calls below need no null
        // checks.
        val formatter = this.formatter ?: return
        this.visibility = View.VISIBLE

        elevationProfileView.setData(track)
        // Dash placeholder shown for the highest and lowest point when the track has no elevation
        // metrics.
        val noData = this.context.getString(R.string.text_dash)
        // Both altitude rows read the same elevation object, so a missing object puts the dash in
        // both, while the rows themselves stay visible.
        highestPointTextView.text = track.metrics?.elevation?.let {
            formatter.createElevationFormatter().formatAltitude(it.maxAltitude).format()
        } ?: noData
        lowestPointTextView.text = track.metrics?.elevation?.let {
            formatter.createElevationFormatter().formatAltitude(it.minAltitude).format()
        } ?: noData

        // createdAt is parsed once by the date formatter, and the result is formatted twice below
        // with different DateUtils flags.
        track.meta?.timestamp?.createdAt?.let {
            val formattedDate = formatter.createDateFormatter().parseDate(it)
            // Date only, with the year and in numeric form.
            dateTextView.text = formattedDate.formatDateTime(
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
            )
            // Time only; FORMAT_SHOW_DATE is absent here, so no date appears in this row.
            timeTextView.text = formattedDate.formatDateTime(
                DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NUMERIC_DATE
            )

        } ?: run {
            // With no creation timestamp, the date row, the time row and their headline all
            // disappear together.
            dateLayout.visibility = View.GONE
            timeLayout.visibility = View.GONE
            createdOnHeadline.visibility = View.GONE
        }

        (track.metrics?.distance?.total ?: track.metrics?.length)?.toDouble()?.let { totalDistance ->
            totalDistanceTextView.text =
                formatter.createDistanceFormatter().formatValue(totalDistance)
                    .format(ValueFormatter.oneDecimal())

            // totalDistance comes from distance.total or, if that is null, from metrics.length.
            // When both are null, this whole block is skipped, section rows included, and those
            // rows are left as the layout defines them. When present, the track distance is the
            // only row this method ever sets to VISIBLE.
            track.metrics?.distance?.track?.let { distance ->
                trackDistanceLayout.visibility = View.VISIBLE
                trackDistanceTextView.text =
                    formatter.createDistanceFormatter().formatValue(distance.toDouble())
                        .format(ValueFormatter.oneDecimal())
            }

            // section shares are the part of the total distance in percent, capped at 100
            val upHillDistance = track.metrics?.distance?.upHill
            // Share of the total in percent. For example, an uphill distance of 3200 over a total
            // of 8000 gives 40.0, while 9000 over 8000 gives 112.5, which is capped to 100. A null
            // or non-positive uphill distance hides the row.
            if (upHillDistance != null && upHillDistance > 0) {
                val percentageFormatted =
                    formatter.createPercentFormatter().setPercent(((upHillDistance / totalDistance) * 100.0).coerceAtMost(100.0))
                sectionUphillTextView.text = percentageFormatted.formatDefault()
            } else {
                sectionUphillLayout.visibility = View.GONE
            }

            val downHillDistance = track.metrics?.distance?.downHill
            // Same rule for downhill. Each share is computed independently, so the three shown
            // percentages need not add up to 100.
            if (downHillDistance != null && downHillDistance > 0) {
                val percentageFormatted =
                    formatter.createPercentFormatter().setPercent(((downHillDistance / totalDistance) * 100.0).coerceAtMost(100.0))
                sectionDownhillTextView.text = percentageFormatted.formatDefault()
            } else {
                sectionDownhillLayout.visibility = View.GONE
            }

            val flatDistance = track.metrics?.distance?.flat
            // Same rule for flat sections; a fresh percent formatter is created for each share.
            if (flatDistance != null && flatDistance > 0) {
                val percentageFormatted =
                    formatter.createPercentFormatter().setPercent(((flatDistance / totalDistance) * 100.0).coerceAtMost(100.0))
                sectionFlatTextView.text = percentageFormatted.formatDefault()
            } else {
                sectionFlatLayout.visibility = View.GONE
            }
        }

        // time
        val movingTime = track.metrics?.duration?.moving
        // A moving time that is null or not above zero hides its row; otherwise the factory's time
        // formatter turns the value into a duration text.
        if (movingTime != null && movingTime > 0.0) {
            movingTimeTextView.text = formatter.createTimeFormatter().fromValue(movingTime).formatDuration()
        } else {
            movingTimeLayout.visibility = View.GONE
        }
        // duration.minimal is what the tracking time row shows.
        val trackingTime = track.metrics?.duration?.minimal
        if (trackingTime != null && trackingTime > 0.0) {
            trackingTimeTextView.text = formatter.createTimeFormatter().fromValue(trackingTime).formatDuration()
        } else {
            trackingTimeLayout.visibility = View.GONE
        }
        // Uphill, downhill and flat durations follow the same null-or-not-positive rule, each
        // through a new time formatter.
        val uphillTime = track.metrics?.duration?.upHill
        if (uphillTime != null && uphillTime > 0.0) {
            upHillTimeTextView.text = formatter.createTimeFormatter().fromValue(uphillTime).formatDuration()
        } else {
            upHillTimeLayout.visibility = View.GONE
        }
        val downhillTime = track.metrics?.duration?.downHill
        if (downhillTime != null && downhillTime > 0.0) {
            downHillTimeTextView.text = formatter.createTimeFormatter().fromValue(downhillTime).formatDuration()
        } else {
            downHillTimeLayout.visibility = View.GONE
        }
        val flatTime = track.metrics?.duration?.flat
        if (flatTime != null && flatTime > 0.0) {
            flatTimeTextView.text = formatter.createTimeFormatter().fromValue(flatTime).formatDuration()
        } else {
            flatTimeLayout.visibility = View.GONE
        }
        // The duration headline is hidden only when all five values are null. A value of 0.0 hides
        // its own row but does not count here, so the headline can remain above rows that are all
        // hidden.
        if (movingTime == null &&
            trackingTime == null &&
            uphillTime == null &&
            downhillTime == null &&
            flatTime == null) {
            // Only the headline is hidden here; each row was already handled above.
            timeTextview.visibility = View.GONE
        }

        // speed
        val averageSpeed = track.metrics?.speed?.average
        // Speeds are formatted through the slope formatter from the factory with setSlope and
        // formatDefault. A speed that is null or not above zero hides its row.
        if (averageSpeed != null && averageSpeed > 0.0) {
            averageSpeedTextView.text = formatter.createSlopeFormatter().setSlope(averageSpeed).formatDefault()
        } else {
            averageSpeedLayout.visibility = View.GONE
        }
        // Maximum speed uses the same formatter path and the same hiding rule as the average.
        val maximumSpeed = track.metrics?.speed?.max
        if (maximumSpeed != null && maximumSpeed > 0.0) {
            maximumSpeedTextView.text = formatter.createSlopeFormatter().setSlope(maximumSpeed).formatDefault()
        } else {
            maximumSpeedLayout.visibility = View.GONE
        }
        // The uphill, downhill and flat average speeds below repeat that pattern, each with its
        // own row container.
        val averageUphillSpeed = track.metrics?.speed?.upHill
        if (averageUphillSpeed != null && averageUphillSpeed > 0.0) {
            averageSpeedUphillTextView.text = formatter.createSlopeFormatter().setSlope(averageUphillSpeed).formatDefault()
        } else {
            averageSpeedUphillLayout.visibility = View.GONE
        }
        val averageDownhillSpeed = track.metrics?.speed?.downHill
        if (averageDownhillSpeed != null && averageDownhillSpeed > 0.0) {
            averageSpeedDownhillTextView.text = formatter.createSlopeFormatter().setSlope(averageDownhillSpeed).formatDefault()
        } else {
            averageSpeedDownhillLayout.visibility = View.GONE
        }
        val averageFlatSpeed = track.metrics?.speed?.flat
        if (averageFlatSpeed != null && averageFlatSpeed > 0.0) {
            averageSpeedFlatTextView.text = formatter.createSlopeFormatter().setSlope(averageFlatSpeed).formatDefault()
        } else {
            averageSpeedFlatLayout.visibility = View.GONE
        }
    }

    /**
     * Every content type other than Track is ignored. The module then stays GONE from init unless
     * an earlier handle(Track) call made it visible.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    override fun handle(avalancheReport: AvalancheReport) {
    }

    override fun handle(basket: Basket) {
    }

    override fun handle(challenge: Challenge) {
    }

    override fun handle(comment: Comment) {
    }

    override fun handle(condition: Condition) {
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(document: Document) {
    }

    override fun handle(event: Event) {
    }

    override fun handle(facility: Facility) {
    }

    override fun handle(gastronomy: Gastronomy) {
    }

    override fun handle(guide: Guide) {
    }

    override fun handle(hut: Hut) {
    }

    override fun handle(image: Image) {
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    override fun handle(literature: Literature) {
    }

    override fun handle(lodging: Lodging) {
    }

    override fun handle(offer: Offer) {
    }

    override fun handle(organization: Organization) {
    }

    override fun handle(poi: Poi) {
    }

    override fun handle(region: Region) {
    }

    override fun handle(skiResort: SkiResort) {
    }

    override fun handle(socialGroup: SocialGroup) {
    }

    override fun handle(story: Story) {
    }

    override fun handle(task: Task) {
    }

    /**
     * Tours are ignored here too; only a Track fills this view, even though a tour may carry
     * similar metrics.
     */
    override fun handle(tour: Tour) {
    }

    override fun handle(user: User) {
    }

    /**
     * Last of the empty overloads required by OoiDetailedAction.
     */
    override fun handle(webcam: Webcam) {
    }

}
