/*
 * Shows the user's latest tour or track as a card from one inflated layout: a snippet, status
 * icons, two text lines and two buttons. bindOoi picks one of three states from the OoiDetailed.
 * The states are empty (nothing, or neither tour nor track), done (a GPX or recorded tour, or any
 * track) and planned (any other tour). Each call rewires the buttons and the snippet click. Every
 * click only becomes a LatestTourAction sent to the listener from setListener; while none is set,
 * clicks do nothing, and the real navigation is left to whoever handles onAction.
 */
package com.zendelix.showcase.community.latesttour

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.navigation.NavigationSupport
import com.zendelix.units.PlaceholderBuilder

class MyPageLatestTourSnippetView(context: Context, attrs: AttributeSet?) :
        LinearLayout(context, attrs), LatestTourView {

    /**
     * Every lateinit field is assigned in initViews from the init block, so all are ready before
     * any bindOoi call.
     */
    private lateinit var snippetView: OoiSnippetView

    private lateinit var downloadedImage: ImageView
    private lateinit var lockImage: ImageView

    private lateinit var titleText: TextView
    private lateinit var subText: TextView
    private lateinit var helpText: TextView

    private lateinit var firstActionButton: StandardButton
    private lateinit var secondActionButton: StandardButton

    private lateinit var dateFormatter: DateFormatter

    /**
     * Click handlers read this field at click time, so a listener set after bindOoi still receives
     * the clicks.
     */
    private var listener: LatestTourActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Passing this as root attaches the layout to this LinearLayout, so the lookups below
        // search inside it.
        val rootView: View = inflate(context, R.layout.view_my_page_latest_tour_snippet, this)

        snippetView = rootView.findViewById(R.id.latest_tour_ooi_snippet)
        titleText = rootView.findViewById(R.id.latest_tour_title)
        subText = rootView.findViewById(R.id.latest_tour_sub)
        helpText = rootView.findViewById(R.id.latest_tour_help_text)
        firstActionButton = rootView.findViewById(R.id.latest_tour_first_button)
        secondActionButton = rootView.findViewById(R.id.latest_tour_second_button)
        lockImage = rootView.findViewById(R.id.latest_tour_ooi_snippet_lock_image)
        downloadedImage = rootView.findViewById(R.id.latest_tour_ooi_snippet_download_image)

        // These default handlers apply only until the first bindOoi, which replaces the listeners
        // of both buttons.
        firstActionButton.setOnClickListener(this::onPlanTourClick)

        // When the track recorder is disabled in resources, the second button is hidden from the
        // start.
        if (resources.getBoolean(R.bool.track_recorder__enabled)) {
            secondActionButton.setOnClickListener(this::onRecordTrackClick)
        } else {
            secondActionButton.visibility = GONE
        }

        // The date formatter is built here from the context, not from the FormatterFactory later
        // passed to bindOoi.
        dateFormatter = FormatterFactory.create(context).createDateFormatter()
    }

    /**
     * Each call resets the visibility and text of the views and the listeners of both buttons. The
     * snippet's own click listener is set only in the non-empty branches.
     */
    override fun bindOoi(
            oax: OAX,
            glideRequests: GlideRequests,
            formatterFactory: FormatterFactory,
            detailed: OoiDetailed?
    ) {
        // Because && binds tighter than ||, this reads as "null, or of a type that is neither TOUR
        // nor TRACK". For example, a non-null OOI of any other type also gets the empty state.
        if (detailed == null || detailed.type != OoiType.TOUR && detailed.type != OoiType.TRACK) {
            // No current tours, show help text
            // No snippet view
            snippetView.visibility = GONE

            // No lock icon
            lockImage.visibility = GONE
            downloadedImage.visibility = GONE

            subText.visibility = GONE

            // help text setup

            helpText.setText(R.string.latest_tour_empty_help_text)

            // tour planner button setup

            firstActionButton.setText(R.string.tourplanner)
            firstActionButton.visibility = VISIBLE
            firstActionButton.setOnClickListener(this::onEmptyPlanTourClick)

            // record button setup

            secondActionButton.setText(R.string.alert_track_recorder_start_title)
            // The flag is checked again because an earlier non-empty bind may have made this
            // button visible.
            if (resources.getBoolean(R.bool.track_recorder__enabled)) {
                secondActionButton.visibility = VISIBLE
                secondActionButton.setOnClickListener(this::onEmptyRecordTrackClick)
            } else {
                secondActionButton.visibility = GONE
            }
        } else {
            snippetView.visibility = VISIBLE
            snippetView.bind(oax, glideRequests, formatterFactory, detailed)

            // Null for tracks, which drives the tour-or-track choices of texts and actions below.
            val tour = detailed as? Tour
            val meta = detailed.meta

            // The lock shows for any workflow state other than PUBLISHED.
            lockImage.visibility = if (meta.workflow != Meta.WorkflowState.PUBLISHED) VISIBLE else GONE
            // The download icon shows when OfflineMapsLiveData reports the OOI's id as available
            // offline.
            downloadedImage.visibility =
                if (OfflineMapsLiveData.isOffline(context, detailed.id))
                    VISIBLE
                else
                    GONE

            subText.visibility = VISIBLE
            // In this branch the second button is shown whatever track_recorder__enabled says,
            // because here it serves for share or start rather than recording.
            secondActionButton.visibility = VISIBLE

            // The done branch covers tours whose path came from a GPX import or a recording, plus
            // every Track. For a track, tour is null, so the safe calls make the first two tests
            // false and the is-check decides. A tour with any other input type takes the planned
            // branch.
            if (tour?.path?.meta?.inputType == InputType.GPX ||
                    tour?.path?.meta?.inputType == InputType.RECORDED ||
                    detailed is Track) {
                // The visible text shows the creation timestamp through formatDateTime(16), while
                // the content description for accessibility uses format() of the same date.
                subText.text = PlaceholderBuilder.ofResource(context, R.string.done_on)
                        .putValue(dateFormatter.parseDateDefault(meta.timestamp.createdAt)
                                .formatDateTime(16))
                        .text
                subText.contentDescription = PlaceholderBuilder.ofResource(context, R.string.done_on)
                        .putValue(dateFormatter.parseDateDefault(meta.timestamp.createdAt)
                                .format())
                        .text

                // In this branch tour is non-null exactly when the OOI is a Tour, which picks the
                // tour or track wording.
                helpText.setText(if (tour != null) R.string.latest_tour_help_text_done else R.string.latest_track_help_text_done)

                firstActionButton.setText(if (tour != null) R.string.edit_tour else R.string.edit_track)

                secondActionButton.setText(R.string.share)

                // setup on click listener
                snippetView.setOnClickListener { view: View -> this.onOpenOoiClick(detailed, view) }
                // The captured tour later lets onEditClick choose between EDIT_TOUR and
                // EDIT_TRACK.
                firstActionButton.setOnClickListener { view: View -> this.onEditClick(tour, detailed, view) }
                secondActionButton.setOnClickListener { view: View -> this.onShareClick(detailed, view) }
            } else {
                // Planned tours show the same creation date, worded through planned_on.
                subText.text = PlaceholderBuilder.ofResource(context, R.string.planned_on)
                        .putValue(dateFormatter.parseDateDefault(meta.timestamp.createdAt)
                                .formatDateTime(16))
                        .text
                subText.contentDescription = PlaceholderBuilder.ofResource(context, R.string.planned_on)
                        .putValue(dateFormatter.parseDateDefault(meta.timestamp.createdAt)
                                .format())
                        .text

                helpText.setText(R.string.latest_tour_help_text)

                firstActionButton.setText(R.string.share)
                secondActionButton.setText(R.string.start)

                // setup on click listener
                snippetView.setOnClickListener { view: View -> this.onSnippetClick(detailed, view) }
                firstActionButton.setOnClickListener { view: View -> this.onShareFromFirstButtonClick(detailed, view) }
                secondActionButton.setOnClickListener { view: View -> this.onStartOrTemplateClick(detailed, view) }
            }
        }
    }

    /**
     * Passes null because the tour-planner and track-recorder actions never read the OOI.
     */
    private fun onPlanTourClick(view: View) {
        listener?.onAction(LatestTourAction.NAVIGATE_TO_TOUR_PLANNER, null)
    }

    private fun onRecordTrackClick(view: View) {
        listener?.onAction(LatestTourAction.NAVIGATE_TO_TRACK_RECORDER, null)
    }

    private fun onOpenOoiClick(detailed: OoiDetailed, view: View) {
        listener?.onAction(LatestTourAction.OPEN_OOI, detailed)
    }

    private fun onEditClick(tour: Tour?, detailed: OoiDetailed, view: View) {
        listener?.onAction(if (tour != null) LatestTourAction.EDIT_TOUR else LatestTourAction.EDIT_TRACK, detailed)
    }

    private fun onShareClick(detailed: OoiDetailed, view: View) {
        listener?.onAction(LatestTourAction.SHARE_OOI, detailed)
    }

    private fun onSnippetClick(detailed: OoiDetailed, view: View) {
        listener?.onAction(LatestTourAction.OPEN_OOI, detailed)
    }

    private fun onShareFromFirstButtonClick(detailed: OoiDetailed, view: View) {
        listener?.onAction(LatestTourAction.SHARE_OOI, detailed)
    }

    private fun onStartOrTemplateClick(detailed: OoiDetailed, view: View) {
        // Decided at click time: START_NAVIGATION when navigation support is enabled, otherwise
        // USE_AS_TEMPLATE. Both reach LatestTourAction.startRecording, which sets the recorder to
        // NAVIGATION or TEMPLATE mode to match.
        val action = if (NavigationSupport.isNavigationEnabled(context)) {
            LatestTourAction.START_NAVIGATION
        } else {
            LatestTourAction.USE_AS_TEMPLATE
        }
        listener?.onAction(
                action,
                detailed
        )
    }

    // No current tours actions

    private fun onEmptyPlanTourClick(view: View) {
        // Sends the same action as onPlanTourClick, and onEmptyRecordTrackClick matches
        // onRecordTrackClick.
        listener?.onAction(LatestTourAction.NAVIGATE_TO_TOUR_PLANNER, null)
    }

    private fun onEmptyRecordTrackClick(view: View) {
        listener?.onAction(LatestTourAction.NAVIGATE_TO_TRACK_RECORDER, null)
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    override fun setListener(listener: LatestTourActionListener) {
        this.listener = listener
    }
}
