/*
 * Shows avalanche danger for the report ids given in the fragment arguments as a three-column
 * teaser. onCreate reads the ids and sets up the view model and a date formatter, and onCreateView
 * builds the ThreeColumnTeaserView with a reload action. onActivityCreated observes the view
 * model's reports. Each emission sets the loading state and picks the report with the highest
 * danger level, which fills the three columns. Every item tap and the action button open the full
 * avalanche reports module for the same ids.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.content.image.ImageRequests
import com.zendelix.showcase.framework.extensions.getMainDanger
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import com.zendelix.showcase.membership.OaxClientFragment
import com.zendelix.showcase.viewmodel.AvalancheViewModel
import com.zendelix.showcase.modules.AvalancheReportFragment as AvalancheReportsModuleFragment
import kotlin.math.max

class AvalancheReportFragment : OaxClientFragment() {

    private lateinit var viewModel: AvalancheViewModel

    private lateinit var dateFormatter: DateFormatter

    /**
     * Stays null when the argument is missing; then no reports are observed and loadReports does
     * nothing.
     */
    private var ooiIds: ArrayList<String>? = null

    private var reportView: ThreeColumnTeaserView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiIds = arguments?.getStringArrayList(EXTRA_OOI_ID_LIST)
        viewModel = ViewModelProvider(this).get(AvalancheViewModel::class.java)

        val context = requireContext()
        dateFormatter = FormatterFactory.FACTORY.create(context).createDateFormatter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        reportView = ThreeColumnTeaserView(requireContext()).apply {
            // Reload marks the view busy and asks the view model to refresh; the new result comes
            // back through the observer registered in onActivityCreated, which resets the state.
            setLoadingStateOnReloadClickListener {
                reportView?.setProgressState(LoadingStateView.LoadingState.BUSY)
                viewModel.refresh()
            }

            setAdditionalTextOrHide(null)
            setTitle(this@AvalancheReportFragment.resources.getString(R.string.avalancheReport))
        }

        return reportView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with viewLifecycleOwner ties delivery to the view built in onCreateView, so
        // reportView exists whenever reports arrive.
        ooiIds?.let {
            viewModel.getAvalancheReports(it).observe(
                viewLifecycleOwner,
                { reports: List<AvalancheReport>? -> onReportsLoaded(reports) }
            )
        }
    }

    private fun onReportsLoaded(reports: List<AvalancheReport>?) {
        // A null list counts as a failed load; an empty list is IDLE with nothing bound.
        if (reports != null) {
            reportView?.setProgressState(LoadingStateView.LoadingState.IDLE)
            showReports(reports)
        } else {
            reportView?.setProgressState(LoadingStateView.LoadingState.ERRONEOUS)
        }
    }

    private fun showReports(reports: List<AvalancheReport>?) {
        if (reports == null) {
            return
        }

        // Because the level starts at 0, only reports with a level above 0 can win, and on a tie
        // the earlier report stays, e.g. levels (bottom 2, top 3) then (bottom 3, top 1) both give
        // 3 and the first is kept.
        var mostDangerous = 0
        var mostDangerousReport: AvalancheReport? = null
        for (report in reports) {
            val mainDanger = getMainDanger(report) ?: continue
            val dangerLevel = max(mainDanger.dangerLevels.bottom, mainDanger.dangerLevels.top)
            if (dangerLevel > mostDangerous) {
                mostDangerous = dangerLevel
                mostDangerousReport = report
            }
        }

        // If no report has a main danger with a positive level, the view keeps only its title.
        if (mostDangerousReport != null) {
            val currentReport = mostDangerousReport.report
            // History index 0 fills the second column and index 1 the first; a missing entry
            // leaves that column's icon and item unset.
            val secondReport = mostDangerousReport.history.getOrNull(0)
            val firstReport = mostDangerousReport.history.getOrNull(1)

            bindIcon(reportView?.firstIcon, firstReport)
            bindIcon(reportView?.secondIcon, secondReport)
            // The chosen report's own current report always fills the third column.
            bindIcon(reportView?.thirdIcon, currentReport)

            firstReport?.let { report ->
                reportView?.setFirstItem(
                    onBuddySelected(report.valid.createdAt),
                    formatDateTime(report.valid.createdAt)
                ) { loadReports() }
            }
            secondReport?.let { report ->
                reportView?.setSecondItem(
                    onBuddySelected(report.valid.createdAt),
                    formatDateTime(report.valid.createdAt)
                ) { loadReports() }
            }
            reportView?.setThirdItem(
                onBuddySelected(currentReport.valid.createdAt),
                formatDateTime(currentReport.valid.createdAt)
            ) { loadReports() }

            // The action button reuses the title string and opens the same module as the items.
            reportView?.setActionButton(resources.getString(R.string.avalancheReport)) { loadReports() }
        }
    }

    private fun bindIcon(view: ImageView?, report: Report?) {
        if (view == null || report == null) {
            return
        }

        val mainDanger = getMainDanger(report)
        // A report without a main danger leaves the icon unbound and without a content
        // description.
        val dangerLevels = mainDanger?.dangerLevels ?: return

        view.contentDescription = DangerLevelDescriber.describe(requireContext(), dangerLevels)

        // With an altitude the icon height is forced to 60 dp in pixels; otherwise the layout
        // height is left as it is.
        if (dangerLevels.altitude != null) {
            view.layoutParams.height = DisplayUtils.dpToPixelSize(requireContext(), 60f)
        }

        ImageRequests.createAvalancheIconRequest(
            context,
            OAGlide.with(this),
            dangerLevels.bottom,
            dangerLevels.top,
            dangerLevels.altitude
        ).into(view)
    }

    /**
     * Parses the ISO date and formats it with flag value 2; used as each column's first text.
     */
    private fun onBuddySelected(isoDate: String): String {
        val date = dateFormatter.parseDate(isoDate)
        return date.formatDateTime(2)
    }

    /**
     * Same parsing as onBuddySelected but with another flag value, giving each column's second
     * text.
     */
    private fun formatDateTime(isoDate: String): String {
        val date = dateFormatter.parseDate(isoDate)
        return date.formatDateTime(131092)
    }

    private fun loadReports() {
        ooiIds?.let {
            val fragment = AvalancheReportsModuleFragment.newInstance(it)
            // Navigation goes through hostCallbacks, so the host decides how the module is shown.
            hostCallbacks.showFragment(fragment, null)
        }
    }

    companion object {

        private const val EXTRA_OOI_ID_LIST = "ooi_id_list"

        /**
         * Stores the ids under EXTRA_OOI_ID_LIST, which onCreate reads back.
         */
        @JvmStatic
        fun newInstance(reportIds: ArrayList<String>): AvalancheReportFragment {
            return AvalancheReportFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(EXTRA_OOI_ID_LIST, reportIds)
                }
            }
        }
    }
}
