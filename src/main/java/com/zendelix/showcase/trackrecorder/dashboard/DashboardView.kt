/*
 * Shows a dashboard of up to four cells, each filled with a view built by a CellType constant, and
 * forwards live recording data and route progress to those views. Construction inflates the
 * container layout, looks up the cells, the dividers and the two column layouts, and can fill
 * cells from a list. update hands a RouteCourse to each child that implements RouteCourseView, and
 * bind hands a DataCollectorBundle to each child that implements TextValueBinder, so every cell
 * refreshes from whichever source it understands. After each cell change, the visibility of cells
 * and dividers and the layout weights are recomputed from which cells hold a view.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.format.formatAltitudeAs
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.formatDistance
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.routecourse.CallbackRouteCourseView
import com.zendelix.showcase.routecourse.RouteCourseCrossingView
import com.zendelix.showcase.routecourse.RouteCourseView

/**
 * views gives the initial cell types by position, 0 to 3; a null list or a null entry leaves that
 * cell as the layout defines it.
 */
class DashboardView(
    context: Context,
    views: List<CellType?>?
) : LinearLayout(context),
    RouteCourseView, TextValueBinder {

    /**
     * Holds cells 0 and 1. Its weightSum is switched between 2 and 1 depending on whether both of
     * those cells are visible.
     */
    private lateinit var startCellLayout: LinearLayout
    /**
     * Holds cells 2 and 3, with the same weightSum rule as startCellLayout.
     */
    private lateinit var endCellLayout: LinearLayout

    /**
     * The order here defines the indices used by setCells and setCellView. updateCellVisibility
     * reads positions 0 to 3 directly, so it needs exactly four entries.
     */
    private lateinit var cells: Array<FrameLayout>

    private lateinit var dividerVertical: View
    private lateinit var dividerHorizontalStart: View
    private lateinit var dividerHorizontalEnd: View

    /**
     * setUpViews must run here because every lateinit field is first assigned there; update and
     * bind read cells without any check.
     */
    init {
        setUpViews(context, views)
    }

    fun setUpViews(context: Context, views: List<CellType?>?) {
        // Passing this as the root attaches the inflated children to this view, so the
        // findViewById calls below can find them.
        inflate(context, R.layout.view_route_course_view_container, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))
        orientation = HORIZONTAL
        weightSum = 2F

        startCellLayout = findViewById(R.id.start_cell_layout)
        endCellLayout = findViewById(R.id.end_cell_layout)

        cells = arrayOf(
            findViewById(R.id.cell_one),
            findViewById(R.id.cell_two),
            findViewById(R.id.cell_three),
            findViewById(R.id.cell_four)
        )

        dividerVertical = findViewById(R.id.divider_vertical)
        dividerHorizontalStart = findViewById(R.id.divider_horizontal_start)
        dividerHorizontalEnd = findViewById(R.id.divider_horizontal_end)

        // When views is null, updateCellVisibility never runs, so cells and dividers keep the
        // visibility the layout gives them until the first setCellView call.
        views?.let { setCells(it) }
    }

    override fun update(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        routeCourse: RouteCourse
    ) {
        // Only direct children returned by getChildViews are checked; children that do not
        // implement RouteCourseView, for example the plain data views, are skipped.
        for (cell in cells.indices) {
            cells[cell].getChildViews().forEach { childView ->
                if (childView is RouteCourseView) {
                    childView.update(oa, glideRequests, formatter, routeCourse)
                }
            }
        }
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        dataCollectorBundle: DataCollectorBundle
    ) {
        // The same walk as in update, but it only reaches children that implement TextValueBinder,
        // so route-based cells are not touched by recording data.
        for (cell in cells.indices) {
            cells[cell].getChildViews().forEach { childView ->
                if (childView is TextValueBinder) {
                    childView.bind(oa, glideRequests, formatter, dataCollectorBundle)
                }
            }
        }
    }

    /**
     * Entries are applied by list position. For example, listOf(null, CROSSING_VIEW) fills only
     * cell 1. An entry at position 4 or higher makes setCellView throw.
     */
    fun setCells(cells: List<CellType?>) {
        // A null entry is an empty slot: that cell keeps its content.
        cells.forEachIndexed { index, type -> type?.let { setCellView(index, it) } }
    }

    fun setCellView(index: Int, viewType: CellType) {
        // The view is created before the index is checked, so with an invalid index a view is
        // built and then discarded when the exception is thrown.
        val createdView = viewType.createView(context)

        // getOrNull turns an index outside 0..3 into null, and the elvis operator turns that null
        // into the IllegalArgumentException. removeAllViews makes the new view replace, not stack
        // on, any earlier one.
        cells.getOrNull(index)
            ?.also { cell ->
                cell.removeAllViews()
                cell.addView(
                    createdView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                )
            } ?: throw IllegalArgumentException("Cell index must be in [0,3]")

        // Runs on every call, so setCells with four entries recomputes the visibility state four
        // times. Only the last pass determines the final state.
        updateCellVisibility()
    }

    // Hides empty cells and adapts dividers and weights to the cells that remain visible
    private fun updateCellVisibility() {
        cells.forEach { frameLayout ->
            frameLayout.visibility = if (frameLayout.childCount == 0) View.GONE else View.VISIBLE
        }

        val cellOneVisible = cells[0].visibility == View.VISIBLE
        val cellTwoVisible = cells[1].visibility == View.VISIBLE
        val cellThreeVisible = cells[2].visibility == View.VISIBLE
        val cellFourVisible = cells[3].visibility == View.VISIBLE

        // A horizontal divider is shown only between two visible cells of the same column.
        // Example: cells 0, 1 and 2 filled and cell 3 empty gives a visible start divider and a
        // hidden end divider.
        dividerHorizontalStart.visibility =
            if (cellOneVisible && cellTwoVisible) View.VISIBLE else View.GONE
        dividerHorizontalEnd.visibility =
            if (cellThreeVisible && cellFourVisible) View.VISIBLE else View.GONE

        // The vertical divider is hidden as soon as either column has no visible cell. Example:
        // only cells 0 and 1 filled means 2 and 3 are both gone, so the divider is hidden.
        dividerVertical.visibility =
            if ((!cellOneVisible && !cellTwoVisible) || (!cellThreeVisible && !cellFourVisible)) View.GONE
            else View.VISIBLE

        startCellLayout.weightSum = if (cellOneVisible && cellTwoVisible) 2F else 1F
        endCellLayout.weightSum = if (cellThreeVisible && cellFourVisible) 2F else 1F

        // This uses the same condition as the vertical divider. If one column is empty, the outer
        // weightSum drops from 2 to 1.
        weightSum = if ((!cellOneVisible && !cellTwoVisible) || (!cellThreeVisible && !cellFourVisible)) 1F else 2F
    }

    /**
     * Each constant builds a new view on every createView call. A cell view never shares instances
     * with other cells.
     */
    enum class CellType {
        CURRENT_SPEED_VIEW {
            override fun createView(context: Context): View {
                // The lambda receives the value TextView, the current bundle and the formatter
                // factory on each bind, and rewrites the text from currentSpeed.
                return CallbackTextValueView(
                    context,
                    R.string.nav_dashboard_label_currentspeed,
                    R.drawable.ic_speedometer_16dp
                ) { textView, dataCollectorBundle, formatterFactory ->
                    textView.text = formatterFactory.createSlopeFormatter()
                        .setSlopeFromRaw(dataCollectorBundle.currentSpeed)
                        .formatDefault()
                    // The spoken description is the accessibility prefix followed by the already
                    // formatted display text.
                    textView.contentDescription =
                        context.getString(R.string.accessibility_current_speed) + " " + textView.text
                }
            }
        },
        AVERAGE_SPEED_VIEW {
            override fun createView(context: Context): View {
                return CallbackTextValueView(
                    context,
                    R.string.nav_dashboard_label_avrgspeed,
                    R.drawable.ic_average_16dp
                ) { textView, dataCollectorBundle, formatterFactory ->
                    textView.text = formatterFactory.createSlopeFormatter()
                        .setSlopeFromRaw(dataCollectorBundle.averageSpeed)
                        .formatDefault()
                    textView.contentDescription =
                        context.getString(R.string.accessibility_average_speed) + " " + textView.text
                }
            }
        },
        MOVING_TIME_VIEW {
            override fun createView(context: Context): View {
                return CallbackTextValueView(
                    context,
                    R.string.nav_dashboard_label_movtime,
                    R.drawable.ic_clock_16dp
                ) { textView, dataCollectorBundle, formatterFactory ->
                    textView.text = formatterFactory.createDurationFormatter()
                        .formatMillis(dataCollectorBundle.movedMilliseconds)
                        .getText(true)
                    // Unlike the speed cells, the description does not reuse the display text. It
                    // formats movedMilliseconds a second time and uses
                    // getContentDescription(true).
                    textView.contentDescription = context.getString(R.string.nav_dashboard_label_movtime) +
                        " " + formatterFactory.createDurationFormatter()
                            .formatMillis(dataCollectorBundle.movedMilliseconds)
                            .getContentDescription(true)

                    // clearAnimation stops the blinking and resets textView.animation to null, so
                    // the next bind with isMoving false starts the animation again.
                    if (dataCollectorBundle.isMoving) {
                        textView.clearAnimation()
                    } else if (textView.animation == null) {
                        val blinkAnimation = AlphaAnimation(1.0f, 0.5f)

                        blinkAnimation.repeatCount = Animation.INFINITE
                        blinkAnimation.repeatMode = Animation.REVERSE
                        // Each fade from alpha 1.0 to 0.5 takes 1000 ms, and REVERSE fades it
                        // back, so one full blink cycle lasts about 2 seconds and repeats without
                        // end.
                        blinkAnimation.duration = 1000
                        textView.startAnimation(blinkAnimation)
                    }
                }
            }
        },
        RECORDING_TIME_VIEW {
            override fun createView(context: Context): View {
                return CallbackTextValueView(
                    context,
                    R.string.tracking_panel_total_time,
                    R.drawable.ic_clock_16dp
                ) { textView, dataCollectorBundle, formatterFactory ->
                    textView.text = formatterFactory.createDurationFormatter()
                        .formatMillis(dataCollectorBundle.trackedMilliseconds)
                        .getText(true)
                    // The description uses the tacho_recording_time label instead of the cell
                    // label, followed by trackedMilliseconds formatted for speech.
                    textView.contentDescription =
                        context.getString(R.string.tacho_recording_time) + " " + formatterFactory.createDurationFormatter()
                            .formatMillis(dataCollectorBundle.trackedMilliseconds)
                            .getContentDescription(true)
                }
            }
        },
        CURRENT_ALTITUDE_VIEW {
            override fun createView(context: Context): View {
                return CallbackTextValueView(
                    context,
                    R.string.nav_dashboard_label_currentaltitude,
                    R.drawable.ic_highest_point
                ) { textView, dataCollectorBundle, formatterFactory ->
                    textView.text = String.format(formatterFactory.createElevationFormatter().formatAltitudeAs(dataCollectorBundle.currentAltitude))
                    textView.contentDescription =
                        context.getString(R.string.nav_dashboard_label_currentaltitude) + " " + textView.text
                }
            }
        },
        CROSSING_VIEW {
            override fun createView(context: Context): View {
                return RouteCourseCrossingView(context)
            }
        },
        REMAINING_DISTANCE_VIEW {
            override fun createView(context: Context): View {
                // This is a route-based cell: its lambda runs from update with a RouteCourse, not
                // from bind.
                return CallbackRouteCourseView(
                    context,
                    R.string.nav_dashboard_label_distancetogo,
                    R.drawable.ic_arrow_left_right_16dp
                ) { textView, routeCourse, formatterFactory ->
                    if (routeCourse.onRoute) {
                        textView.text = formatDistance(formatterFactory, routeCourse.remainingDistance)
                        textView.contentDescription =
                            context.getString(R.string.accessibility_remaining_distance) + " " + textView.text
                    } else {
                        // When off route, the cell shows a dash and tells accessibility users the
                        // value is unknown, so no stale remaining distance stays on screen.
                        textView.text = context.getString(R.string.text_dash)
                        textView.contentDescription =
                            context.getString(R.string.accessibility_remaining_distance) + " " + context.getString(
                                com.zendelix.skyline.R.string.unknown
                            )
                    }
                }
            }
        },
        REMAINING_TIME_VIEW {
            override fun createView(context: Context): View {
                return CallbackRouteCourseView(
                    context,
                    R.string.nav_dashboard_label_timetogo,
                    R.drawable.ic_clock_16dp
                ) { textView, routeCourse, formatterFactory ->
                    val remainingTimeMillis = routeCourse.remainingTimeMillis

                    // Both conditions are needed: being on route with a null remainingTimeMillis
                    // also falls back to the dash.
                    if (routeCourse.onRoute && remainingTimeMillis != null) {
                        textView.text = formatterFactory.createDurationFormatter()
                            .formatMillis(remainingTimeMillis)
                            .formatShort()
                        // The display uses formatShort, while the spoken text uses
                        // getContentDescription(false), so what is shown and what is read can
                        // differ in detail.
                        textView.contentDescription =
                            context.getString(R.string.accessibility_remaining_time) + " " + formatterFactory.createDurationFormatter()
                                .formatMillis(remainingTimeMillis)
                                .getContentDescription(false)
                    } else {
                        textView.text = context.getString(R.string.text_dash)
                        textView.contentDescription =
                            context.getString(R.string.accessibility_remaining_time) + " " + context.getString(
                                com.zendelix.skyline.R.string.unknown
                            )
                    }
                }
            }
        };

        /**
         * setCellView calls this for the requested type and places the result full size and
         * centred in the cell.
         */
        abstract fun createView(context: Context): View
    }
}
