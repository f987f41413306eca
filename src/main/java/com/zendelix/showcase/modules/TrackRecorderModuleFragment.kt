/*
 * Drives a track-recording screen by binding to a recorder service, mirroring its state in a tools
 * card and toolbar menu, and pushing track, template and route-course data onto the map, an
 * elevation profile and two dashboards. onStart starts and binds the service. onServiceConnected
 * stores it, applies its recording state, registers listeners and calls bindArguments.
 * bindArguments consumes one-shot launch arguments and attaches LiveData observers once per
 * service and view-owner pair. Updates then arrive through onChanged into updateTrack (throttled),
 * onRouteCourseUpdated and onDataUpdated, while taps, menu items, dialogs and the media picker
 * call back into the service. onStop unbinds and stops the service unless a route course is
 * active.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.LocationProvider
import com.zendelix.framework.util.ScreenUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.SnippetViewModel as MapContent
import com.zendelix.showcase.content.details.MediaPickerFragment
import com.zendelix.showcase.content.details.WaypointEditFragment
import com.zendelix.showcase.content.image.ImageFullscreenFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.BatterySaverHelper
import com.zendelix.showcase.framework.OoiSnippetFactory as BuddyBeaconSnippetMapper
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.VibrationHelper
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.batched
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.geo.GeoUtils
import com.zendelix.showcase.map.LocationTrackingMode
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.icon.LayerSourceType
import com.zendelix.showcase.map.icon.MapOverlayFactory
import com.zendelix.showcase.navigation.NavigationSupport
import com.zendelix.showcase.routecourse.RouteCourseView
import com.zendelix.showcase.search.SearchFragment
import com.zendelix.showcase.search.SuggestFragment
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackRecordingController
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.showcase.trackrecorder.dashboard.DashboardView
import com.zendelix.showcase.trackrecorder.dashboard.TextValueBinder
import kotlin.math.max

/**
 * Every listener interface is implemented on this one instance, and most callbacks act on
 * trackRecorderService, which is null while the service is not bound, so their service calls are
 * null-safe and do nothing before a connection.
 */
class TrackRecorderModuleFragment : AppBarNavigationFragment(),
    Observer<TrackRecordingController.TrackTemplatePair?>,
    DataCollector.DataCollectorListener,
    RouteCourseManager.Listener,
    WaypointEditFragment.Listener,
    MediaPickerFragment.MediaPickerListener,
    AlertDialogFragment.OnButtonClickListener,
    ToolsCardView.ActionListener,
    TrackEndOverviewFragment.TrackEndOverviewListener,
    SearchFragment.SearchFragmentListener,
    SuggestFragment.SuggestListener {

    /**
     * Created in onCreate; as a lateinit it throws if read before onCreate has run.
     */
    private lateinit var formatter: FormatterFactory
    private var toolbar: Toolbar? = null
    private var toolsCardView: ToolsCardView? = null
    private var cameraButton: View? = null
    /**
     * Restored from and written to the "image_uri" saved-state key; in this class it is only
     * assigned in onCreate.
     */
    private var imageUri: Uri? = null
    private var snackbar: Snackbar? = null
    private var snackbarContainer: View? = null
    /**
     * The service and view lifecycle owner that the LiveData observers were last attached to.
     * bindArguments compares both by identity so each onResume does not add duplicate observers;
     * onDestroyView nulls them so the next view gets fresh observers.
     */
    private var observedService: TrackRecorderService? = null
    private var observedOwner: Any? = null
    /**
     * Kept so onCreateView can remove the listener of a previous view before adding a new one.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    /**
     * The last pair accepted by updateTrack; pairs skipped by its throttle are not stored. Read
     * for the photo location, template overlay, end-of-track dialog, waypoint editing and image
     * taps.
     */
    private var currentTrackData: TrackRecordingController.TrackTemplatePair? = null
    /**
     * Id of the track being recorded, set in updateTrack while a route course is active and nulled
     * otherwise; attachImage does nothing while it is null. It survives recreation through the
     * "ooi_id" state key.
     */
    private var ooiId: String? = null
    private lateinit var trackingSettings: TrackingSettings
    /**
     * Refreshed from settings on every updateTrack call; onRouteChanged only reacts while it is
     * NAVIGATION.
     */
    private var trackRecorderMode: TrackRecordingController.TemplateMode? = null
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or unbindTrackService.
     */
    private var trackRecorderService: TrackRecorderService? = null
    /**
     * Wall-clock milliseconds of the last update that passed the throttle; starting at 0 lets the
     * first update through.
     */
    private var lastUpdateTime: Long = 0

    private var elevationProfileView: OoiElevationProfileView? = null
    /**
     * Page of the elevation profile to restore: null when there is nothing to restore, -1 when the
     * drawer was closed at save time. applyPendingPageIndex consumes it once.
     */
    private var pendingPageIndex: Int? = null
    /**
     * Views that receive route-course updates: the elevation profile and both dashboards.
     * dataViews holds only the two dashboards, which also receive data-collector bundles. Both
     * lists are refilled per view and cleared in onDestroyView so destroyed views get no updates.
     */
    private val elevationViews: MutableList<RouteCourseView> = ArrayList()
    private val dataViews: MutableList<TextValueBinder> = ArrayList()
    private var topStatsView: DashboardView? = null
    private var bottomStatsView: DashboardView? = null

    private var routeCourse: RouteCourse? = null

    /**
     * Images that could not be handed to the service, either because it was unbound or because
     * addPhoto did not return true. They are drained oldest first on the next connection.
     */
    private var pendingImages: MutableList<Image> = ArrayList()

    /**
     * Connects to the local recorder service; the fragment talks to it directly through the object
     * obtained from the binder.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder must be the service's LocalBinder; any other binder makes this cast
            // throw.
            val recorderService = (service as TrackRecorderService.LocalBinder).service
            recorderService.configureNotification(NotificationIntentAction(this@TrackRecorderModuleFragment, recorderService))
            trackRecorderService = recorderService

            // Applies the service's current state with fromLoad set, so the tools card is built
            // and the profile metrics refreshed right after connecting; applyTrackerState ignores
            // the call if the fragment is not resumed.
            trackRecorderService
                ?.recordingState
                ?.let { applyTrackerState(it, true) }

            // onResume's call to bindArguments returns early while the service is null, so this
            // call makes the binding happen whichever of resume or connection comes last.
            bindArguments()

            // Registered here and removed in both onServiceDisconnected and unbindTrackService, so
            // a later connection does not leave two registrations.
            trackRecorderService?.addTrackingListener(this@TrackRecorderModuleFragment)
            trackRecorderService?.addRouteCourseListener(this@TrackRecorderModuleFragment)

            // removeAt(0) hands images over in the order they were queued; addPhoto's result is
            // ignored here, so nothing is queued again.
            while (pendingImages.isNotEmpty()) {
                val connectedService = trackRecorderService ?: continue
                connectedService.addPhoto(pendingImages.removeAt(0))
            }
        }

        // Android calls this when the connection to the service is lost, not on a normal unbind;
        // the stale reference is dropped so later calls become no-ops.
        override fun onServiceDisconnected(className: ComponentName) {
            trackRecorderService?.removeTrackingListener(this@TrackRecorderModuleFragment)
            trackRecorderService?.removeRouteCourseListener(this@TrackRecorderModuleFragment)
            trackRecorderService = null
        }
    }

    /**
     * Kept as a field because onStop must unregister the same listener instance that onStart
     * registered.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        onDeveloperPreferenceChanged(preferences, key)
    }

    /**
     * Target of collapseSearch and setProgressVisible from the suggestion callbacks; every use is
     * null-safe.
     */
    internal var searchFragment: SearchFragment? = null
    private var suggestFragment: SuggestFragment? = null

    companion object {

        /**
         * Opens the recorder with no object id and no template, which newInstance resolves to mode
         * NONE.
         */
        @JvmStatic
        fun newInstance(context: Context): TrackRecorderModuleFragment {
            return newInstance(context, null)
        }

        /**
         * Builds the argument bundle that bindArguments later reads and partly consumes.
         */
        @JvmStatic
        fun newInstance(
            context: Context,
            ooiId: String? = null,
            requestedMode: TrackRecordingController.TemplateMode? = TrackRecordingController.TemplateMode.NONE,
            templateId: String? = null,
            deleteTemplate: Boolean = false,
            startDirectly: Boolean = false,
        ): TrackRecorderModuleFragment {
            // Works on a copy so the requested mode can be overridden by the rules below.
            var mode: TrackRecordingController.TemplateMode? = requestedMode

            // Without a template id the mode is always NONE; with one and no mode it becomes
            // NAVIGATION. Examples: (templateId null, TEMPLATE) gives NONE, ("t1", null) gives
            // NAVIGATION, ("t1", TEMPLATE) stays TEMPLATE.
            if (null == templateId) {
                mode = TrackRecordingController.TemplateMode.NONE
            } else if (null == mode) {
                mode = TrackRecordingController.TemplateMode.NAVIGATION
            }

            // Turns NAVIGATION into TEMPLATE when navigation is disabled, e.g. ("t1", null)
            // becomes NAVIGATION above and then TEMPLATE here.
            if (!NavigationSupport.isNavigationEnabled(context)
                && mode == TrackRecordingController.TemplateMode.NAVIGATION
            ) {
                // Downgrade to template
                mode = TrackRecordingController.TemplateMode.TEMPLATE
            }

            val args = Bundle()
            args.putString("ooi_id", ooiId)
            args.putSerializable("template_mode", mode)
            args.putString("template_id", templateId)
            // Deleting is only requested together with a template id, so a stray flag without an
            // id is stored as false.
            args.putBoolean("delete_template", deleteTemplate && null != templateId)
            args.putBoolean("start_directly", startDirectly)

            return TrackRecorderModuleFragment().apply { arguments = args }
        }
    }

    /**
     * Computes the map padding for this screen and, as a side effect, fades and shifts the tools
     * card and camera button to match it.
     */
    override fun getDefaultMapConfig(): SpeedDialOptions {
        val context = context
        val builder = super.getDefaultMapConfig().newBuilder()
        // While the snackbar is visible the end margin grows by the larger of its measured height
        // and 55 dp, e.g. a 144 px snackbar on a screen where 55 dp is 165 px adds 165 px.
        if (snackbar?.view?.visibility == View.VISIBLE) {
            builder.setMarginEnd(
                builder.marginEnd + max(
                    snackbar?.view?.measuredHeight ?: 0,
                    ScreenUtils.dpToPx(requireContext(), 55.0f).toInt()
                )
            )
        }
        // The map's floating button is hidden and disabled on this screen.
        builder.setFabVisible(false).setEnabled(false)
        // With no child back stack entries the start margin is reset to 0.
        if (context != null && childFragmentManager.backStackEntryCount == 0) {
            builder.setMarginStart(0)
        }

        // In split screen the card and button keep alpha 0 with no offset; on a single pane they
        // are shown (alpha 1) only while the list is not visible.
        val isTwoPane = isSplitScreen()
        var alpha = 0.0f
        val translationY: Float
        val translationX: Float
        if (isTwoPane) {
            translationY = 0.0f
            translationX = 0.0f
        } else {
            if (!isListVisible()) {
                alpha = 1.0f
            }
            // Lifts the controls above the map padding, plus the navigation bar when it is
            // transparent, e.g. a 126 px bar and 165 px margin give 291 px, applied upward as
            // -291.
            translationY = if (hasTransparentNavigationBar() && context != null) {
                ScreenUtils.getNavigationBarHeight(context).toFloat() + builder.marginEnd
            } else {
                builder.marginEnd.toFloat()
            }
            // Shifts the controls by half the start margin so they stay centred in the unpadded
            // area.
            translationX = builder.marginStart / 2.0f
        }

        // The controls only take taps while fully opaque; cancelling the running animation first
        // stops an older one from overriding this target.
        toolsCardView?.isClickable = alpha == 1.0f
        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()?.alpha(alpha)?.translationX(translationX)?.translationY(-translationY)?.start()

        cameraButton?.isClickable = alpha == 1.0f
        cameraButton?.animate()?.cancel()
        cameraButton?.animate()?.alpha(alpha)?.translationX(translationX)?.translationY(-translationY)?.start()

        return builder.build()
    }

    /**
     * Restores the pending photo URI, the current object id and the elevation-profile page from
     * saved state, and creates the helpers the view code needs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        formatter = FormatterFactory.create(requireContext())
        val savedUri = savedInstanceState?.getString("image_uri")
        imageUri = if (savedUri != null) Uri.parse(savedUri) else null
        ooiId = savedInstanceState?.getString("ooi_id")
        // Null without saved state; with a saved bundle that lacks the key getInt yields 0.
        pendingPageIndex = savedInstanceState?.getInt("state_visible_elevation_profile_page_index")
        // Must be set here, before onCreateView reads the TTS setting from it.
        trackingSettings = TrackingSettings(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_track_recorder_module, inflater, container)

        // A new view replaces the old one, so references to the old views are dropped before the
        // new ones are added.
        elevationViews.clear()
        dataViews.clear()

        val appBar = layout.findView<View>(R.id.app_bar_start)
        toolbar = appBar?.findViewById(R.id.toolbar)
        bindToolbar(toolbar)

        toolbar?.inflateMenu(R.menu.track_recorder_menu)
        // The debug group is shown only when developer settings exist and report developer mode; a
        // null settings object hides it.
        toolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible =
            OAApplication.getDeveloperSettings(context)?.isDeveloperMode() == true

        // Initial check state and icon of the speech item follow the stored setting;
        // handleMenuItemClick and onDeveloperPreferenceChanged apply the same mapping later.
        val enableTtsItem = toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)
        if (null != enableTtsItem) {
            val ttsEnabled = trackingSettings.isTtsEnabled()
            enableTtsItem.isChecked = ttsEnabled
            enableTtsItem.icon = ContextCompat.getDrawable(
                requireContext(),
                if (enableTtsItem.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
            )
        }

        toolbar?.setOnMenuItemClickListener {
            handleMenuItemClick(it)
        }

        // The profile shows unsimplified data with seconds in its times, and its callback fades
        // the tools card and camera button while it is open.
        elevationProfileView = layout.findView(R.id.elevation_profile_view)
        elevationProfileView?.setSimplificationEnabled(false)
        elevationProfileView?.setTimeFormatWithSecondsEnabled(true)
        elevationProfileView?.addListener(ElevationProfileCallback(this))
        elevationProfileView?.let { elevationViews.add(it) }

        toolsCardView = layout.findView(R.id.tools_card_view)
        toolsCardView?.actionListener = this
        toolsCardView?.isClickable = true

        // Hidden until updateTrack sees a recorded track with a positive length.
        cameraButton = layout.findView(R.id.fab_camera)
        cameraButton?.visibility = View.GONE
        cameraButton?.setOnClickListener {
            onCameraClicked(it)
        }

        // Top dashboard; its cell list has a null second entry. It gets route and data updates but
        // is only added to the profile by updateTemplateOverlay in navigation mode.
        DashboardView(
            requireContext(),
            listOf(
                DashboardView.CellType.CROSSING_VIEW,
                null,
                DashboardView.CellType.REMAINING_DISTANCE_VIEW,
                DashboardView.CellType.REMAINING_TIME_VIEW,
            )
        ).also {
            elevationViews.add(it)
            dataViews.add(it)
            this.topStatsView = it
        }

        // Bottom dashboard; unlike the top one it is added as profile page 0 straight away, so it
        // is present in every mode.
        run {
            DashboardView(
                requireContext(),
                listOf(
                    DashboardView.CellType.CURRENT_ALTITUDE_VIEW,
                    DashboardView.CellType.RECORDING_TIME_VIEW,
                    DashboardView.CellType.CURRENT_SPEED_VIEW,
                    DashboardView.CellType.AVERAGE_SPEED_VIEW,
                )
            ).also {
                elevationViews.add(it)
                dataViews.add(it)
                elevationProfileView?.addPage(0, it)
                this.bottomStatsView = it
            }
        }

        // Removing the previous listener first prevents one listener per recreated view from
        // piling up on the child fragment manager.
        backStackListener?.let { childFragmentManager.removeOnBackStackChangedListener(it) }
        backStackListener = SearchInputListener(this).watchTags("suggest_fragment")
        childFragmentManager.addOnBackStackChangedListener(backStackListener!!)

        setNavigationContainer(layout.findView(R.id.fragment_container_list))

        return layout.view
    }

    /**
     * Returns true for each handled id and false for anything else, so unknown items fall through
     * to default handling.
     */
    private fun handleMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_send_report -> {
                // A report is only sent once a route course has been received; with none the item
                // does nothing but is still reported as handled.
                routeCourse?.let { course ->
                    runOnMap { sendNavigationReport(course, it) }
                }
                true
            }
            R.id.item_enable_navigation_tts -> {
                // Flips the check, refreshes the speaker icon and stores the new value; disabling
                // stops here.
                item.isChecked = !item.isChecked
                item.icon = ContextCompat.getDrawable(
                    requireContext(),
                    if (item.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
                )

                trackingSettings.setTtsEnabled(item.isChecked)

                // Enabling checks speech support: with both intents available the data check is
                // launched with request code 2405 and answered in onActivityResult; with only the
                // install intent the install dialog is shown; with neither a not-supported toast
                // appears.
                if (item.isChecked) {
                    // Check for data
                    val dataIntent = IntentFactory.createCheckTtsDataIntent(requireContext())
                    val checkIntent = IntentFactory.createInstallTtsDataIntent(requireContext())
                    if (null != dataIntent && null != checkIntent) {
                        @Suppress("DEPRECATION")
                        startActivityForResult(dataIntent, 2405)
                    } else if (null != checkIntent) {
                        // TTS data missing
                        showTtsInstallDialog()
                    } else {
                        // No TTS support
                        Toast.makeText(
                            requireContext(),
                            R.string.voice_output_not_supported,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                true
            }
            R.id.item_create_waypoint -> {
                // Opens the waypoint editor with no segment id, so onWaypointSaved falls back to
                // the service's current segment.
                showDialog(
                    WaypointEditFragment.newInstance(
                        WaypointEditFragment.Origin.TRACKRECORDER, null, null, null, null, false
                    ),
                    "waypoint_bottom_sheet_dialog"
                )
                true
            }
            R.id.item_debug_view -> {
                navigator().open(DataCollectorFragment(), null)
                true
            }
            R.id.item_delete_template -> {
                deleteTemplate()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Chains three asynchronous steps: a map snapshot, the debug files built from it and the
     * course, then a share intent; a null intent ends the chain without starting anything.
     */
    private fun sendNavigationReport(routeCourse: RouteCourse, mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.takeSnapshot { mapSnapshot ->
            NavigationUtils.sendDebugReport(requireContext(), routeCourse, mapSnapshot) { debugFiles ->
                val sendIntent = IntentFactory.createShareFilesIntent(requireContext(), debugFiles, "Navigation log")

                if (null != sendIntent) {
                    startActivity(sendIntent)
                }
            }
        }
    }

    /**
     * Logged-in users get the media picker; others get a dialog whose positive button leads to the
     * login dialog through onButtonClick.
     */
    private fun onCameraClicked(view: View) {
        MembershipGate.observeHasUser(this) { loggedIn ->
            if (loggedIn) {
                showDialog(
                    MediaPickerFragment.newInstance(),
                    MediaPickerFragment::class.java.name
                )
            } else {
                showDialog(
                    AlertDialogFragment.builder()
                        .title(getString(R.string.alert_tracking_login_before_photo_head))
                        .message(getString(R.string.alert_tracking_login_before_photo_text))
                        .positiveButton(getString(R.string.ok))
                        .negativeButton(getString(R.string.cancel))
                        .build(),
                    "camera_not_logged_in_dialog"
                )
            }
        }
    }

    /**
     * Clearing observedService and observedOwner makes bindArguments attach its observers to the
     * next view lifecycle owner; clearSnackbar also removes the container added to this view's
     * parent.
     */
    override fun onDestroyView() {
        elevationViews.clear()
        dataViews.clear()
        clearSnackbar()
        observedService = null
        observedOwner = null

        super.onDestroyView()
    }

    /**
     * Returns true at once; the image is attached later, when the membership gate delivers the
     * user.
     */
    override fun onUriChosen(fragment: MediaPickerFragment, uri: Uri, location: Location?): Boolean {
        MembershipGate.observeUser(this) { user ->
            attachImage(user, uri, location)
        }

        return true
    }

    /**
     * Attaches a picked URI as a gallery image of the current track, positioned where the
     * recording or device currently is.
     */
    private fun attachImage(user: User?, imageUri: Uri, location: Location?) {
        // Without a current track there is nothing to attach to, so the picked image is dropped.
        val ooiId = this.ooiId ?: return

        // While recording is STARTED the image is placed at the last recorded path coordinate;
        // otherwise at the picker's location, then the last known device location, and it may end
        // up null.
        val apiLocation =
            if (trackRecorderService?.recordingState == DataCollector.TrackingState.STARTED) {
                currentTrackData?.track?.path?.asGeoJson()?.joinedCoordinates()?.last()
            } else {
                location?.toApiLocation()
                    ?: LocationProvider.getLastKnownLocation(context)?.toApiLocation()
            }

        // The repository creates the item from the URI and parent id; if that yields null the
        // method returns with no toast.
        val imagesRepository = RepositoryManager.instance(context).images
        val builder = imagesRepository
            .newItem(Bundle().apply {
                putString("image_uri", imageUri.toString())
                putString("parent_id", ooiId)
            })
            ?.newBuilder()
            ?.point(apiLocation)
            ?.addRelation(ImageSnippet.Relation.IS_GALLERY) ?: return
        // Author and source come from the user's meta and are null for a null user.
        val author = user?.meta?.author
        val source = user?.meta?.source
        val image = builder
            .meta(
                Meta
                    .builder()
                    .author(author)
                    .source(source)
                    .build()
            )
            .build()

        // Queued when the service is unbound or rejects the photo; the success toast is shown
        // either way.
        if (trackRecorderService?.addPhoto(image) != true) {
            pendingImages.add(image)
        }

        Toast.makeText(requireContext(), R.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Null entries are dropped, and a null or empty result returns without a toast.
     */
    override fun onImagesChosen(fragment: MediaPickerFragment, chosenImages: List<Image?>?) {
        val images = chosenImages?.filterNotNull() ?: return
        if (images.isEmpty()) {
            return
        }

        for (image in images) {
            if (trackRecorderService?.addPhoto(image) != true) {
                pendingImages.add(image)
            }
        }

        Toast.makeText(requireContext(), R.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2405 is the request code used when launching the speech data check from the menu.
        if (requestCode == 2405) {
            // Response from TTS check
            if (TextToSpeech.Engine.CHECK_VOICE_DATA_PASS == resultCode) {
                DebugLog.debug("TrackRecorderModuleFragment", "TTS: check voice data pass")
            } else {
                // Missing voice data, offer to install it
                DebugLog.debug("TrackRecorderModuleFragment", "TTS: check voice data fail, resultCode = $resultCode")
                // Any result other than a passing check offers to install voice data.
                showTtsInstallDialog()
            }
        }
    }

    /**
     * Shown directly on the child fragment manager under the tag "install_tts_data_dialog".
     */
    private fun showTtsInstallDialog() {
        AlertDialogFragment.builder()
            .message(getString(R.string.voice_output_missing_package))
            .positiveButton(getString(R.string.yes))
            .negativeButton(getString(R.string.no))
            .build()
            .show(childFragmentManager, "install_tts_data_dialog")
    }

    /**
     * Stores -1 when the drawer is closed, which applyPendingPageIndex treats as leaving the
     * drawer alone, or else the open page.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        imageUri?.let { outState.putString("image_uri", it.toString()) }
        elevationProfileView?.let {
            outState.putInt(
                "state_visible_elevation_profile_page_index",
                if (it.isDrawerOpen()) {
                    it.getCurrentPageIndex()
                } else {
                    -1
                }
            )
        }
        outState.putString("ooi_id", ooiId)
    }

    /**
     * Binding here and unbinding in onStop keep the connection limited to the visible lifecycle.
     */
    override fun onStart() {
        super.onStart()
        bindTrackService()

        context?.applicationContext?.let {
            TrackingSettings.registerListener(it, preferenceListener)
        }
    }

    override fun onResume() {
        super.onResume()
        bindArguments()
    }

    /**
     * Unbinding may also stop the service; see unbindTrackService.
     */
    override fun onStop() {
        super.onStop()
        unbindTrackService()

        context?.applicationContext?.let {
            TrackingSettings.unregisterListener(it, preferenceListener)
        }

        // Only when the fragment is removed for good, not for a configuration change or a
        // finishing activity, is map location tracking switched off.
        if (isRemoving && activity?.isChangingConfigurations == false && activity?.isFinishing == false) {
            runOnMap { it.setTrackingMode(LocationTrackingMode.NONE) }
        }
    }

    /**
     * Callback for changes to the map's location tracking mode.
     */
    override fun onTrackingModeChanged(fragment: MapFragment, trackingMode: LocationTrackingMode) {
        // A switch to NONE is not written back, so the service keeps its last follow mode.
        if (trackingMode == LocationTrackingMode.NONE) {
            return
        }
        var trackingMode = trackingMode
        // While recording is STARTED, bearing mode is replaced by heading mode before it is
        // written.
        if (trackingMode == LocationTrackingMode.FOLLOW_WITH_BEARING
            && trackRecorderService?.recordingState == DataCollector.TrackingState.STARTED
        ) {
            trackingMode = LocationTrackingMode.FOLLOW_WITH_HEADING
        }
        // The bindArguments observer of this value only pushes a mode to the map when it differs
        // from the map's own, so the write does not bounce back as a loop.
        trackRecorderService?.getFollowMode()?.value = trackingMode
    }

    /**
     * Keeps the speech menu item in sync when the setting changes elsewhere; other keys are
     * ignored.
     */
    private fun onDeveloperPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // Update menu state
        if ("navigation_tts_enabled" == key) {
            val enableTtsItem = toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)
            if (null != enableTtsItem) {
                enableTtsItem.isChecked = trackingSettings.isTtsEnabled()
                enableTtsItem.icon = ContextCompat.getDrawable(
                    requireContext(),
                    if (enableTtsItem.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
                )
            }
        }
    }

    /**
     * If the location provider reports the permissions granted, the start flow is re-run from the
     * beginning, including its login and region checks.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val permissionsOk = LocationProvider
            .onRequestPermissionsResult(requireContext(), requestCode, permissions, grantResults)
        if (permissionsOk) {
            startTrackingWithChecks()
        }
    }

    /**
     * Only acts with navigation enabled, an active route course and mode NAVIGATION. The cached
     * course is dropped so the report action and beeline overlay wait for the next course.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        val context = context ?: return
        if (NavigationSupport.isNavigationEnabled(context)
            && trackRecorderService?.isRouteCourseActive == true
            && trackRecorderMode == TrackRecordingController.TemplateMode.NAVIGATION
        ) {
            routeCourse = null

            // Route appeared: counts a navigation start only while navigating. If not navigating
            // it falls through, and since oldRoute is null neither later branch applies.
            if (null == oldRoute && null != newRoute) {
                if (trackingSettings.isNavigating()) {
                    AnalyticsFacade.trackNavigationStart()
                    return
                }
            }

            // Route removed: a reached destination only shows a toast; otherwise the proceed
            // dialog is shown and an abort is counted.
            if (null != oldRoute && null == newRoute) {
                if (destinationReached) {
                    showEndedToast()
                } else {
                    showProceedDialog()
                }
                if (!destinationReached) {
                    AnalyticsFacade.trackNavigationAbort()
                }
            } else {
                // Route replaced: counts a reroute while navigating, otherwise an abort; with both
                // routes null nothing happens.
                if (null != oldRoute && null != newRoute) {
                    if (trackingSettings.isNavigating()) {
                        AnalyticsFacade.trackNavigationReroute()
                        return
                    }
                }

                if (null != oldRoute && null != newRoute) {
                    AnalyticsFacade.trackNavigationAbort()
                }
            }
        }
    }

    /**
     * Caches the course for the report action and the off-route beeline, then passes it to the
     * profile and both dashboards.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        this.routeCourse = routeCourse

        val glide = OAGlide.with(this)
        elevationViews.forEach {
            it.update(oax, glide, formatter, routeCourse)
        }
    }

    private fun showProceedDialog() {
        // The tag check keeps repeated route removals from stacking dialogs. The dialog cannot be
        // cancelled; its negative button stops recording through onButtonClick, and
        // applyTrackerState dismisses it on state changes.
        if (childFragmentManager.findFragmentByTag("proceed_with_tracking_dialog") == null) {
            val dialog = AlertDialogFragment.builder()
                .title(getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
                .message(getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID)).cancelable(false)
                .positiveButton(getString(NavigationUtils.PROCEED_TEXT_RES_ID))
                .negativeButton(getString(NavigationUtils.STOP_TEXT_RES_ID)).build()

            showDialog(dialog, "proceed_with_tracking_dialog")
        }
    }

    private fun showEndedToast() {
        Toast.makeText(requireContext(), getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID), Toast.LENGTH_LONG).show()
    }

    /**
     * Runs on each onResume and on each connection, and returns until a service is bound.
     */
    private fun bindArguments() {
        val localService = trackRecorderService ?: return

        // Merge data passed in from an intent
        arguments?.getBundle("intent_data")?.let {
            arguments?.putAll(it)
            // Remove so that it is only applied once
            arguments?.remove("intent_data")
        }

        // "ooi_id" is read but not removed, while the template keys and "start_directly" are
        // removed after reading, so a later resume does not apply them again.
        val ooiIdFromArguments = arguments?.getString("ooi_id")
        val requestedMode =
            arguments?.getSerializable("template_mode") as? TrackRecordingController.TemplateMode ?: run {
                TrackRecordingController.TemplateMode.NONE
            }
        val templateId = arguments?.getString("template_id")
        val deleteTemplate = arguments?.getBoolean("delete_template") ?: false
        val startDirectly = arguments?.getBoolean("start_directly") ?: false
        arguments?.remove("start_directly")

        arguments?.remove("template_mode")
        arguments?.remove("template_id")
        arguments?.remove("delete_template")

        // Only selects the loading text used by the trackStats observer.
        val forNavigation = startDirectly && requestedMode === TrackRecordingController.TemplateMode.NAVIGATION

        // Identity checks: observers count as bound only for the same service object and the same
        // view lifecycle owner.
        val observersBound = localService === observedService && safeViewLifecycleOwner === observedOwner
        observedService = localService
        observedOwner = safeViewLifecycleOwner

        if (!observersBound) {
            // Attaches the map location source and the track stream to the current view owner; the
            // stream goes through batched with a 1000 ms argument into onChanged.
            runOnMap { it.bindLocationSource(safeViewLifecycleOwner, localService.routeCourseSnapshot) }

            localService.trackLiveData(ooiIdFromArguments, startDirectly).batched(safeViewLifecycleOwner, 1000L, Observer<TrackRecordingController.TrackTemplatePair> { onChanged(it) })
        }

        // A template is applied even when observers are already bound, so one that arrives through
        // intent data on a resume still takes effect.
        if (templateId != null) {
            localService.applyTemplate(requestedMode, templateId, deleteTemplate)
        }

        // The status, load-state and follow-mode observers below are attached once per service and
        // owner pair.
        if (observersBound) {
            return
        }

        localService
            .statusLiveData
            .observe(safeViewLifecycleOwner) {
                // EDIT_TRACK opens the track profile for the given id, flagged as coming from the
                // recorder; a null id or any other action is ignored.
                when (it.action) {
                    TrackRecordingController.RecordingState.RecordingAction.EDIT_TRACK -> {
                        val trackId = it.trackId ?: return@observe
                        navigator().open(
                            ProfileTrackFragment.createWithFlag(trackId, ProfileTrackFragment.TrackOrigin.TRACK_RECORDER, true),
                            null
                        )
                    }
                    else -> {
                    }
                }
            }

        localService
            .trackStats
            .observe(safeViewLifecycleOwner) { state ->
                when (state) {
                    // Each load state also invalidates the map config, because getDefaultMapConfig
                    // widens the padding while the snackbar is visible.
                    MapContent.LoadState.IDLE -> {
                        clearSnackbar()
                        navigationHost()?.invalidateMapConfig()
                    }
                    MapContent.LoadState.BUSY -> {
                        val text = if (forNavigation) {
                            R.string.nav_loading_navigation_template
                        } else {
                            R.string.nav_loading_template
                        }
                        showSnackbar(getString(text), true)
                        navigationHost()?.invalidateMapConfig()
                    }
                    // Errors and a null state show a persistent error; its retry clears the
                    // snackbar and finishes the track. No action is set if no snackbar could be
                    // created.
                    MapContent.LoadState.ERROR, null -> {
                        showSnackbar(getString(R.string.nav_loading_error), false)
                        navigationHost()?.invalidateMapConfig()
                        snackbar?.setAction(R.string.action_try_reload) {
                            clearSnackbar()
                            localService.finishTrack()
                        }
                    }
                    else -> {
                    }
                }
            }

        // Applies the service's follow mode to the map only when it differs from the map's current
        // mode.
        localService
            .getFollowMode()
            .observe(safeViewLifecycleOwner) { trackingMode ->
                runOnMap {
                    if (trackingMode != it.trackingMode) {
                        it.setTrackingMode(trackingMode)
                    }
                }
            }
    }

    /**
     * Starting the service before binding keeps it alive after unbind until stopService is called.
     */
    private fun bindTrackService() {
        activity?.also { activity ->
            val trackService = Intent(activity, TrackRecorderService::class.java)
            activity.startService(trackService)
            activity.bindService(trackService, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Android does not call onServiceDisconnected on a normal unbind, so listeners are removed and
     * the reference cleared here.
     */
    private fun unbindTrackService() {
        activity?.unbindService(serviceConnection)
        trackRecorderService?.also {
            it.removeTrackingListener(this)
            it.removeRouteCourseListener(this)

            // Without an active route course the service is also stopped; with one it keeps
            // running after the screen stops.
            if (!it.isRouteCourseActive) {
                activity?.let { activity ->
                    activity.stopService(Intent(activity, TrackRecorderService::class.java))
                }
            }
        }
        trackRecorderService = null
    }

    /**
     * Uses the mode stored in settings, with null treated as NONE, for the title, menu and
     * template overlay.
     */
    private fun applyTemplateMode() {
        val templateMode = trackingSettings.getRecorderMode() ?: TrackRecordingController.TemplateMode.NONE
        showModeTitle(templateMode)
        updateMenuItemsForMode(templateMode)
        updateTemplateOverlay(templateMode, currentTrackData)
    }

    private fun showModeTitle(templateMode: TrackRecordingController.TemplateMode) {
        setTitle(
            if (templateMode === TrackRecordingController.TemplateMode.NAVIGATION) {
                getString(R.string.nav_start_short)
            } else {
                getString(R.string.notification_channel_tracking)
            }
        )
    }

    /**
     * Delete-template and report items follow the mode; the waypoint item is visible only while
     * recording is STARTED. Modes outside the three handled leave the items unchanged.
     */
    private fun updateMenuItemsForMode(templateMode: TrackRecordingController.TemplateMode) {
        val deleteTemplateItem = toolbar?.menu?.findItem(R.id.item_delete_template)
        val sendReportItem = toolbar?.menu?.findItem(R.id.item_send_report)
        val enableTtsItem = toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)
        val createWaypointItem = toolbar?.menu?.findItem(R.id.item_create_waypoint)

        when (templateMode) {
            TrackRecordingController.TemplateMode.NONE -> {
                deleteTemplateItem?.isVisible = false
                sendReportItem?.isVisible = false
                enableTtsItem?.isVisible = false
                createWaypointItem?.isVisible = trackRecorderService
                    ?.recordingState == DataCollector.TrackingState.STARTED
            }
            TrackRecordingController.TemplateMode.NAVIGATION -> {
                deleteTemplateItem?.title = getString(R.string.nav_end)
                deleteTemplateItem?.isVisible = true
                sendReportItem?.isVisible = true
                enableTtsItem?.isVisible = true
                createWaypointItem?.isVisible = trackRecorderService
                    ?.recordingState == DataCollector.TrackingState.STARTED
            }
            TrackRecordingController.TemplateMode.TEMPLATE -> {
                deleteTemplateItem?.title = getString(R.string.remove_template)
                deleteTemplateItem?.isVisible = true
                sendReportItem?.isVisible = false
                enableTtsItem?.isVisible = false
                createWaypointItem?.isVisible = trackRecorderService
                    ?.recordingState == DataCollector.TrackingState.STARTED
            }
            else -> {
            }
        }
    }

    /**
     * In NAVIGATION the top dashboard is passed to addPage at index 0; when that returns true the
     * template is set and the pending page applied, otherwise the template is set only if it
     * changed. In other modes the dashboard page is removed and, if that succeeded, the template
     * cleared.
     */
    private fun updateTemplateOverlay(
        templateMode: TrackRecordingController.TemplateMode,
        data: TrackRecordingController.TrackTemplatePair?,
    ) {
        if (templateMode === TrackRecordingController.TemplateMode.NAVIGATION) {
            if (isViewInElevationProfile(topStatsView)) {
                elevationProfileView?.setTemplate(data?.template)
                applyPendingPageIndex()
            } else if (elevationProfileView?.getTemplate() != data?.template) {
                elevationProfileView?.setTemplate(data?.template)
            }
        } else {
            if (isViewShownInElevationProfile(topStatsView)) {
                elevationProfileView?.setTemplate(null)
            }
        }
    }

    /**
     * Observer entry point; every pair goes through the throttle in updateTrack.
     */
    override fun onChanged(data: TrackRecordingController.TrackTemplatePair?) {
        updateTrack(data)
    }

    /**
     * Removes the template arguments so no later bindArguments reapplies them, then asks the
     * service to prepare the track again.
     */
    private fun deleteTemplate() {
        arguments?.remove("template_id")
        arguments?.remove("delete_template")
        trackRecorderService?.prepareTrack()
    }

    fun usesOwnToolbar(): Boolean {
        return true
    }

    fun isTransient(): Boolean {
        return false
    }

    /**
     * Two tabs, list and map; the map tag matches getDefaultItemTag and the selectItem calls for
     * picked suggestions.
     */
    override fun createSelector(): AppBarNavigationFragment.NavigationSelector {
        val trackItem = AppBarNavigationFragment.NavigationItem(
            R.string.list,
            R.drawable.ic_menu_list_group_b_24dp,
            "item_list"
        )

        val mapItem = AppBarNavigationFragment.NavigationItem(
            R.string.map,
            R.drawable.ic_menu_map_group_b,
            "navigation_item_map"
        )

        val items = ArrayList<AppBarNavigationFragment.NavigationItem>().apply {
            add(trackItem)
            add(mapItem)
        }

        return createItemListCallback(items)
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return NavigationHelper.handleMenuItem(this, menuItem)
    }

    /**
     * Only the new state matters, and it is applied without the metrics refresh that a fresh
     * connection triggers.
     */
    override fun onStateChanged(
        previous: DataCollector.TrackingState,
        current: DataCollector.TrackingState,
    ) {
        applyTrackerState(current, false)
    }

    /**
     * Rebuilds the tools card for a recording state; calls while not resumed, while removing or
     * after state was saved are ignored.
     */
    private fun applyTrackerState(newState: DataCollector.TrackingState, fromLoad: Boolean) {
        if (!isResumed || isRemoving || isStateSaved) {
            return
        }

        val toolsCardView = toolsCardView ?: return
        val context = toolsCardView.context ?: return

        // The card is rebuilt from scratch and any pending proceed dialog closes whenever the
        // state changes.
        toolsCardView.clearItems()
        dismissDialog("proceed_with_tracking_dialog")

        // Item tags are NotificationAction names that onActionClicked parses back: STARTED offers
        // pause and finish, PAUSED offers continue and finish, STOPPED offers start, and any other
        // state leaves the card empty.
        when (newState) {
            DataCollector.TrackingState.STARTED -> {
                toolsCardView.addTextItem(
                    context.getString(R.string.tourplanner_pause),
                    TrackRecorderService.NotificationAction.PAUSE.name
                )
                toolsCardView.addTextItem(
                    context.getString(R.string.finish),
                    TrackRecorderService.NotificationAction.STOP.name
                )
            }
            DataCollector.TrackingState.PAUSED -> {
                toolsCardView.addTextItem(
                    context.getString(R.string.appbuilder_modified_continue),
                    TrackRecorderService.NotificationAction.START.name
                )
                toolsCardView.addTextItem(
                    context.getString(R.string.finish),
                    TrackRecorderService.NotificationAction.STOP.name
                )
            }
            DataCollector.TrackingState.STOPPED -> {
                toolsCardView.addTextItem(
                    context.getString(R.string.start),
                    TrackRecorderService.NotificationAction.START.name
                )
            }
            else -> {
                // Ignore state and do nothing
            }
        }

        updateElevationProfileVisibility()

        // Only the call made on connecting passes true.
        if (fromLoad) {
            elevationProfileView?.updateMetrics(null, true)
        }
    }

    /**
     * The profile is shown only while the service has an active route course, and the map config
     * is invalidated only on an actual visibility change.
     */
    private fun updateElevationProfileVisibility() {
        val shouldShow = trackRecorderService?.isRouteCourseActive ?: false
        val view = elevationProfileView

        if (shouldShow) {
            if (view?.visibility != View.VISIBLE) {
                view?.visibility = View.VISIBLE
                navigationHost()?.invalidateMapConfig()
            }
        } else {
            if (view?.visibility != View.GONE) {
                view?.visibility = View.GONE
                navigationHost()?.invalidateMapConfig()
            }
        }
    }

    /**
     * Binds each collector bundle to both dashboards, the only members of dataViews.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        val glide = OAGlide.with(this)
        dataViews.forEach {
            it.bind(oax, glide, formatter, data)
        }
    }

    /**
     * Stores the pair and redraws map overlays, camera button and profile; calls that come too
     * soon while a route course is active are dropped.
     */
    fun updateTrack(data: TrackRecordingController.TrackTemplatePair?) {
        val isRecording = trackRecorderService?.isRouteCourseActive ?: false

        // Read before the throttle, so the mode stays current even for skipped updates.
        trackRecorderMode = trackingSettings.getRecorderMode()
        val isOnRouteNavigation = NavigationSupport.isNavigationEnabled(requireContext()) &&
                trackRecorderMode == TrackRecordingController.TemplateMode.NAVIGATION

        // Avoid too many updates
        val timeInterval = System.currentTimeMillis() - lastUpdateTime
        // Example: with the list visible the gap is 5000 ms, so an update 3000 ms after the last
        // one is skipped and its data discarded; with no active route course nothing is skipped.
        val delay = if (isListVisible()) 5000 else 1000
        if (isRecording && timeInterval < delay) {
            DebugLog.debug(TrackRecorderModuleFragment::class.java.name, "Skipping track update, last update was $timeInterval ago")
            return
        }
        lastUpdateTime = System.currentTimeMillis()

        currentTrackData = data
        applyTemplateMode()

        val templateJson = data?.template

        val currentTrack = data?.track
        // Map content is built only for an existing track while a route course is active.
        if (currentTrack != null && isRecording) {
            ooiId = currentTrack.id
            val length = currentTrack.metrics?.length
            // The camera button appears once the track has positive length, the device has a
            // camera and the map is not covered; a null or zero length hides it again.
            if (length != null && length > 0) {
                if (cameraButton?.visibility != View.VISIBLE) {
                    val hasCamera =
                        (context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) ?: false)
                    if (hasCamera) {
                        cameraButton?.visibility = if (!isMapCovered()) View.VISIBLE else View.GONE
                    }
                }
            } else {
                cameraButton?.visibility = View.GONE
            }

            elevationProfileView?.load(oax, OAGlide.with(this), formatter, currentTrack)

            // Images
            val snippets = currentTrack.images.map { image ->
                val snippet = image as OoiSnippet
                snippet to MapOverlayFactory.createImageOverlays(
                    requireContext(), snippet, LayerSourceType.GEOJSON_TRACKING_IMAGE_ICONS
                )
            }.toMap().toMutableMap()
            // Waypoints
            snippets.putAll(
                BuddyBeaconSnippetMapper.fromWaypoints(requireContext(), currentTrack.waypoints).map { waypoint ->
                    waypoint to MapOverlayFactory.createWaypointOverlays(requireContext(), null, waypoint)
                }.toMap()
            )

            // A null overlay list from the factory becomes an empty mutable list so template and
            // beeline features can be appended.
            val trackFeatures = MapOverlayFactory
                .createTrackOverlays(requireContext(), currentTrack, LayerSourceType.GEOJSON_TRACKING)
                ?.toMutableList()
                ?: mutableListOf()

            // Template features are drawn with the track; in on-route navigation its crossing
            // features also become snippets with no overlays.
            if (templateJson != null) {
                val templateSnippets = MapOverlayFactory.createFeatureCollectionOverlays(templateJson)
                trackFeatures.addAll(templateSnippets)

                if (isOnRouteNavigation) {
                    val crossingFeatures = templateJson.features.filter {
                        NavigationUtils.isCrossingFeature(it, null)
                    }
                    val crossingSnippets = BuddyBeaconSnippetMapper.fromFeatures(requireContext(), crossingFeatures)
                    snippets.putAll(crossingSnippets.map { it to null }.toMap())
                }

                // Beeline from the current location to the matched location when off route
                routeCourse?.let { routeCourse ->
                    if (!routeCourse.onRoute) {
                        val routeSnippets = MapOverlayFactory.createLineBetweenOverlays(
                            routeCourse.locationMatch.location.toApiLocation(),
                            routeCourse.locationMatch.matchedLocation.toApiLocation()
                        )
                        trackFeatures.addAll(routeSnippets)
                    }
                }
            }

            // Show Map
            val tracks = mapOf<com.zendelix.sdk.objects.ooi.verbose.OoiDetailed, List<com.zendelix.showcase.map.icon.MapFeature>?>(currentTrack to trackFeatures.toList())

            // Snippets and the single track entry are handed to the map's view model.
            mapViewModel.setSnippetData(snippets)
            mapViewModel.setDetailedData(tracks)
        } else {
            ooiId = null

            cameraButton?.visibility = View.GONE
        }

        updateElevationProfileVisibility()

        // Without an active route course any map content from this screen is cleared.
        if (!isRecording) {
            mapViewModel.clearSnippetData(); mapViewModel.clearDetailedData()
        }
    }

    private fun pauseRecording() {
        trackRecorderService?.pauseRecording()
    }

    /**
     * Gates run in order: login, a one-time battery-saver help page (that attempt does not start
     * recording), location permission and service, then region and power-save checks. A permission
     * request resumes through onRequestPermissionsResult, which calls this again.
     */
    private fun startTrackingWithChecks() {
        MembershipGate.observeHasUser(this) { loggedIn ->
            if (!loggedIn) {
                NavigationHelper.showLoginDialog(this, tag = "login_dialog")
                return@observeHasUser
            }

            val context = requireContext()
            if (BatterySaverHelper.isHuaweiTrackingHelpNeeded(context)) {
                val settings = DialogSettings(requireContext().applicationContext)
                if (settings.shouldShowDialog("help_page_huawei_tracking")) {
                    NavigationHelper.showKnowledgePage(
                        this@TrackRecorderModuleFragment,
                        KnowledgePageFragment.Config(
                            NavigationHelper.HelpPage.HUAWEI_SETTINGS,
                            KnowledgePageFragment.ActionType.OPEN_HUAWEI_SETTINGS,
                        )
                    )
                    settings.suppressDialog("help_page_huawei_tracking")
                    return@observeHasUser // Return and do not start the tracking just now
                }
            }

            if (LocationProvider.checkAndRequestPermissions(this) && LocationProvider.isLocationServiceEnabled(context)) {
                // Without a GPS provider the user is warned and recording still starts.
                if (!LocationProvider.hasGpsProvider(context)) {
                    Toast.makeText(context, R.string.no_build_in_GPS, Toast.LENGTH_LONG).show()
                    startRecordingAction()
                } else {
                    val location = LocationProvider.getLastKnownLocation(context)
                    // A last known location outside the region blocks the start; an unknown
                    // location does not.
                    if (null != location
                        && GeoUtils.isOutsideRegion(context, location.toApiLocation())
                    ) {
                        Toast.makeText(
                            context, R.string.alert_trackrecorder_not_in_project_bounds, Toast.LENGTH_LONG
                        ).show()
                    } else {
                        val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // In power-save mode a dialog is shown and recording is not started; its
                        // positive button opens the battery saver settings.
                        if (powerManager.isPowerSaveMode) {
                            showPowerSaveDialog()
                        } else {
                            startRecordingAction()
                        }
                    }
                }
            }
        }
    }

    private fun startRecordingAction() {
        trackRecorderService?.startRecording()
    }

    private fun showPowerSaveDialog() {
        showDialog(
            AlertDialogFragment.builder()
                .title(getString(R.string.alert_power_saving_head))
                .message(getString(R.string.alert_power_saving_text))
                .positiveButton(getString(R.string.settings))
                .neutralButton(getString(R.string.cancel))
                .build(),
            "power_save_dialog"
        )
    }

    /**
     * Pauses first, then shows the end overview, which continues or finishes through
     * onContinueRecording and onFinishRecording.
     */
    private fun stopRecording() {
        trackRecorderService?.pauseRecording()
        val context = requireContext()
        val dialog = TrackEndOverviewFragment.newInstance(context, currentTrackData?.track)
        showDialog(dialog, null)
    }

    /**
     * valueOf throws for a name that is not a NotificationAction, so tags must be the names that
     * applyTrackerState puts on the card.
     */
    override fun onActionClicked(tag: String) {
        VibrationHelper.vibrate(context)

        when (TrackRecorderService.NotificationAction.valueOf(tag)) {
            TrackRecorderService.NotificationAction.START -> {
                startTrackingWithChecks()
            }
            TrackRecorderService.NotificationAction.PAUSE -> {
                pauseRecording()
            }
            TrackRecorderService.NotificationAction.STOP -> {
                stopRecording()
            }
            else -> {
            }
        }
    }

    override fun getDefaultItemTag(): String {
        return "navigation_item_map"
    }

    /**
     * Ignored when isFragmentSafe is false. MENU opens the host menu when nothing is stacked,
     * otherwise pops the whole child back stack.
     */
    override fun onSearchStateChanged(fragment: SearchFragment, action: SearchFragment.SearchEvent) {
        if (!isFragmentSafe()) {
            return
        }
        when (action) {
            SearchFragment.SearchEvent.MENU -> {
                if (childFragmentManager.backStackEntryCount == 0) {
                    navigationHost()?.openMenu()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
            // Suggestions are reset only when opening onto an empty back stack; the show is
            // recorded under "suggest_fragment" so back closes it.
            SearchFragment.SearchEvent.OPEN -> {
                val suggestFragment = suggestFragment
                if (null != suggestFragment) {
                    if (childFragmentManager.backStackEntryCount == 0) {
                        suggestFragment.resetSuggestions()
                    }
                    childFragmentManager
                        .beginTransaction()
                        .show(suggestFragment)
                        .addToBackStack("suggest_fragment")
                        .commit()
                }
            }
            SearchFragment.SearchEvent.CLOSE -> {
                hideFragment(suggestFragment, "suggest_fragment")
            }
            else -> {
            }
        }
    }

    /**
     * Dialogs are told apart by tag: the camera dialog's positive button opens login, the
     * power-save dialog's opens battery settings, and the proceed dialog's negative button stops
     * recording.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        super.onButtonClick(fragment, which)
        if ("camera_not_logged_in_dialog" == fragment.tag && DialogInterface.BUTTON_POSITIVE == which) {
            NavigationHelper.showLoginDialog(this, tag = "login_dialog")
        } else if ("power_save_dialog" == fragment.tag && DialogInterface.BUTTON_POSITIVE == which) {
            startActivity(IntentFactory.createBatterySaverSettingsIntent(requireContext()))
        } else if ("proceed_with_tracking_dialog" == fragment.tag && DialogInterface.BUTTON_NEGATIVE == which) {
            stopRecording()
        }
    }

    override fun onWaypointSaved(
        fragment: WaypointEditFragment,
        segmentId: String?,
        title: String,
        icon: WaypointIcon,
        wpDesc: String?,
    ) {
        // An edited waypoint carries its segment id; a new one falls back to the service's current
        // segment, and with neither nothing is saved.
        val uid = segmentId ?: trackRecorderService?.getCurrentSegment()?.id ?: return

        trackRecorderService?.addWaypoint(uid, title, icon, wpDesc)
    }

    override fun onWaypointDeleted(fragment: WaypointEditFragment, segmentId: String) {
        trackRecorderService?.removeWaypoint(segmentId)
    }

    /**
     * A null search fragment ignores the query.
     */
    fun onQueryChanged2(searchFragment: SearchFragment?, query: String) {
        onSearchQueryChanged(searchFragment ?: return, query)
    }

    override fun onSearchQueryChanged(searchFragment: SearchFragment, query: String?) {
        suggestFragment?.setQuery(query)
    }

    /**
     * Picking a coordinate or place collapses search, switches to the map tab and focuses the map
     * on it.
     */
    override fun onCoordinateSuggestionPicked(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        searchFragment?.collapseSearch()
        selector.selectItem(
            "navigation_item_map",
            true
        )
        runOnMap { it.focusCoordinate(suggestion, true) }
    }

    override fun onEnterCoordinatesSuggestionPicked(fragment: SuggestFragment, suggestion: EnterCoordinatesSuggestion) {
    }

    override fun onLocationSuggestionPicked(fragment: SuggestFragment, suggestion: LocationSuggestion) {
        searchFragment?.collapseSearch()
        selector.selectItem(
            "navigation_item_map",
            true
        )
        runOnMap { it.focusLocation(suggestion, true) }
    }

    override fun onOoiSuggestionPicked(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        val ooiDetailFragment = OoiDetailFragment.newInstance(suggestion)
        navigator().open(ooiDetailFragment, null)
    }

    /**
     * Picking a search suggestion feeds its title back in as the query.
     */
    override fun onSearchSuggestionPicked(fragment: SuggestFragment, suggestion: SearchSuggestion) {
        onQueryChanged2(searchFragment, suggestion.title)
    }

    override fun onLoadingChanged(fragment: SuggestFragment, searchSuggestionActive: Boolean) {
        // The progress indicator shows only while suggestions load and the suggest fragment is
        // visible.
        searchFragment?.setProgressVisible(searchSuggestionActive && !fragment.isHidden)
    }

    override fun onContinueRecording() {
        trackRecorderService?.startRecording()
    }

    override fun onFinishRecording() {
        trackRecorderService?.stopRecording()
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    override fun onLocationsUpdated(locations: List<Location>) {
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    override fun onDarkModeChanged(darkMode: Boolean) {
        super.onDarkModeChanged(darkMode)
        // The button tint changes only where layouts support dark mode.
        if (!LayoutBuilder.supportsDarkMode(requireContext())) {
            return
        }
        cameraButton?.backgroundTintList = ContextCompat.getColorStateList(
            requireContext(),
            if (darkMode) R.color.oa_gray_3f else R.color.oa_white
        )
    }

    override fun onSnippetTapped(fragment: MapFragment, snippet: OoiSnippet) {
        val track = currentTrackData?.track
        if (null != track) {
            val images = track.images
            // Tapping one of the recorded track's images opens it fullscreen at its index in the
            // gallery; any other tap goes to the default handling.
            if (!images.isEmpty() && snippet.type === OoiType.IMAGE) {
                val index = images.indexOfFirst { it.id == snippet.id }
                if (index != -1) {
                    navigator().open(
                        ImageFullscreenFragment.newInstance(track.images, index),
                        null
                    )
                    return
                }
            }
        }
        super.onSnippetTapped(fragment, snippet)
    }

    override fun createSnippetInfoWindow(fragment: MapFragment, snippet: OoiSnippet): View? {
        if (snippet.type === OoiType.OTHER) {
            val otherSnippet = snippet as? OtherSnippet
            // Waypoint snippets get an info window with an edit button; all other snippets use the
            // default window.
            if (otherSnippet?.data?.type === OtherSnippetData.Type.WAYPOINT) {
                val buttons = LayoutBuilder.createButtonContainer(requireContext())

                val editButton = LayoutBuilder.createButton(requireContext(), R.string.edit)
                editButton.setOnClickListener {
                    hideMapSnippet()
                    hideKeyboard()

                    // Editing needs the recorded path's segments and the snippet's waypoint;
                    // without either the tap does nothing.
                    val segments = currentTrackData
                        ?.track
                        ?.path
                        ?.segments ?: return@setOnClickListener
                    val waypoint = ((snippet as? OtherSnippet)?.data as? WaypointSnippetData)
                        ?.waypoint
                        ?: return@setOnClickListener

                    // Segment closest to the waypoint
                    var segment: Segment? = null
                    // Linear scan for the segment closest to the waypoint; the strict comparison
                    // keeps the first of equal distances, e.g. distances 30, 12, 12 select the
                    // second segment.
                    if (segments.isNotEmpty()) {
                        segment = segments[0]
                        var distance = segment.point.distanceTo(waypoint.point)
                        var i = 1
                        while (i < segments.size) {
                            val newSegment = segments[i]
                            val newDistance = newSegment.point.distanceTo(waypoint.point)
                            if (distance.compareTo(newDistance) > 0) {
                                distance = newDistance
                                segment = newSegment
                            }
                            i++
                        }
                    }

                    // No segments means no id, and the editor is not opened.
                    val uid = segment?.id ?: return@setOnClickListener

                    showDialog(
                        WaypointEditFragment.newInstance(
                            WaypointEditFragment.Origin.TRACKRECORDER,
                            uid,
                            waypoint.title,
                            waypoint.description,
                            waypoint.icon.name
                        ),
                        "waypoint_bottom_sheet_dialog"
                    )
                }
                buttons.addView(editButton)

                return buttons
            }
        }
        return super.createSnippetInfoWindow(fragment, snippet)
    }

    /**
     * Has a side effect: it calls addPage at the given index, default 0, and returns its result,
     * false for a null view or missing profile.
     */
    private fun isViewInElevationProfile(view: View?, pageIndex: Int? = null): Boolean {
        if (view == null) {
            return false
        }
        return elevationProfileView?.addPage(pageIndex ?: 0, view) ?: false
    }

    /**
     * Also a side effect: it removes the page and returns whether removePage reported success.
     */
    private fun isViewShownInElevationProfile(view: View?): Boolean {
        if (view == null) {
            return false
        }

        return elevationProfileView?.removePage(view) ?: false
    }

    /**
     * Consumes the pending index once. With no index and a closed drawer it calls
     * toggleDrawer(false) and returns; an index of 0 or more opens a closed drawer and selects
     * that page; -1 does nothing.
     */
    private fun applyPendingPageIndex() {
        val index = pendingPageIndex
        pendingPageIndex = null
        if (index == null && elevationProfileView?.isDrawerOpen() == false) {
            elevationProfileView?.toggleDrawer(false)
            return
        }
        if (index != null && index >= 0) {
            if (elevationProfileView?.isDrawerOpen() == false) {
                elevationProfileView?.toggleDrawer(false)
            }
            elevationProfileView?.setPageIndex(index)
        }
    }

    /**
     * Lazily creates the snackbar in a full-size container added to the parent of this fragment's
     * view, anchored to a bottom-aligned text view whose height is the navigation bar (0 in split
     * screen); later calls only update text, loading state and height.
     */
    private fun showSnackbar(text: String, isLoading: Boolean): Snackbar? {
        val height = if (isSplitScreen()) {
            0
        } else {
            ScreenUtils.getNavigationBarHeight(requireContext())
        }
        if (snackbar == null) {
            // Without a view nothing is created and the existing, still null, snackbar is
            // returned.
            val view = view ?: return snackbar
            val parentView = view.parent as ViewGroup
            val container = RelativeLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            val textView = TextView(context).apply {
                id = View.generateViewId()
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height)
                    .also {
                        it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }
            }
            container.addView(textView)
            parentView.addView(container)
            snackbarContainer = container

            snackbar = LayoutBuilder.createSnackbar(
                requireContext(),
                textView,
                text,
                isLoading,
                height
            )
            snackbar?.setAnchorView(textView)
            snackbar?.view?.elevation = 0f
        } else {
            LayoutBuilder.updateSnackbar(snackbar, text, isLoading, height)
        }
        return snackbar
    }

    /**
     * Dismisses the snackbar and removes its container, so showSnackbar builds a fresh one next
     * time; with nothing shown it only clears the fields.
     */
    private fun clearSnackbar() {
        if (snackbar != null) {
            snackbar?.dismiss()
            snackbar = null
        }
        snackbarContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackbarContainer = null
    }

    /**
     * Fades the tools card and camera button out while the elevation drawer is open and back in
     * when it closes, on phones only and not on tablets in landscape.
     */
    private class ElevationProfileCallback(
        private val fragment: TrackRecorderModuleFragment,
    ) : OoiElevationProfileView.MapElevationListener(fragment) {

        override fun onOpened() {
            animateViews(false)
            super.onOpened()
        }

        override fun onClosed() {
            animateViews(true)
            super.onClosed()
        }

        private fun animateViews(isEnabling: Boolean) {
            if (!fragment.isFragmentSafe()
                || !LayoutBuilder.isPhone(fragment.requireContext())
                || LayoutBuilder.isTabletInLandscapeMode(fragment.requireActivity())
            ) {
                return
            }
            // Views are made visible before animating so a fade-in can be seen; ViewHideListener
            // receives the direction and the view for the end of the 200 ms animation.
            arrayOf<View?>(fragment.toolsCardView, fragment.cameraButton).filterNotNull().forEach { view ->
                view.visibility = View.VISIBLE
                val opacity = if (isEnabling) 1.0f else 0.0f
                view
                    .animate()
                    .setDuration(200L)
                    .alpha(opacity)
                    .setListener(ViewHideListener(isEnabling, view))
            }
        }
    }
}
