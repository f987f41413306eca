/*
 * Shows statistics for an OOI: its creation date, the reach counts from its content reach report
 * and its ranking, listed below a loading indicator. onCreateView sets up the date formatter and
 * the loading view. onActivityCreated then observes the reach report for the id that create stored
 * in the arguments. Rows are added only once the report, the OOI and its meta are all present. A
 * null report puts the loading view into its error state, and its reload action asks the view
 * model to load again.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState

class StatisticsFragment : OoiDetailBaseFragment() {

    /**
     * Null until the observer delivers a report; while it is null, onAddNewClick adds no rows.
     */
    private var reachReport: ContentReachReport? = null

    /**
     * A [DateFormatter] used to format the OOIs timestamp.
     */
    private var formatter: DateFormatter? = null

    /**
     * A [LoadingStateView] that shows the loading state of the content reach report.
     */
    private var loadingView: LoadingStateView? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // loadingView already exists here because onCreateView ran earlier. Without an "ooi_id"
        // argument nothing is observed and the view stays busy.
        loadingView?.state = LoadingState.BUSY
        arguments?.getString("ooi_id")?.let {
            // Load the content's reach report
            viewModel.observeContentReach(it).observe(lifecycleOwner) { report ->
                if (report != null) {
                    loadingView?.state = LoadingState.IDLE
                    reachReport = report
                    ooi?.apply(this)
                } else {
                    loadingView?.state = LoadingState.ERRONEOUS
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The parent view comes from the base class first, so the container that addToContainer
        // fills already exists.
        val parent = super.onCreateView(inflater, container, savedInstanceState)

        // Create a formatter
        formatter = FormatterFactory.create(requireContext()).createDateFormatter()

        // Add a loading state view to show the progress of the content reach report loading
        LoadingStateView(context).apply {
            // Only the top padding is set, taken from the activity vertical margin dimension.
            setPaddingRelative(0, resources.getDimension(R.dimen.activity_vertical_margin).toInt(), 0, 0)
            // Reloading goes through the view model, whose new result reaches the observer set up
            // in onActivityCreated.
            setOnReloadClickListener { viewModel.reload() }
            loadingView = this
            addToContainer(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        return parent
    }

    override fun onOoiLoaded(detailed: OoiDetailed) {
        // Called when the OOI arrives; rows appear only if the reach report has also arrived by
        // then.
        onAddNewClick()
    }

    /**
     * Adds the statistic rows of the loaded OOI and its reach report to the container.
     */
    private fun onAddNewClick() {
        // Guards against building rows before the report has loaded.
        if (reachReport == null) {
            return
        }

        // Both the OOI and its meta are needed, because the date and ranking rows read from meta.
        val ooi = ooi ?: return
        val meta = ooi.meta ?: return

        container.run {
            val rawDate = meta.timestamp.createdAt
            // If the formatter is missing or the date cannot be parsed, the creation date row
            // shows an empty string.
            val formattedDate = formatter?.parseDate(rawDate)
                ?.formatDateTime(131092)
                ?: ""

            LayoutBuilder.addClickableRowByResource(requireContext(), container, R.string.cr_createdAt, formattedDate)
        }

        // A count row is added only when its count is above zero. For example, teasers 0 and
        // details 5 add only the details row.
        reachReport?.reaches?.let { reaches ->
            if (reaches.teasers > 0) {
                LayoutBuilder.addClickableRowByResource(requireContext(), container, R.string.cr_teasers, reaches.teasers.toString())
            }

            if (reaches.details > 0) {
                LayoutBuilder.addClickableRowByResource(requireContext(), container, R.string.cr_details, reaches.details.toString())
            }

            if (reaches.actions > 0) {
                LayoutBuilder.addClickableRowByResource(requireContext(), container, R.string.actions, reaches.actions.toString())
            }

            if (reaches.downloads > 0) {
                LayoutBuilder.addClickableRowByResource(requireContext(), container, R.string.print_and_download, reaches.downloads.toString())
            }
        }

        // The ranking row is always added last, with a gray background, even when no reach counts
        // are shown.
        LayoutBuilder.addClickableRowByResource(
            requireContext(),
            container,
            R.string.oaRanking,
            meta.ranking.toString(),
            R.color.oa_gray_background,
        )
    }

    companion object {

        /**
         * Checks if statistics are available for this item.
         *
         * Only tours have statistics; tours with [Label.PREMIUM] require
         * the user to have access to the premium content.
         */
        @JvmStatic
        fun isStatisticsAvailable(detailed: OoiDetailed): Boolean {
            // Non-tour items always return false. A premium tour returns true only if its meta
            // says the user has premium access; missing meta or premium data gives false.
            if (detailed.getType() === OoiType.TOUR) {
                val tour = detailed as Tour
                if (tour.hasLabel(Label.PREMIUM)) {
                    return tour.meta?.premium?.let { it.isUserAccess } ?: false
                }
                return true
            }
            return false
        }

        /**
         * Stores the title and the OOI id; onActivityCreated reads the id back under the "ooi_id"
         * key.
         */
        @JvmStatic
        fun create(id: String): StatisticsFragment =
            StatisticsFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.statistics)
                    putString("ooi_id", id)
                }
            }
    }
}
