/*
 * Shows avalanche reports for a list of region ids, either as a stack of cards or as one report
 * picked out by id. onCreate reads the ids and an optional history index from the arguments, and
 * onCreateView binds the views. onActivityCreated then starts observing the view model's report
 * list, and each emission goes through onReportsLoaded to setLoadingState and showReports.
 * Swipe-to-refresh and the reload button both ask the view model for new data. Clicking a day in a
 * card opens a new instance of this fragment in single-report mode for that id and history index.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.viewmodel.AvalancheViewModel as AvalancheReportViewModel
import com.zendelix.showcase.content.verbose.detail.AvalancheLegendFragment
import com.zendelix.showcase.content.verbose.views.AvalancheRegionView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.units.PlaceholderBuilder

class AvalancheReportFragment : ModuleFragment(), AvalancheRegionView.AvalancheRegionListener {

    private lateinit var viewModel: AvalancheReportViewModel
    private lateinit var dateFormatter: DateFormatter

    private var coordinatorLayout: CoordinatorLayout? = null
    private var contentContainer: LinearLayout? = null
    private var titleView: TextView? = null
    private var reportContainer: LinearLayout? = null

    /**
     * Region ids to load; when null, onActivityCreated starts no load and no reports are drawn.
     */
    private var ooiIdList: ArrayList<String>? = null
    /**
     * When set and non-empty, showReports draws only the report whose id matches; otherwise every
     * report in the list is shown as a card.
     */
    private var ooiId: String? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    /**
     * -1 selects the current report of the matched id; any other value indexes into that report's
     * history.
     */
    private var historyReportIndex: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiIdList = arguments?.getStringArrayList("ooi_id_list")
        ooiId = arguments?.getString("ooi_id")

        // getInt already returns -1 when the key is absent; the elvis operator covers a null
        // arguments bundle.
        historyReportIndex = arguments?.getInt(
            "history_report_index_to_display",
            -1,
        ) ?: -1

        viewModel = ViewModelProvider(this).get(AvalancheReportViewModel::class.java)

        dateFormatter = FormatterFactory.FACTORY.create(requireContext()).createDateFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_avalanche_report_module, inflater, container)
        coordinatorLayout = holder.view as CoordinatorLayout

        val toolbar = coordinatorLayout!!.findViewById<Toolbar?>(R.id.toolbar)
        bindToolbar(toolbar)

        with(coordinatorLayout!!) {
            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
            loadingStateView = findViewById(R.id.loading_state)

            contentContainer = findViewById(R.id.content_container)
            titleView = findViewById(R.id.avalanche_report_title)

            reportContainer = findViewById(R.id.avalanche_content_container)
        }

        swipeRefreshLayout?.run {
            val context = requireContext()
            // Requires a 180 dp pull before a refresh is triggered.
            setDistanceToTriggerSync(DisplayUtils.dpToPixelSize(context, 180f))
            setOnRefreshListener { reloadReports() }
        }

        loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }

        markInsetsApplied(holder.view)
        return holder.view
    }

    private fun reloadReports() {
        // The spinner is cleared again by setLoadingState once onReportsLoaded receives a result.
        swipeRefreshLayout?.isRefreshing = true
        viewModel.forceRefresh()
    }

    private fun onReloadClicked(view: View) {
        // The busy state also hides the swipe layout, so only the loading state view is visible
        // while the view model refreshes.
        setLoadingState(LoadingState.BUSY)
        viewModel.refresh()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without an id list the fragment stays in whatever state its layout starts in.
        ooiIdList?.let { ooiIdList ->
            setLoadingState(LoadingState.BUSY)
            viewModel.getAvalancheReports(ooiIdList)
                .observe(lifecycleOwner) { onReportsLoaded(it) }
        }
    }

    private fun onReportsLoaded(list: List<AvalancheReport>?) {
        // A null list is treated as a failed load and shows the error state; an empty list is
        // shown as IDLE with no cards.
        if (list != null) {
            setLoadingState(LoadingState.IDLE)
            showReports(list)
        } else {
            setLoadingState(LoadingState.ERRONEOUS)
        }
    }

    private fun setLoadingState(state: LoadingState) {
        loadingStateView?.state = state
        // The swipe layout is hidden while busy or erroneous so the loading state view is the only
        // content; states not listed leave its visibility as it was.
        when (state) {
            LoadingState.IDLE,
            LoadingState.IDLE_MESSAGE,
            -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }

            LoadingState.BUSY,
            LoadingState.BUSY_MESSAGE,
            -> {
                swipeRefreshLayout?.visibility = View.GONE
            }

            LoadingState.ERRONEOUS,
            LoadingState.ERRONEOUS_MESSAGE,
            -> {
                swipeRefreshLayout?.visibility = View.GONE
            }

            else -> {}
        }

        // Runs for every state, so any pull-to-refresh spinner stops on the next state change.
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun showReports(list: List<AvalancheReport>) {
        // Clears the previous cards so a reload redraws them instead of appending.
        reportContainer?.removeAllViews()
        if (!ooiId.isNullOrEmpty()) {
            // Takes the first entry whose id matches; if none matches, report, title and source
            // are all null and addReportView adds nothing.
            val reports = list.filter { it.id == ooiId }.firstOrNull()
            // Example: with historyReportIndex 2 and a history of two entries, getOrNull returns
            // null and no report view is added.
            val report = if (historyReportIndex != -1) {
                reports?.history?.getOrNull(historyReportIndex)
            } else {
                reports?.report
            }
            titleView?.let { view ->
                view.text = PlaceholderBuilder.ofResource(requireContext(), R.string.avalanche_report_on)
                    .putValue(dateFormatter.parseDate(report?.valid?.createdAt).format(22))
                    .text
            }

            // The multiple-reports view is always hidden in single-report mode.
            coordinatorLayout?.findViewById<View?>(R.id.avalanche_report_multiple_reports)?.let { view ->
                view.visibility = View.GONE
            }

            addReportView(
                reportContainer = report,
                reportTitle = reports?.title,
                reportSource = reports?.meta?.source,
            )
        } else {
            // List mode titles the screen with the current time rather than a date taken from the
            // reports.
            titleView?.let { view ->
                view.text = PlaceholderBuilder.ofResource(requireContext(), R.string.avalanche_report_on)
                    .putValue(dateFormatter.dateFromMillis(System.currentTimeMillis()).format(22))
                    .text
            }

            coordinatorLayout?.findViewById<View?>(R.id.avalanche_report_multiple_reports)?.let { view ->
                view.visibility = if (list.size > 1) View.VISIBLE else View.GONE
            }

            // Only the first card starts expanded.
            list.forEachIndexed { index, avalancheReport ->
                addReportCard(avalancheReport, index == 0)
            }
        }
    }

    private fun addReportView(
        reportContainer: Report?,
        reportTitle: String?,
        reportSource: Source?,
    ) {
        // bindReport needs all three values; if any is missing the container stays empty.
        if (reportContainer == null || reportTitle == null || reportSource == null) {
            // no view to be shown
            return
        }
        val context = requireContext()
        val avalancheRegionView = AvalancheRegionView(context)
        avalancheRegionView.bindReport(reportContainer, reportTitle, reportSource)
        avalancheRegionView.expandPermanently()
        avalancheRegionView.addListener(this)
        // The parameter named reportContainer shadows the field, so the field is reached through
        // this.
        this.reportContainer?.addView(avalancheRegionView)
    }

    private fun addReportCard(avalancheReport: AvalancheReport, expanded: Boolean) {
        val context = requireContext()

        val avalancheRegionView = AvalancheRegionView(context)
        avalancheRegionView.bindAvalancheReport(avalancheReport)
        avalancheRegionView.setExpanded(expanded)
        // Registering this fragment routes day clicks, buddy links and legend requests from the
        // card to the overrides below.
        avalancheRegionView.addListener(this)
        reportContainer?.addView(avalancheRegionView)
    }

    override fun onDayClicked(avalancheReportId: String, historyIndex: Int) {
        // Passes the full id list on so the new instance loads the same reports and then selects
        // the clicked id and history index.
        ooiIdList?.let { ooiIdList ->
            hostCallbacks.addFragment(
                newInstance(
                    avalancheReportRegionIds = ooiIdList,
                    ooi = avalancheReportId,
                    historyReportIndexToDisplay = historyIndex,
                ), null
            )
        }
    }

    override fun onBuddySelected(url: String) {
        // Falls back to the in-app WebViewFragment when no intent is created for the url.
        val intent = IntentFactory.createViewUrlIntent(context, url)
        if (intent != null) {
            startActivity(intent)
        } else {
            hostCallbacks.addFragment(WebViewFragment.newInstance(url), null)
        }
    }

    override fun onAddNewClick() {
        val dialogFragment = AvalancheLegendFragment.newInstance()
        showDialog(dialogFragment, "legend_fragment")
    }

    companion object {

        @JvmStatic
        fun newInstance(
            avalancheReportRegionIds: ArrayList<String>,
            ooi: String? = null,
            historyReportIndexToDisplay: Int = -1,
        ): AvalancheReportFragment {
            return AvalancheReportFragment().apply {
                // These keys must match the ones read in onCreate.
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.avalanche_report)
                    putStringArrayList("ooi_id_list", avalancheReportRegionIds)
                    // Leaving out ooi_id when ooi is null keeps the new fragment in list mode.
                    ooi?.let {
                        putString("ooi_id", it)
                    }
                    putInt("history_report_index_to_display", historyReportIndexToDisplay)
                }
            }
        }
    }

}
