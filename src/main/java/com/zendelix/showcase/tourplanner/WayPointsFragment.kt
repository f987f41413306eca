/*
 * Shows the waypoint list of a tour being planned, offers buttons for tour operations and GPX
 * import, and moves the map camera to match the list. onCreate picks the owner of the shared
 * TourPlanner view model, onCreateView wires the buttons and list callbacks to view-model calls,
 * and onActivityCreated starts observing the loaded tour. Each non-null tour goes through setTour,
 * which updates the buttons, refills the adapter and refits the map. The tour and savedCamera
 * fields link setTour with updateMapInteraction. GPX import runs from onAddNewClick through an
 * optional confirm dialog to onSearchClosed's picker, and finishes in onActivityResult.
 */
package com.zendelix.showcase.tourplanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.icon.BoundingBoxes

/**
 * The fragment is its own LiveData observer through onChanged and its own dialog listener through
 * onButtonClick. newInstance fills the argument keys that onCreate and onActivityCreated read.
 */
class WayPointsFragment : ModuleFragment(), Observer<Tour?>, AlertDialogFragment.OnButtonClickListener {
    private lateinit var viewModel: TourPlanner
    private lateinit var objectFactory: FormatterFactory
    private lateinit var segmentsRecyclerViewAdapter: WayPointListAdapter
    private var importGpxButton: StandardButton? = null
    private var reverseTrackButton: StandardButton? = null
    private var resetTrackButton: StandardButton? = null
    private var sameWayBackButton: StandardButton? = null
    private var closeLoopButton: StandardButton? = null
    /**
     * Latest non-null tour from the view model, read by the button, map and import logic. It stays
     * null until the first emission, and setTour never sets it back to null.
     */
    private var tour: Tour? = null
    /**
     * Camera center and zoom captured just before the tour is fitted, so the view can be put back
     * when the list is hidden.
     */
    private var savedCamera: Pair<LatLng, Double>? = null
    private var mapDummyView: View? = null
    private var scrollContainer: NestedScrollView? = null
    private var recyclerView: RecyclerView? = null

    /**
     * May stay null, so every call on it uses a safe call and is skipped when there is no
     * listener.
     */
    @BaseFragment.FragmentDependency
    private var listener: Listener? = null

    /**
     * LiveData callback; setTour ignores null values, so a null emission leaves the last tour
     * shown.
     */
    override fun onChanged(ooiSnippet: Tour?) {
        setTour(ooiSnippet)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The owner decides which TourPlanner instance is shared: the activity scope shares it
        // with other fragments of that activity, otherwise the parent fragment or this fragment
        // owns it. A missing argument counts as false.
        val owner: ViewModelStoreOwner = if (arguments?.getBoolean("use_shared_view_model_owner", false) == true) {
            requireActivity()
        } else {
            parentFragment ?: this
        }

        viewModel = ViewModelProvider(owner).get(TourPlanner::class.java)
        objectFactory = FormatterFactory.create(requireContext())
        segmentsRecyclerViewAdapter = WayPointListAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_tour_planner_way_points, inflater, container)

        val activity = requireActivity()
        val isLandscapeWide = LayoutBuilder.isLandscapeWithPadding(activity)

        // Moves the scroll container below the action bar, with 22dp more outside wide landscape.
        // Example: with a 112px action bar at density 2, the margin is 112 + 44 = 156px. The
        // margin is only set when the params are FrameLayout.LayoutParams.
        scrollContainer = layoutHolder.findView<NestedScrollView>(R.id.scroll_container)?.also { scrollContainer ->
            val layoutParams = scrollContainer.layoutParams
            if (layoutParams is FrameLayout.LayoutParams) {
                val topMargin = if (isLandscapeWide) {
                    DisplayUtils.getActionBarHeight(requireContext())
                } else {
                    DisplayUtils.getActionBarHeight(requireContext()) + DisplayUtils.dpToPixelSize(requireContext(), 22f)
                }
                layoutParams.topMargin = topMargin
                scrollContainer.layoutParams = layoutParams
            }
        }

        importGpxButton = layoutHolder.findView<StandardButton>(R.id.button_import_gpx_track)
        reverseTrackButton = layoutHolder.findView<StandardButton>(R.id.button_reverse_track)
        resetTrackButton = layoutHolder.findView<StandardButton>(R.id.button_reset_track)
        sameWayBackButton = layoutHolder.findView<StandardButton>(R.id.button_same_way_back)
        closeLoopButton = layoutHolder.findView<StandardButton>(R.id.button_close_loop)
        importGpxButton?.setOnClickListener { onAddNewClick() }
        reverseTrackButton?.setOnClickListener { viewModel.reverseTour() }
        resetTrackButton?.setOnClickListener { viewModel.clearRoute() }
        sameWayBackButton?.setOnClickListener { viewModel.continueRoundTrip() }
        closeLoopButton?.setOnClickListener { viewModel.continueFromLastPoint() }

        // Tapping this placeholder asks the listener to show the map. It is hidden in the wide
        // landscape layout.
        mapDummyView = layoutHolder.findView<View>(R.id.way_point_list_map_dummy)
        mapDummyView?.setOnClickListener { listener?.onMapRequested(this) }
        if (isLandscapeWide) {
            mapDummyView?.isVisible = false
        }

        // Sets a minimum height so the list area fills the screen below the action bar and the
        // visible top, e.g. 2000 - 112 - 48 = 1840px. dummyHeight only acts as a guard: if the
        // placeholder has no layout params, no minimum is set.
        layoutHolder.findView<View>(R.id.recycler_view_container)?.also { recyclerContainer ->
            val displayHeight = context?.resources?.displayMetrics?.heightPixels ?: return@also
            val dummyHeight = mapDummyView?.layoutParams?.height ?: return@also
            recyclerContainer.minimumHeight = displayHeight - DisplayUtils.getActionBarHeight(requireContext()) - DisplayUtils.getVisibleTop(activity)
        }

        // Nested scrolling is off so the outer NestedScrollView scrolls the list together with the
        // buttons.
        recyclerView = layoutHolder.findView<RecyclerView>(com.zendelix.skyline.R.id.recycler_view)?.apply {
            isNestedScrollingEnabled = false
            adapter = segmentsRecyclerViewAdapter
        }.also { recyclerView ->
            segmentsRecyclerViewAdapter.attachTouchHelper(recyclerView, attachTouchHelper = true) { fromPosition: Int, toPosition: Int ->
                viewModel.moveSegment(fromPosition, toPosition)
            }
            // Forwards the adapter index and snippet of a tapped row to the listener.
            segmentsRecyclerViewAdapter.onItemSelected = { index, snippet ->
                listener?.onSegmentSelected(this@WayPointsFragment, index, snippet)
            }
            // Removes the segment by snippet id; a null snippet is ignored.
            segmentsRecyclerViewAdapter.onItemRemoved = { _, snippet ->
                snippet?.let { viewModel.removeSegment(it.id) }
            }
        }

        markInsetsApplied(layoutHolder.view)
        return layoutHolder.view
    }

    /**
     * When the page becomes invisible, the scroll position is reset to the top. The visibility
     * flag is passed on, so true fits the map to the tour and false restores the camera.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) scrollContainer?.scrollTo(0, 0)
        updateMapInteraction(isVisibleToUser)
    }

    /**
     * Same handling as setUserVisibleHint, but with the hidden flag inverted.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) scrollContainer?.scrollTo(0, 0)
        updateMapInteraction(!hidden)
    }

    /**
     * True means the list is showing: the camera is saved and the tour bounds are fitted with 8dp
     * insets on three sides and 450dp on the fourth. False animates back to the saved camera, and
     * does nothing if no camera was saved. In wide landscape the camera is never touched.
     */
    fun updateMapInteraction(shouldDisableMapInteraction: Boolean) {
        val activity = requireActivity()
        if (LayoutBuilder.isLandscapeWithPadding(activity)) {
            return
        }
        if (shouldDisableMapInteraction) {
            // Remember the current camera, then fit the tour into the area left free by the list
            runOnMap { mapInteraction ->
                savedCamera = mapInteraction.center to mapInteraction.zoom
                // With no tour yet, or no bounds for it, the camera is only saved and not moved.
                tour?.let { tour ->
                    BoundingBoxes.boundsOfSnippet(tour)?.let { bounds ->
                        val padding = DisplayUtils.dpToPixelSize(requireContext(), 8f)
                        mapInteraction.fitBoundingBoxInsets(
                            bounds, true,
                            intArrayOf(
                                padding,
                                padding,
                                padding,
                                DisplayUtils.dpToPixelSize(requireContext(), 450f)
                            ),
                            null
                        )
                    }
                }
            }
        } else {
            savedCamera?.let { savedCamera ->
                runOnMap {
                    it.animateCamera(CameraPosition.Builder().target(savedCamera.first).zoom(savedCamera.second).build())
                }
            }
        }
    }

    /**
     * Loads the tour by the "ooi_id" argument, which is null when newInstance got no id. Every
     * emission reaches onChanged for as long as lifecycleOwner is active.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val idParameter = arguments?.getString("ooi_id")
        viewModel.loadTour(tourId = idParameter).observe(lifecycleOwner, this)
    }

    /**
     * The tour is stored before the button and map updates, because both read the field.
     * savedCamera is set to null only after the map update has run.
     */
    fun setTour(tour: Tour?) {
        tour ?: return
        this.tour = tour
        updateButtonVisibility()
        segmentsRecyclerViewAdapter.setSnippets(viewModel.vmSnippets)
        // The map is fitted only when the fragment is visible and the user-visible hint is true;
        // otherwise the restore branch runs.
        updateMapInteraction(isVisible && userVisibleHint)
        savedCamera = null
    }

    /**
     * Chooses buttons by segment count. With 0 or 1 segment only import shows. With 2, reset and
     * reverse appear, and same-way-back only when the first and last points differ. With 3 or
     * more, close-loop follows the same rule. Example: 3 segments starting and ending at the same
     * point hide both close-loop and same-way-back.
     */
    private fun updateButtonVisibility() {
        val start = tour?.path?.segments?.firstOrNull()?.point
        val end = tour?.path?.segments?.lastOrNull()?.point
        // Uses equals, so two null points also count as equal and hide the buttons.
        val targetVisibility = if (start == end) View.GONE else View.VISIBLE

        when (tour?.path?.segments?.size ?: 0) {
            0, 1 -> {
                closeLoopButton?.isVisible = false
                sameWayBackButton?.isVisible = false
                resetTrackButton?.isVisible = false
                reverseTrackButton?.isVisible = false
                importGpxButton?.isVisible = true
            }
            2 -> {
                closeLoopButton?.isVisible = false
                sameWayBackButton?.visibility = targetVisibility
                resetTrackButton?.isVisible = true
                reverseTrackButton?.isVisible = true
                importGpxButton?.isVisible = true
            }
            else -> {
                closeLoopButton?.visibility = targetVisibility
                sameWayBackButton?.visibility = targetVisibility
                resetTrackButton?.isVisible = true
                reverseTrackButton?.isVisible = true
                importGpxButton?.isVisible = true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Request code 1 is the one onSearchClosed uses. Cancelled or other results are
            // ignored.
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {
                data?.data?.let { uri ->
                    context?.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
                        cursor.moveToFirst()
                        val name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        // Only files with a .gpx extension are imported
                        val fileType = name.split(".")
                        if (fileType.lastOrNull().equals("gpx", ignoreCase = true)) {
                            viewModel.importGpx(uri)
                        } else {
                            Toast.makeText(requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * When the tour has at least one segment, a yes/no dialog tagged TAG_CONFIRM_DIALOG is shown,
     * and the picker opens only after onButtonClick gets yes. With no tour or no segments, the
     * picker opens at once.
     */
    fun onAddNewClick() {
        if ((tour?.path?.segments?.size ?: 0) > 0) {
            val builder = AlertDialogFragment.newBuilder().setMessage(
                context?.getString(R.string.routeplanner_importgpx_confirm)
            )
            showDialog(
                builder
                    .setPositiveButton(context?.getString(R.string.button_yes))
                    .setNegativeButton(context?.getString(R.string.button_no))
                    .create(),
                TAG_CONFIRM_DIALOG
            )
        } else {
            onSearchClosed()
        }
    }

    /**
     * Accepts several MIME types; the extension check in onActivityResult decides whether the file
     * is imported. Request code 1 must match the check there.
     */
    fun onSearchClosed() {
        startActivityForResult(
            IntentFactory.createOpenDocumentIntent(
                this, arrayOf("application/octet-stream", "application/force-download", "application/gpx+xml", "application/xml", "text/xml")
            ),
            1
        )
    }

    /**
     * Only the positive button of the confirm dialog acts; other dialogs and buttons are ignored.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        when {
            fragment.tag == TAG_CONFIRM_DIALOG && button == DialogInterface.BUTTON_POSITIVE -> {
                onSearchClosed()
            }
        }
    }

    /**
     * Looks up the row's index text, segment text, drag handle and delete views once, when the
     * holder is created.
     */
    class SegmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indexTextView: TextView = itemView.findViewById(R.id.text_segment_index)
        val segmentTextView: TextView = itemView.findViewById(R.id.text_segment)
        val dragHandleView: View = itemView.findViewById(R.id.drag_handle)
        val deleteItemView: View = itemView.findViewById(R.id.delete_item)
    }

    /**
     * Each callback gets this fragment as its first argument, so one host can tell several
     * instances apart.
     */
    interface Listener {
        fun onSegmentSelected(fragment: WayPointsFragment, index: Int, snippet: OoiSnippet?)
        fun onMapRequested(fragment: WayPointsFragment)
    }

    companion object {
        private const val TAG_CONFIRM_DIALOG = "confirm_dialog"

        @JvmStatic
        fun newInstance(ooiId: String?, useSharedViewModelOwner: Boolean): WayPointsFragment {
            val bundle = Bundle()
            if (ooiId != null) {
                bundle.putString("ooi_id", ooiId)
            }
            bundle.putBoolean("use_shared_view_model_owner", useSharedViewModelOwner)
            return WayPointsFragment().also {
                it.arguments = bundle
            }
        }
    }
}
