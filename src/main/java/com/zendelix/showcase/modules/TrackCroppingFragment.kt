/*
 * Shows one track on the map with its elevation profile and lets the user pick a sub-range of it
 * with the two thumbs of a range bar. onCreate reads the track id and initializes the view model,
 * which onCreateView and the later callbacks depend on, for example through sampleCount.
 * onCreateView binds and styles the views. onActivityCreated starts observing the track, crop data
 * and navigation events. Each thumb move is turned into start and end fractions that go to both
 * the elevation profile and the view model. The crop button, the reset menu and the exit dialog
 * all act through the view model. Dialog results come back to onButtonClick, which tells the
 * dialogs apart by their tag.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.annotation.UiThread
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.format.formatValue
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.rangebar.OnRangeBarChangeListener
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.viewmodel.EditOoiViewModel.NavigationEvent
import com.zendelix.showcase.viewmodel.TrackCropViewModel as TrackCroppingViewModel
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.tint
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.map.icon.LayerSourceType
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import com.zendelix.showcase.settings.DialogSettings

/**
 * Shows a one track optionally with multiple overlays and the ability to
 * crop the track by using two handles.
 */
class TrackCroppingFragment : AppBarNavigationFragment(), Toolbar.OnMenuItemClickListener, Observer<Track?>,
    OnRangeBarChangeListener, AlertDialogFragment.OnButtonClickListener {

    /**
     * The menu on this toolbar also marks whether a sub-range is selected: onIndexChangeListener
     * inflates the reset menu only while the menu is empty and clears it again when the full range
     * is selected.
     */
    private var toolbar: Toolbar? = null

    private var distanceText: TextView? = null

    private var startTimeText: TextView? = null

    private var endTimeText: TextView? = null

    private var elevationProfileView: OoiElevationProfileView? = null

    private var rangeBar: RangeBar? = null

    private var distanceContainer: LinearLayout? = null

    private var loadingStateView: LoadingStateView? = null

    /** Map configuration for this fragment. */
    override fun getDefaultMapConfig(): SpeedDialOptions {
        // Starts from the base configuration and adjusts it; the padding call below changes the
        // elevation profile view as a side effect of building the config.
        val builder = super.getDefaultMapConfig().newBuilder()

        //Adjust elevation profile padding
        LayoutBuilder.setHorizontalPadding(activity, elevationProfileView)

        // The end margin grows by the distance container's height, or by 0 if the container is not
        // bound yet, so a height of 48 on a base margin of 16 gives 64.
        builder.setFabVisible(false)
            .setIconRes(4)
            .setCompassVisible(false)
            .setTitle(8)
            .setHidden(false)
            .setMarginEnd(
                (distanceContainer?.height ?: 0) + builder.getMarginEnd()
            )
        return builder.build()
    }

    /**
     * This container and the time container are shown and hidden together with the crop controls
     * in setControlsVisibility.
     */
    private var distanceRangeContainer: RelativeLayout? = null

    private var timeRangeContainer: RelativeLayout? = null

    private var cropButton: StandardButton? = null

    /**
     * Created in onCreateView from the application context and used to store the first-launch
     * dialog's "don't show again" choice.
     */
    private var dialogSettings: DialogSettings? = null

    /** ID of the track that should be cropped. */
    private lateinit var trackId: String

    /**
     * Set in onCreate, so reading it in a callback that runs before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var formatter: FormatterFactory

    private lateinit var viewModel: TrackCroppingViewModel

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always puts "ooi_id", so this throws only when the fragment is created some
        // other way without that argument.
        trackId = arguments?.getString("ooi_id")
            ?: throw IllegalArgumentException("Must not be started without OOI_ID parameter")

        formatter = FormatterFactory.FACTORY.create(requireContext())

        // The view model is scoped to this fragment, and initialize receives the whole arguments
        // bundle along with the id.
        viewModel = ViewModelProvider(this).get(TrackCroppingViewModel::class.java)
        viewModel.initialize(trackId, arguments)
    }

    override fun getDefaultItemTag(): String {
        return "navigation_item_map"
    }

    @UiThread
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // BUSY hides the crop controls until cropData emits a value.
        setLoadingState(LoadingState.BUSY)

        //Get and load specified Track Object
        viewModel.data.observe(lifecycleOwner, this)

        // A null crop result shows the error state, and any other value makes the controls
        // visible.
        viewModel.cropData.observe(lifecycleOwner, Observer {
            setLoadingState(if (it == null) LoadingState.ERRONEOUS else LoadingState.IDLE)
        })

        // Only CLOSE_SAVED leads to an action; other events are only logged, and null values are
        // ignored.
        viewModel.navigationLiveData.observe(lifecycleOwner, Observer { navigationEvent ->
            if (navigationEvent == null) {
                return@Observer
            }

            when (navigationEvent) {
                NavigationEvent.CLOSE_SAVED -> {
                    // This goes through this fragment's own close(), which first checks for
                    // unsaved changes.
                    close()
                }
                else -> {
                    DebugLog.logDebug(javaClass.name, "Skip navigation event $navigationEvent")
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_track_cropping_module, inflater, container)

        // The toolbar sits inside the app bar view, so it is looked up in two steps.
        toolbar = layout.findView<View>(R.id.app_bar_start)?.findViewById(R.id.toolbar)
        bindToolbar(toolbar)

        distanceText = layout.findView(R.id.crop_distance)
        distanceContainer = layout.findView(R.id.llDistance)
        startTimeText = layout.findView(R.id.crop_time_start)
        endTimeText = layout.findView(R.id.crop_time_end)
        loadingStateView = layout.findView(R.id.loading_state)

        elevationProfileView = layout.findView(R.id.elevation_profile_view)

        elevationProfileView?.setSimplificationEnabled(false) //Disable simplification on elevation profile

        // The fragment is passed to the listener factory as the receiver of elevation profile
        // callbacks.
        elevationProfileView?.addListener(OoiElevationProfileView.createListener(this))

        cropButton = layout.findView(R.id.crop_track_button)
        distanceRangeContainer = layout.findView(R.id.container_distance)
        timeRangeContainer = layout.findView(R.id.container_timerange)

        rangeBar = layout.findView(R.id.crop_track_range)
        rangeBar?.let { rangeBar ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and above, force dark is turned off so the system does not recolor the
                // bar; the dark-mode colors are chosen explicitly below instead.
                rangeBar.isForceDarkAllowed = false
            }

            rangeBar.setOnRangeBarChangeListener(this)
            rangeBar.setConnectingLineColor(ContextCompat.getColor(rangeBar.context, R.color.oa_map_position_color))
            rangeBar.setBarColor(ContextCompat.getColor(rangeBar.context, R.color.oa_gray_6f))
            // Thumb indices run from 0 to sampleCount - 1, which is the divisor used in
            // onIndexChangeListener and the right index used in resetCropRange.
            rangeBar.tickCount = viewModel.sampleCount
            rangeBar.tickHeight = 0f
            rangeBar.setConnectingLineWeight(DisplayUtils.dpToPx(rangeBar.context, 1f))
            rangeBar.setBarWeight(DisplayUtils.dpToPx(rangeBar.context, 1.5f))

            // In dark mode the thumbs use the light gray and the pins use black; in light mode the
            // thumbs use the dark gray and the pins use the light gray.
            val barColor = ContextCompat.getColor(rangeBar.context, if (LayoutBuilder.isDarkMode(requireContext())) R.color.oa_gray_e7 else R.color.oa_gray_27)
            val pinColor = ContextCompat.getColor(rangeBar.context, if (LayoutBuilder.isDarkMode(requireContext())) R.color.oa_black else R.color.oa_gray_e7)
            rangeBar.setThumbColorNormal(barColor)
            rangeBar.setThumbColorPressed(barColor)
            rangeBar.setThumbRadius(DisplayUtils.dpToPx(rangeBar.context, 4f))

            rangeBar.setLeftThumbLabel("S", pinColor)

            // The finish flag bitmap is tinted with the pin color so that it matches the "S" label
            // on the left thumb.
            val flag = BitmapFactory.decodeResource(rangeBar.resources, R.drawable.ic_sign_finish)
            rangeBar.setRightThumb(flag.tint(pinColor))

            rangeBar.setPinsVisible(false)
        }

        //Initialize dialog settings
        val context = requireActivity().applicationContext
        dialogSettings = DialogSettings(context)

        // Reload hides the controls again until the view model delivers new crop data.
        loadingStateView?.setOnReloadClickListener {
            setLoadingState(LoadingState.BUSY)
            viewModel.reload()
        }

        // Stays disabled until a thumb leaves the full-range position (see onIndexChangeListener).
        cropButton?.isEnabled = false
        cropButton?.setOnClickListener {
            commitCrop()
        }

        // Returning true consumes every touch, so none pass through the distance container to the
        // views behind it.
        distanceContainer?.setOnTouchListener { _, _ ->
            //Consume all touch events on the distance container
            true
        }

        // Show message if Dialog "Don't show again" not flagged
        if (savedInstanceState == null && dialogSettings?.shouldShowDialog("crop_track_first_launch_dialog") == true) {
            val alertDialog = AlertDialogFragment.builder()
                .setTitle(resources.getString(R.string.track_crop))
                .setMessage(resources.getString(R.string.alert_cropping_firstlaunch_text))
                .setPositiveButton(getString(R.string.ok))
                .setCheckbox(true)
                .setCheckboxText(resources.getString(R.string.notShowAnymore))
                .setCancelable2(true)
                .setCancelableOnTouchOutside(true)
                .create()
            // The tag is how onButtonClick recognizes this dialog and stores the checkbox choice.
            showDialog(alertDialog, TAG_ALERT_DIALOG_CROP_TRACK)

        }

        markInsetsApplied(layout.findView<View?>(R.id.fragment_container_list))

        return layout.getView()
    }

    /** Action on click crop button. */
    private fun commitCrop() {
        // Also reached from the positive button of the exit dialog.
        viewModel.commitCrop()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Only the reset item is handled here; returning false for anything else leaves the click
        // unhandled.
        when (item?.itemId) {
            R.id.crop_track_reset -> {
                val alertDialog = AlertDialogFragment.builder()
                    .setMessage(getString(R.string.undo_crop_alert))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .create()
                // The reset happens only if the positive button is pressed, and is handled in
                // onButtonClick.
                showDialog(alertDialog, TAG_ALERT_DIALOG_RESET)

                return true
            }
        }

        return false
    }

    /**
     * Handles Loading state UI changes.
     */
    @UiThread
    private fun setLoadingState(loadingState: LoadingState) {
        // Any other state only updates loadingStateView and leaves the controls as they are.
        loadingStateView?.setState(loadingState)

        when (loadingState) {
            LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> setControlsVisibility(View.VISIBLE)
            LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> setControlsVisibility(View.INVISIBLE)
            LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_MESSAGE -> setControlsVisibility(View.INVISIBLE)
            else -> {
            }
        }
    }

    /**
     * Uses INVISIBLE instead of GONE so the hidden controls keep their space in the layout.
     */
    private fun setControlsVisibility(visibility: Int) {
        cropButton?.visibility = visibility
        distanceRangeContainer?.visibility = visibility
        timeRangeContainer?.visibility = visibility
        rangeBar?.visibility = visibility
    }

    /**
     * Every dialog is dismissed first, then handled by its tag; a button without a branch, such as
     * the neutral button on the exit dialog, does nothing else.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, i: Int) {
        fragment.dismiss()

        when (fragment.tag) {
            TAG_ALERT_DIALOG_CROP_TRACK -> {
                // Suppresses the first-launch dialog for later visits only if the user ticked the
                // checkbox.
                if (fragment.isCheckboxChecked) {
                    dialogSettings?.suppressDialog("crop_track_first_launch_dialog")
                }
            }
            TAG_ALERT_DIALOG_RESET -> {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    resetCropRange()
                }
            }

            TAG_ALERT_DIALOG_EXIT -> {
                when (i) {
                    DialogInterface.BUTTON_POSITIVE -> commitCrop()
                    // Calls super.close() directly because this class's close() would run
                    // confirmDiscardChanges and show the same dialog again.
                    DialogInterface.BUTTON_NEGATIVE -> super.close()
                }
            }
        }
    }

    /** Handles all UI issues of resetting crop. */
    private fun resetCropRange() {
        // Moves the thumbs back to the full range, from index 0 to the last tick.
        rangeBar?.setThumbIndices(0, viewModel.sampleCount - 1)

        viewModel.applyCroppedTrack()
    }

    override fun onBackPressed(): Boolean {
        // The base class gets the first chance to handle back; otherwise back is consumed only
        // when the discard dialog is shown.
        return super.onBackPressed() || confirmDiscardChanges()
    }

    /**
     * Show a dialog if there are unsaved changes.
     *
     * @return `true` if there was a message shown, `false` if not
     */
    private fun confirmDiscardChanges(): Boolean {
        // Asks only while the view model reports cropping; otherwise the caller goes ahead without
        // asking.
        if (viewModel.isCropping) {
            val alertDialog = AlertDialogFragment.builder()
                .setMessage(getString(R.string.alert_discard_changes))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .setNeutralButton(getString(R.string.cancel))
                .create()
            showDialog(alertDialog, TAG_ALERT_DIALOG_EXIT)

            return true
        }

        return false
    }

    override fun createSelector(): NavigationSelector {
        // Both items carry the same tag as getDefaultItemTag.
        val item1 = NavigationItem(R.string.list, R.drawable.ic_menu_list_group_b_24dp, "navigation_item_map")
        val item2 = NavigationItem(R.string.map, R.drawable.ic_menu_map_group_b, "navigation_item_map")

        return createItemListCallback(ArrayList<NavigationItem>().apply {
            add(item1)
            add(item2)
        })
    }

    /**
     * While the view model reports cropping, this shows the discard dialog, and the actual close
     * waits for its buttons.
     */
    override fun close() {
        if (!confirmDiscardChanges()) {
            super.close()
        }
    }

    override fun onChanged(track: Track?) {
        bindTrack(track)
    }

    /** Binds the loaded track to the views and the map. */
    @MainThread
    fun bindTrack(track: Track?) {
        // A null track from the view model counts as a failed load and shows the error state.
        if (track == null) {
            setLoadingState(LoadingState.ERRONEOUS)
            return
        }

        // Load data into elevation profile
        elevationProfileView?.load(oa(), OAGlide.with(this), formatter, viewModel.croppedTrack)

        // Set track distance
        distanceText?.text = formatter.createDistanceFormatter().formatValue(track.getPath().meta.summary.trackDistance)

        // The start and end times come from the view model's cut times, while the distance above
        // comes from the full track's summary.
        startTimeText?.text = formatter.createTimeFormatter().fromMillis(viewModel.cutStartTime).formatDuration()
        endTimeText?.text = formatter.createTimeFormatter().fromMillis(viewModel.cutEndTime).formatDuration()

        // Map overlays
        val mapOverlays = MapOverlayFactory.createTrackOverlaysWithFlag(
            requireContext(),
            track,
            LayerSourceType.GEOJSON_TRACKING,
            true
        )
            ?.toMutableList() ?: mutableListOf()
        // When a cropped track with a path exists, its GeoJSON overlays are drawn on top of the
        // full-track overlays.
        viewModel.croppedTrack?.let { ooiDetailed ->
            ooiDetailed.path?.let {
                val collectionOverlays = MapOverlayFactory.createFeatureCollectionOverlays(it.asGeoJson())

                mapOverlays.addAll(collectionOverlays)
            }
        }

        // A single entry keyed by the full track carries all overlays, and the bounding box is
        // taken from the full track rather than the cropped one.
        mapViewModel.setDetailedData(mapOf<OoiDetailed, List<MapFeature>>(track to mapOverlays.toList()), track.getBbox())

        // Asks the navigation host to refresh the map configuration after new data has been set.
        navigationHost?.updateMapConfig()
    }

    override fun isSplitScreen(): Boolean = false

    /** Updates the crop selection from the thumb positions. */
    override fun onIndexChangeListener(rangeBar: RangeBar?, leftThumbIndex: Int, rightThumbIndex: Int) {
        val startPercentage = leftThumbIndex / (viewModel.sampleCount - 1.toDouble())
        val endPercentage = rightThumbIndex / (viewModel.sampleCount - 1.toDouble())

        // Both thumbs at the ends means nothing is cropped, so the button is disabled and the
        // reset menu is removed.
        if (leftThumbIndex <= 0 && rightThumbIndex >= viewModel.sampleCount - 1) {
            cropButton?.isEnabled = false
            toolbar?.menu?.clear()
        } else {
            cropButton?.isEnabled = true
            // Inflates only when the menu is empty, so repeated thumb moves do not add duplicate
            // reset items.
            if (toolbar?.menu?.size() == 0) {
                toolbar?.inflateMenu(R.menu.crop_track_menu)
                toolbar?.setOnMenuItemClickListener(this@TrackCroppingFragment::onMenuItemClick)
            }
        }

        // Update profile graph with new selection
        elevationProfileView?.setDistanceRange(startPercentage, endPercentage)

        // Update track rendering
        viewModel.updateCropRange(startPercentage, endPercentage)
    }

    override fun onMapTapped(fragment: MapFragment, point: LatLng): Boolean {
        // Returning true consumes every map tap, so the map does not react to taps on this screen.
        return true  //Consume map clicks
    }

    /**
     * A navigation selector whose overrides all do nothing.
     */
    inner class TrackCropTabAdapter(
        selectorItems: ArrayList<NavigationItem>
    ) : NavigationSelector(selectorItems) {

        override fun hideView() {
            // Nothing to do here
        }

        override fun resetView() {
            // Nothing to do here
        }

        override fun setControlsEnabled(enabled: Boolean) {
            // Nothing to do here
        }

        override fun showItem(item: NavigationItem) {
            // Nothing to do here
        }
    }

    companion object {

        // Alert dialog tags
        private const val TAG_ALERT_DIALOG_RESET = "TAG_ALERT_DIALOG_RESET"
        private const val TAG_ALERT_DIALOG_EXIT = "TAG_ALERT_DIALOG_EXIT"

        private const val TAG_ALERT_DIALOG_CROP_TRACK = "TAG_ALERT_DIALOG_CROP_TRACK"

        /** Creates a new instance of this fragment. */
        fun newInstance(tourId: String): TrackCroppingFragment {
            return TrackCroppingFragment().apply {
                val arguments = Bundle()
                arguments.putInt("module_title_id", R.string.track_crop)
                arguments.putString("ooi_id", tourId)

                setArguments(arguments)
            }
        }
    }
}
