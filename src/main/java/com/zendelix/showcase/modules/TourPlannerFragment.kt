/*
 * Lets the user plan a new tour or edit an existing one on a map, with a waypoint list in a bottom
 * sheet, a search bar with suggestions, a tools card, and save and start buttons. Map taps, drags,
 * long presses, info window buttons, suggestion picks and picker results become edit calls on the
 * TourPlanner view model, several of them through runEditAction. The view model answers through
 * LiveData observed in onActivityCreated. Each emitted tour goes through onChanged into showTour,
 * which redraws the buttons, elevation profile and map overlays, while the load state, category,
 * bounds, exit action and planner event streams drive the rest. Confirmations run as
 * AlertDialogFragments whose tag picks the branch in onButtonClick that carries out the answer,
 * and the start and end points in the arguments are consumed by the first non-null tour.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.ApiLocationWrapper
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.livedata.OverlayPreferences
import com.zendelix.showcase.viewmodel.SnippetViewModel
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.content.details.WaypointEditFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.navigation.NavigationSupport.isNavigationEnabled
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.HapticFeedback
import com.zendelix.showcase.framework.OoiSnippetFactory as SnippetFactory
import com.zendelix.showcase.framework.LayoutBuilder as ViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.observeBatched
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.navigation.showDefaultLogin
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.coordinates.CoordinatesPaywall
import com.zendelix.showcase.map.icon.MapOverlayFactory
import com.zendelix.showcase.search.SearchFragment
import com.zendelix.showcase.search.SuggestFragment
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.tourplanner.WayPointsFragment
import com.zendelix.showcase.tourplanner.TourPlanner
import com.zendelix.showcase.tourplanner.WayTypes
import com.zendelix.showcase.trackrecorder.TrackRecordingController

/**
 * Serves as the listener for the child fragments and dialogs it hosts (waypoint list, search bar,
 * suggestions, region and category pickers, waypoint editor, alert dialogs) and as the observer of
 * its own tour LiveData, so user input from those children returns here before it reaches the view
 * model.
 */
class TourPlannerFragment : AppBarNavigationFragment(),
    Observer<Tour?>,
    CategoryPickerFragment.OnSelectionListener,
    WaypointEditFragment.Listener,
    WayPointsFragment.Listener,
    BaseFragment.FragmentCallback,
    AlertDialogFragment.OnButtonClickListener,
    ToolsCardView.ActionListener,
    RegionPickerFragment.OnSuggestionListener,
    SearchFragment.SearchFragmentListener,
    SuggestFragment.SuggestListener {
    /**
     * The public factories all delegate to the private builder below and differ only in the ids,
     * points and owner flag they pass. The template path passes false for the shared owner,
     * newInstanceForTour passes the caller's choice, and the others pass true.
     */
    companion object Factory {
        /** Copying a tour plans a new tour from it. */
        @JvmStatic
        fun newInstanceForId(tourId: String): TourPlannerFragment = newInstanceForTemplate(tourId)

        /**
         * Factory method for planning a new tour with optional start point and/or end point
         */
        @JvmStatic
        fun newInstanceForLocations(
            startPoint: ApiLocation?,
            endPoint: ApiLocation?
        ): TourPlannerFragment = newInstanceForLocations(
            tourId = null, templateTourId = null,
            startPoint, endPoint,
            useSharedViewModelOwner = true
        )

        /**
         * Factory method for editing an existing tour
         */
        @JvmStatic
        fun newInstanceForTour(tourId: String, useSharedViewModelOwner: Boolean) =
            newInstanceForLocations(
                tourId, templateTourId = null,
                startPoint = null, destination = null,
                useSharedViewModelOwner
            )

        /**
         * Factory method for planning a new tour without any points
         */
        @JvmStatic
        fun newInstance() =
            newInstanceForLocations(
                tourId = null, templateTourId = null,
                startPoint = null, destination = null,
                useSharedViewModelOwner = true
            )

        /**
         * Factory method for building a new tour based on an existing tour
         */
        @JvmStatic
        fun newInstanceForTemplate(templateTourId: String) =
            newInstanceForLocations(
                tourId = null, templateTourId,
                startPoint = null, destination = null,
                useSharedViewModelOwner = false
            )

        /**
         * Packs everything into the argument bundle that is read later: the title resource,
         * "ooi_id" (read by onCreateView and onActivityCreated), "template_tour_id", the optional
         * start and end points wrapped as parcelables for showTour, and the owner flag. Null ids
         * and points are left out rather than stored as null.
         */
        private fun newInstanceForLocations(
            tourId: String?,
            templateTourId: String?,
            startPoint: ApiLocation?,
            destination: ApiLocation?,
            useSharedViewModelOwner: Boolean
        ): TourPlannerFragment {
            val f = TourPlannerFragment()

            val args = Bundle()
            args.putInt("module_title_id", R.string.tourplanner)
            if (tourId != null) {
                args.putString("ooi_id", tourId)
            }
            if (templateTourId != null) {
                args.putString("template_tour_id", templateTourId)
            }
            if (startPoint != null) {
                args.putParcelable("start_point", ApiLocationWrapper(startPoint))
            }
            if (destination != null) {
                args.putParcelable("end_point", ApiLocationWrapper(destination))
            }
            // Always written here, so the default of true in onCreate only matters for argument
            // bundles built elsewhere.
            args.putBoolean("use_shared_view_model_owner", useSharedViewModelOwner)

            f.arguments = args
            return f
        }
    }

    /**
     * Comes from the activity when the owner flag is set, so other screens of the same activity
     * see the same planner state; otherwise it is scoped to this fragment alone.
     */
    private lateinit var viewModel: TourPlanner
    private lateinit var formatter: FormatterFactory

    /**
     * Copied from the arguments in onCreate. It decides the view model owner, is handed to the
     * waypoint list, and changes how back presses and the discard answer of the exit dialog
     * behave.
     */
    private var useSharedViewModelOwner: Boolean = false

    /**
     * Created in onCreateView; records which one-time hint dialogs the user chose not to see
     * again.
     */
    private var settingsStore: DialogSettings? = null

    /**
     * The waypoint list inside the bottom sheet; it is created on a fresh start and looked up by
     * tag after recreation.
     */
    private var segmentsFragment: WayPointsFragment? = null

    /**
     * Hosts the search bar; whether it exists under its tag is how onCreateView tells a recreated
     * view from a fresh one.
     */
    internal var searchFragment: SearchFragment? = null
    /**
     * Shows suggestions while the search is open. It is hidden rather than removed, and its
     * visibility counts as "search open" in the layout code.
     */
    private var suggestFragment: SuggestFragment? = null

    /**
     * Gets the planner menu only in bottom bar mode; otherwise the search bar carries the menu.
     */
    private var toolbar: Toolbar? = null
    /**
     * Switches between map and list; it starts fully transparent and is faded in or out by
     * getDefaultMapConfig.
     */
    private var mapListSwitchButton: FloatingActionButton? = null
    /**
     * Wraps the waypoint list container. Its state follows the selected navigation item, and
     * hiding it selects the map item again.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = null

    private var elevationProfileView: OoiElevationProfileView? = null
    /**
     * Holds the category, undo, redo and routing buttons. It is faded and offset by
     * getDefaultMapConfig and the elevation profile listener, and takes clicks only when fully
     * opaque and the planner is idle.
     */
    internal var toolsCardView: ToolsCardView? = null

    /**
     * Shows either a help text while the tour has no length or the save and start buttons once it
     * has; showTour swaps the two containers.
     */
    private var actionLayout: View? = null
    private var actionLayoutHelpContainer: View? = null
    private var actionLayoutButtonContainer: View? = null
    /**
     * Enabled only while idle and when the planner reports changes or savable state; its label
     * turns to the draft text for tours with the plan label.
     */
    private var saveButton: StandardButton? = null
    private var startTrackingButton: StandardButton? = null

    /**
     * The last tour passed to showTour. The save, start and exit paths check it, and showTour
     * compares against it before overwriting it.
     */
    private var tour: Tour? = null

    /**
     * Kept so that a recreated view can remove the old listener before adding a new one, leaving
     * one listener on the child fragment manager.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    /**
     * This is only set to true in [onCreate], if the user didn't
     * explicitly enable alert mode.
     *
     * We wouldn't want to overwrite unrelated user preferences.
     */
    private var autoEnabledAlertsLayer: Boolean = false

    /**
     * The switch button carries the map and list items. Their tags "navigation_item_map" and
     * "item_list" are the values compared in the bottom sheet, back press and active item code.
     */
    override fun createSelector(): AppBarNavigationFragment.NavigationSelector {
        val listItem = AppBarNavigationFragment.NavigationItem(
            R.string.list,
            R.drawable.ic_listing_abc,
            "item_list"
        )
        val mapItem = AppBarNavigationFragment.NavigationItem(
            R.string.map,
            R.drawable.ic_map,
            "navigation_item_map"
        )
        return FabNavigationSelector(
            mapListSwitchButton,
            mapItem,
            listItem
        )
    }

    /**
     * Fades the tools card out while the elevation profile is open and back in when it closes, and
     * only then hands on to the base listener.
     */
    private class ElevationProfileListener(private val fragment: TourPlannerFragment?) :
        OoiElevationProfileView.MapElevationListener(fragment) {
        override fun onOpened() {
            setToolsVisible(false)
            super.onOpened()
        }

        override fun onClosed() {
            setToolsVisible(true)
            super.onClosed()
        }

        private fun setToolsVisible(visible: Boolean) {
            val fragment = fragment
            // Nothing to do once the fragment is gone or when it runs as a bottom bar item.
            if (fragment == null || fragment.isBottomBarItem) return
            // The fade only happens in dark mode; in light mode the card is left as it is.
            if (!ViewUtils.isDarkMode(fragment.requireContext())) return

            // The card is made visible before the fade-in starts so the animation can be seen;
            // what happens after a fade-out is left to the hide listener.
            if (visible) {
                fragment.toolsCardView?.visibility = View.VISIBLE
            }
            fragment.toolsCardView?.animate()
                ?.setDuration(200L)
                ?.alpha(if (visible) 1.0f else 0.0f)
                ?.setListener(ToolsCardHideListener(visible, fragment))
        }
    }

    /**
     * Each tour emitted by the LiveData from loadTour arrives here.
     */
    override fun onChanged(tour: Tour?) {
        showTour(tour)
    }

    /**
     * The tools card items are tagged with these constant names, so a new button needs both a
     * constant here and a branch in onActionClicked.
     */
    private enum class ToolAction {
        SELECT_CATEGORY, UNDO, REDO, TOGGLE_ROUTING_ENGINE;

        companion object {
            /**
             * valueOf throws for unknown names, and mapping them to null lets onActionClicked
             * ignore such taps. For example, "UNDO" gives UNDO, while "undo" gives null because
             * the lookup is case-sensitive.
             */
            fun fromName(name: String): ToolAction? {
                return try {
                    valueOf(name)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    /**
     * Recomputes the map configuration and animates the overlay controls each time navigation is
     * updated. The switch button, tools card and action layout are moved or faded while
     * suggestions, a picker, a map snippet or the map host's ready state are active.
     */
    override fun getDefaultMapConfig(): SpeedDialOptions {
        val context = getContext()
        val builder = super.getDefaultMapConfig().newBuilder()

        // A missing host counts as not ready.
        val mapReady = mapHost?.isMapReady() ?: false

        // The search is open while its suggestions are shown (a search bar that can't collapse
        // always counts as expanded).
        val searchOpen = suggestFragment?.isHidden == false
        // Also true while a map snippet is shown; in either case the switch button fades out and
        // drops its top-inset offset.
        val searchBarHidden = mapReady || isMapSnippetShown

        // Cancelling first stops a running animation from finishing on the old values when calls
        // come in quick succession.
        mapListSwitchButton?.animate()?.apply {
            cancel()
            alpha(if (searchBarHidden) 0.0f else 1.0f)
                .translationY(if (searchBarHidden) 0f else builder.getTopInset(activity).toFloat())
        }

        // The action layout only adds its height outside bottom bar mode.
        val actionLayoutHeight = if (!isBottomBarItem) {
            context?.resources?.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height) ?: 0
        } else {
            0
        }
        // Worked example: with marginEnd at 16 px and an action layout of 56 px, the margin
        // becomes 72 px while the search is closed and the map host is not ready; in any other
        // state the margin stays 16 px.
        builder.setMarginEnd(
            if (!searchOpen && !mapReady) builder.marginEnd + actionLayoutHeight
            else builder.marginEnd
        ).setIconRes(4).setAnimated(false)

        // Counts as open when the suggestions are showing or the region picker is attached under
        // its tag. The context check keeps the child fragment manager from being touched once the
        // fragment is detached.
        val pickerOpen = suggestFragment?.isHidden == false ||
                context != null && childFragmentManager.findFragmentByTag("suggest_picker_fragment") != null
        val controlsAlpha: Float
        val translationY: Float
        val translationX: Float
        // When the map host is not ready, the card stays opaque unless search or a picker is open.
        // It is lifted by the end margin and shifted sideways by half the start margin. Example: a
        // 72 px margin in split screen with a 24 px status bar gives a lift of 96 px.
        if (mapHost == null || mapHost?.isMapReady() != true) {
            controlsAlpha = if (searchOpen || pickerOpen) 0.0f else 1.0f
            translationY = if (isSplitScreen() && context != null) {
                DisplayUtils.getStatusBarHeight(context).toFloat() + builder.marginEnd
            } else {
                builder.marginEnd.toFloat()
            }
            translationX = builder.marginStart / 2.0f
        } else {
            // Chained assignment: with the map host ready, all three values are 0, so the card
            // fades out without any offset.
            translationY = 0f
            translationX = translationY
            controlsAlpha = translationX
        }

        // The card takes clicks only when it will end fully opaque and the planner is idle; the
        // load state observer keeps this rule in step.
        if (toolsCardView != null) {
            toolsCardView?.isClickable = controlsAlpha == 1.0f
                && viewModel.snippetState.value == SnippetViewModel.LoadState.IDLE
        }

        // Cancelling lets the new target values replace any fade still running.
        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()
            ?.alpha(controlsAlpha)
            ?.translationX(translationX)
            ?.translationY(-translationY)
            ?.start()

        if (actionLayout != null) {
            // move the action layout out of sight while anything covers the map
            val actionLayoutOffset = when {
                // A positive translation moves the layout down by its own measured height; in
                // split screen it is moved up by the status bar height instead.
                pickerOpen || searchOpen || mapReady -> actionLayout!!.measuredHeight.toFloat()
                isSplitScreen() && context != null -> -DisplayUtils.getStatusBarHeight(context).toFloat()
                else -> 0f
            }
            actionLayout?.animate()?.cancel()
            actionLayout?.animate()
                ?.alpha(if (searchOpen || mapReady) 0f else 1f)
                ?.translationY(actionLayoutOffset)
                ?.start()
        }

        return builder.build()
    }

    /**
     * Flattens the arguments, picks the view model owner and switches the alert overlay on for the
     * lifetime of this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments that arrived wrapped in "intent_data" are merged into the top level, so later
        // reads of "ooi_id", the points and the flags find them there.
        if (arguments != null) {
            val fromIntent = arguments?.getBundle("intent_data")
            if (fromIntent != null) {
                arguments?.putAll(fromIntent)
                arguments?.remove("intent_data")
            }
        }

        // Missing arguments or a missing flag fall back to the shared owner.
        useSharedViewModelOwner = arguments?.getBoolean("use_shared_view_model_owner", true) ?: true

        // This must run before onCreateView, which reads vmRoutingEnabled for the magnet icon.
        val owner = if (useSharedViewModelOwner) requireActivity() else this
        viewModel = ViewModelProvider(owner).get(TourPlanner::class.java)
        formatter = FormatterFactory.create(requireContext())

        // Only a fresh creation touches the preference; after recreation the flag is restored
        // instead. A layer that was already on is left alone and the flag stays false.
        if (savedInstanceState == null) {
            // Turn on alert mode by default
            val preferences = OverlayPreferences.getPreferences(requireActivity().application)
            if (!preferences.ooiAlertLayer) {
                preferences.ooiAlertLayer = true
                autoEnabledAlertsLayer = true
            }
        } else {
            // Figure out if we already enabled the layer
            autoEnabledAlertsLayer = savedInstanceState.getBoolean("auto_enabled_alerts_layer")
        }
    }

    /**
     * Builds the view: binds the widgets, fills the tools card, attaches or finds the child
     * fragments, ties the bottom sheet to the navigation selector and shows the first launch hint.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_tour_planner_module, inflater, container)

        // The toolbar sits inside the end app bar, so it is found in two steps.
        toolbar = layout.findView<View>(R.id.app_bar_end).findViewById<Toolbar>(R.id.toolbar)

        elevationProfileView = layout.findView<OoiElevationProfileView>(R.id.elevation_profile_view)
        elevationProfileView?.setSimplificationEnabled(false)
        elevationProfileView?.addListener(ElevationProfileListener(this))

        mapListSwitchButton = layout.findView<FloatingActionButton>(R.id.fab_map_list_switch)
        // Starts invisible; getDefaultMapConfig fades it in once the map configuration is
        // computed.
        mapListSwitchButton?.alpha = 0f

        toolsCardView = layout.findView<ToolsCardView>(R.id.tools_card_view)
        // Item tags are ToolAction names so onActionClicked can map them back; the category
        // observer later replaces this item's image with the category icon.
        toolsCardView?.addImageItem(R.drawable.ic_tour_planner_default_category, ToolAction.SELECT_CATEGORY.name, true)
        toolsCardView?.addImageItem(R.drawable.ic_undo_white_24dp, ToolAction.UNDO.name)
        toolsCardView?.addImageItem(R.drawable.ic_redo_white_24dp, ToolAction.REDO.name)
        // The magnet icon shows the routing state currently held by the view model, which is why
        // the view model has to exist before this point.
        toolsCardView?.addImageItem(
            (if (viewModel.vmRoutingEnabled) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white),
            ToolAction.TOGGLE_ROUTING_ENGINE.name
        )
        toolsCardView?.actionListener = this
        toolsCardView?.isClickable = true

        actionLayout = layout.findView(R.id.action_layout)
        actionLayoutHelpContainer = layout.findView(R.id.action_layout_help_container)
        actionLayoutHelpContainer?.isSelected = true
        actionLayoutButtonContainer = layout.findView(R.id.action_layout_button_container)

        saveButton = layout.findView(R.id.button_save)
        // Saving, like starting, goes through the login check before anything else happens.
        if (saveButton != null) {
            saveButton!!.setOnClickListener { saveTourWithLoginCheck() }
        }
        startTrackingButton = layout.findView(R.id.button_start_tracking)
        // The start button is removed entirely when the resource flag turns track recording off,
        // and relabelled when navigation is available.
        startTrackingButton?.visibility = if (resources.getBoolean(R.bool.track_recorder__enabled)) View.VISIBLE else View.GONE
        startTrackingButton?.setOnClickListener { startTrackingWithLoginCheck() }
        if (isNavigationEnabled(requireContext()))
            startTrackingButton?.setText(R.string.routeplanner_startnav)

        // No search fragment under its tag means a fresh start; otherwise the framework has
        // restored the children and only the references are fetched.
        searchFragment = childFragmentManager.findFragmentByTag("search_fragment") as? SearchFragment
        if (searchFragment == null) {
            segmentsFragment = WayPointsFragment.newInstance(arguments?.getString("ooi_id"), useSharedViewModelOwner)
            // Tours and free-text searches are excluded from the planner's suggestions.
            val types = Suggestion.Type.values().toMutableSet()
            types.remove(Suggestion.Type.TOUR)
            types.remove(Suggestion.Type.SEARCH)
            suggestFragment = SuggestFragment.newInstance(SuggestQuery.builder().types(types).build(), false, true, false)
            searchFragment = SearchFragment.newInstance(getString(R.string.search_placeholder), null, !isBottomBarItem, true, false)
            // commitNow adds the children synchronously, so they exist before showTour or the menu
            // code reaches them. The suggestions are added hidden and shown only when the search
            // opens.
            if (segmentsFragment != null && searchFragment != null && suggestFragment != null && isFragmentSafe(this)) {
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container_way_point_list, segmentsFragment!!, "way_points_fragment")
                    .add(R.id.fragment_container_app_bar_start, searchFragment!!, "search_fragment")
                    .add(R.id.fragment_container_suggest, suggestFragment!!, "suggest_fragment")
                    .hide(suggestFragment!!)
                    .commitNow()
            }
        } else {
            // Hard casts: after recreation these children are expected under their tags.
            suggestFragment = childFragmentManager.findFragmentByTag("suggest_fragment") as SuggestFragment
            segmentsFragment = childFragmentManager.findFragmentByTag("way_points_fragment") as WayPointsFragment
        }
        // The view can be recreated while the fragment lives on, so the previous listener is
        // removed before the new one is added.
        backStackListener?.let { childFragmentManager.removeOnBackStackChangedListener(it) }
        // Watches the "suggest_fragment" back stack entry that onSearchStateChanged pushes when
        // the search opens.
        backStackListener = SearchResultListener(this).watchTags("suggest_fragment")
        childFragmentManager.addOnBackStackChangedListener(backStackListener!!)

        bottomSheetBehavior = BottomSheetBehavior.from(layout.findView<FrameLayout>(R.id.fragment_container_way_point_list))
        // Hideable, so selecting the map item can slide the list away completely.
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Swiping the sheet away selects the map item, which keeps the selector in step
                // with what is on screen.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    selector?.selectItem("navigation_item_map", true)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // ignore
            }
        })
        // In bottom bar mode the list is the screen itself: it is fixed, expanded, and given a
        // peek height of the full display height.
        if (isBottomBarItem) {
            bottomSheetBehavior?.isDraggable = false
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED

            bottomSheetBehavior?.apply {
                peekHeight = context?.resources?.displayMetrics?.heightPixels ?: 0
            }
        } else {
            bottomSheetBehavior?.isDraggable = true
        }

        // Outside bottom bar mode the selected item drives the sheet. The list item expands it and
        // marks the list visible; any other item hides it and marks the list invisible, which the
        // bounds observer reads to decide whether to move the map.
        setActiveItemListener { selectedTag, fromUser ->
            if (!isBottomBarItem) {
                val expand = selectedTag == "item_list"
                if (expand) {
                    if (segmentsFragment != null && !segmentsFragment!!.userVisibleHint) {
                        segmentsFragment?.userVisibleHint = true
                    }
                    // move bottom sheet
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    if (segmentsFragment != null && segmentsFragment!!.userVisibleHint) {
                        segmentsFragment?.userVisibleHint = false
                    }
                    // move bottom sheet
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
        }

        val settings = DialogSettings(requireActivity().applicationContext)
        settingsStore = settings
        // Shown only on a fresh creation and until the user ticks the checkbox. The answer is
        // handled under the tag "tour_planner_first_launch", and the checkbox there suppresses the
        // key "tour_planner_first_launch_dialog".
        if (savedInstanceState == null && settings.shouldShowDialog("tour_planner_first_launch_dialog")) {
            showDialog(
                AlertDialogFragment.builder()
                    .title(resources.getString(R.string.alert_routeplanner_firstlaunch_head))
                    .message(resources.getString(R.string.alert_routeplanner_firstlaunch_text))
                    .positiveButton(resources.getString(R.string.ok))
                    .checkbox(true)
                    .cancelable(true)
                    .bottomSheet(true)
                    .checkboxText(resources.getString(R.string.notShowAnymore))
                    .build(),
                "tour_planner_first_launch"
            )
        }

        // Runs once after the first layout pass and then removes itself, so navigation is re-applied
        // only when the views have their size.
        layout.getView().viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layout.getView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                navigationHost?.updateNavigation()
            }
        })

        // When the arguments ask for the exit dialog, it appears only if the planner has changes,
        // and the flag is removed only in that case.
        if (arguments != null && arguments?.getBoolean("show_exit_dialog", false) == true) {
            if (confirmExitIfDirty()) {
                arguments?.remove("show_exit_dialog")
            }
        }

        hideKeyboard()
        return layout.getView()
    }

    /**
     * Keeps the auto-enabled flag across recreation, so the next instance's onDestroy still knows
     * to turn the layer off.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("auto_enabled_alerts_layer", autoEnabledAlertsLayer)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Turn the alert layer off again if it was switched on automatically.
        val preferences = OverlayPreferences.getPreferences(requireActivity().application)
        // Only undoes what onCreate did. If the layer was on beforehand, or the user has since
        // turned it off, the preference is left alone.
        if (autoEnabledAlertsLayer && preferences.ooiAlertLayer) {
            preferences.ooiAlertLayer = false
        }
        super.onDestroy()
    }

    /**
     * Registers the result listeners and the view model observers, all bound to the view lifecycle
     * owner so they end with the view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A location chosen elsewhere for a segment becomes a new point, gated like other edits;
        // missing or invalid locations are dropped.
        parentFragmentManager.setFragmentResultListener("selected_location_for_segment", safeViewLifecycleOwner) { _, bundle ->
            val apiLocation = BundleUtils.getApiLocation(bundle, "location")
            if (apiLocation != null && apiLocation.isValid()) {
                runEditAction {
                    viewModel.addPoint(apiLocation)
                }
            }
        }
        // A location chosen for the map is only shown as a contextual snippet and is not added to
        // the tour.
        parentFragmentManager.setFragmentResultListener("selected_location_for_map", safeViewLifecycleOwner) { _, bundle ->
            val apiLocation = BundleUtils.getApiLocation(bundle, "location")
            if (apiLocation != null && apiLocation.isValid()) {
                viewModel.addContextualSnippet(apiLocation)
            }
        }

        // Mirrors the planner's load state onto the controls; busy disables everything and shows
        // progress in the search bar.
        viewModel.snippetState.observe(safeViewLifecycleOwner) { state ->
            when (state) {
                SnippetViewModel.LoadState.BUSY -> {
                    searchFragment?.setProgressVisible(true)
                    saveButton?.setEnabled(false)
                    startTrackingButton?.setEnabled(false)
                    toolsCardView?.isClickable = false
                }

                SnippetViewModel.LoadState.IDLE -> {
                    searchFragment?.setProgressVisible(false)
                    // Once idle, saving and starting are allowed only if the planner reports
                    // changes or savable state.
                    saveButton?.setEnabled(viewModel.isChanged() || viewModel.vmCanSave())
                    startTrackingButton?.setEnabled(viewModel.isChanged() || viewModel.vmCanSave())
                    // The tools card becomes clickable again only if it is fully opaque at this
                    // moment, that is, not faded out by the layout code.
                    toolsCardView?.isClickable = toolsCardView?.alpha == 1.0f
                }

                // On error, or before any state exists, the buttons stay usable but the tools card
                // does not.
                SnippetViewModel.LoadState.ERROR, null -> {
                    searchFragment?.setProgressVisible(false)
                    saveButton?.setEnabled(true)
                    startTrackingButton?.setEnabled(true)
                    toolsCardView?.isClickable = false
                }

                else -> {
                }
            }
        }

        // Reacts to the chosen category by setting routing and the category icon.
        viewModel.category.observe(safeViewLifecycleOwner) { category ->
            val categoryTree = category as? CategoryTree

            // routing is switched off for these categories and back on for all others
            if (categoryTree != null) {
                // For the listed categories routing is switched off; for other category trees it
                // is switched on. Going through onActionClicked also updates the magnet icon and
                // may show the beeline hint. Example: picking "kayak" with routing on toggles it
                // off, and picking it again changes nothing.
                if (roCategories.contains(categoryTree.routing.categoryName)) {
                    if (viewModel.vmRoutingEnabled) {
                        onActionClicked(ToolAction.TOGGLE_ROUTING_ENGINE.name)
                    }
                } else {
                    if (!viewModel.vmRoutingEnabled) {
                        onActionClicked(ToolAction.TOGGLE_ROUTING_ENGINE.name)
                    }
                }
            }

            // Without an icon id, or without the category item in the card, the current icon
            // stays.
            val iconId = category?.icon?.id ?: return@observe
            val view = toolsCardView?.findItemByTag(ToolAction.SELECT_CATEGORY.name) as? ImageView ?: return@observe

            // The icon is loaded through Glide into a simple target, and the drawable is set on
            // the item once it is ready.
            OAGlide.with(this).load(OAImage.builder(iconId).build()).into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    view.setImageDrawable(resource)
                }
            })
        }
        // Starts loading the tour to edit or the template, and each emission goes to onChanged;
        // both ids are null when a new empty tour is planned.
        viewModel.loadTour(arguments?.getString("ooi_id"), arguments?.getString("template_tour_id"))
            .observe(safeViewLifecycleOwner, this)

        // Moves the camera only when the map is what the user sees, that is, in bottom bar mode or
        // with the list hidden. A bounding box takes precedence over a single centre. Otherwise
        // the waypoint list is told to update its map interaction.
        viewModel.getBounds().observe(safeViewLifecycleOwner) { focusTarget ->
            runOnMap { it ->
                if (isBottomBarItem || segmentsFragment != null && !segmentsFragment!!.userVisibleHint) {
                    when {
                        focusTarget?.bbox != null -> it.fitBoundingBox(focusTarget.bbox)
                        focusTarget?.center != null -> it.focusApiLocation(focusTarget.center)
                    }
                } else {
                    segmentsFragment?.updateMapInteraction(true)
                }
            }
        }

        // Carries out how the planner is left after saving or choosing a follow-up.
        viewModel.exitActionData.observe(safeViewLifecycleOwner) { action ->
            when (action) {
                TourPlanner.ExitAction.CLOSE -> close()

                // The follow-up actions hand the tour to the track recorder, and nothing happens
                // until a tour has been shown.
                TourPlanner.ExitAction.NAVIGATION, TourPlanner.ExitAction.NAVIGATION_DISCARD, TourPlanner.ExitAction.USE_AS_TEMPLATE, TourPlanner.ExitAction.USE_AS_TEMPLATE_DISCARD -> {
                    val tour = this.tour ?: return@observe

                    // In split screen the planner stays open beside the recorder.
                    if (!isSplitScreen()) {
                        close()
                    }

                    // Navigation mode needs both the navigation feature and a navigation action;
                    // the template actions, or a disabled feature, give template mode.
                    val mode =
                        if (isNavigationEnabled(requireContext()) && (
                                    action == TourPlanner.ExitAction.NAVIGATION || action == TourPlanner.ExitAction.NAVIGATION_DISCARD
                                )
                        ) {
                            TrackRecordingController.TemplateMode.NAVIGATION
                        } else {
                            TrackRecordingController.TemplateMode.TEMPLATE
                        }

                    // Only the _DISCARD variants pass true here.
                    val discardExisting =
                        action === TourPlanner.ExitAction.NAVIGATION_DISCARD || action === TourPlanner.ExitAction.USE_AS_TEMPLATE_DISCARD

                    // The recorder fragment's arguments are copied into an intent so the host can
                    // route to a "track_recorder" destination; if the host declines, the fragment
                    // itself is opened.
                    val f = TrackRecorderModuleFragment.newInstance(requireContext(), null, mode, tour.id, discardExisting, true)

                    val intent = Intent()
                    f.arguments?.let { intent.putExtras(it) }
                    if (!hostNavigationHelper.showOrNavigate("track_recorder", intent)) {
                        hostNavigationHelper.openFragment(f, null)
                    }
                }

                // Opens the tour editor for this tour, closing the planner first unless in split
                // screen.
                TourPlanner.ExitAction.EDIT_TOUR -> {
                    val tour = this.tour ?: return@observe
                    if (!isSplitScreen()) {
                        close()
                    }
                    hostNavigationHelper.openFragment(
                        TourEditFragment.newInstance(tour.id, TourEditFragment.EditOrigin.TOUR_PLANNER), null)
                }

                else -> {
                }
            }
        }

        // One-off planner events: the GPX import progress dialog, and toasts for import and
        // routing failures.
        viewModel.plannerEventData.observe(safeViewLifecycleOwner) { event ->
            when (event) {

                // Shown under a fixed tag, so each finishing or failing import event below can
                // dismiss it.
                TourPlanner.PlannerEvent.GPX_IMPORT_STARTED -> {
                    showDialog(
                        AlertDialogFragment.builder()
                            .progress(true)
                            .message(getString(R.string.alert_gpx_is_being_imported))
                            .build(),
                        "gpx_import_progress_dialog"
                    )
                }

                TourPlanner.PlannerEvent.GPX_IMPORT_FINISHED -> {
                    dismissDialog("gpx_import_progress_dialog")
                }

                // The import needs a login, so the progress dialog closes, the default login opens
                // and a toast explains why.
                TourPlanner.PlannerEvent.GPX_IMPORT_ERROR_NOT_LOGGED_IN -> {
                    dismissDialog("gpx_import_progress_dialog")
                    showDefaultLogin(this@TourPlannerFragment)
                    Toast.makeText(requireContext(), R.string.community_not_logged_in, Toast.LENGTH_LONG).show()
                }

                TourPlanner.PlannerEvent.GPX_IMPORT_ERROR_INVALID_FILE -> {
                    dismissDialog("gpx_import_progress_dialog")
                    Toast.makeText(requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG).show()
                }

                TourPlanner.PlannerEvent.GPX_IMPORT_ERROR_NO_NETWORK -> {
                    dismissDialog("gpx_import_progress_dialog")
                    Toast.makeText(requireContext(), R.string.no_internet_connect, Toast.LENGTH_LONG).show()
                }

                TourPlanner.PlannerEvent.GPX_IMPORT_ERROR_UNKNOWN -> {
                    dismissDialog("gpx_import_progress_dialog")
                    Toast.makeText(requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
                }

                // Routing errors only show a toast; the tour is left as it is.
                TourPlanner.PlannerEvent.ROUTING_ERROR_NO_NETWORK -> {
                    Toast.makeText(context, R.string.alert_routeplanner_noconnection_text, Toast.LENGTH_LONG).show()
                }
                TourPlanner.PlannerEvent.ROUTING_ERROR -> {
                    Toast.makeText(context, R.string.no_routing_server_connect, Toast.LENGTH_LONG).show()
                }

                else -> {
                }
            }
        }
    }

    /**
     * Renders a tour on every control that depends on it. It consumes pending start and end
     * points, updates the tools, action layout, menu, elevation profile, button states and map
     * overlays, and refocuses the map for a different tour or a newly imported path. A null tour
     * only hides both action containers.
     */
    fun showTour(tour: Tour?) {
        // Computed before this.tour is overwritten; two null tours also count as the same tour.
        val sameTour = this.tour?.id == tour?.id
        // True when the new path came from a GPX import and its id differs from the shown one.
        // Example: same tour id, old path id p1 and new GPX path p2 gives true, and the map is
        // refocused below.
        val theirPathChanged = tour != null
            && tour.path?.meta?.inputType == InputType.GPX
            && this.tour?.path?.id != tour.path?.id

        // Read before they are removed, so this call can still use them.
        val start = arguments?.getParcelable<ApiLocationWrapper>("start_point")?.value()
        val destination = arguments?.getParcelable<ApiLocationWrapper>("end_point")?.value()

        this.tour = tour
        if (tour != null) {
            // Removed on the first non-null tour so later emissions do not add the points again.
            arguments?.remove("start_point")
            arguments?.remove("end_point")

            if ((start != null || destination != null)) {
                // With no undo or redo history the points are added at once, start first.
                // Otherwise the user is asked whether to keep editing or start new, and the points
                // travel in the dialog's arguments.
                if (!viewModel.vmUndoAvailable && !viewModel.vmRedoAvailable) {
                    if (start != null) {
                        runEditAction {
                            viewModel.addPoint(start)
                        }
                    }
                    if (destination != null) {
                        runEditAction {
                            viewModel.addPoint(destination)
                        }
                    }
                } else {
                    val dialog = AlertDialogFragment.builder()
                        .message(getString(R.string.modal_text_routeplaner_other_entry_point))
                        .positiveButton(getString(R.string.continueEditing))
                        .negativeButton(getString(R.string.appbuilder_modified_new))
                        .build()

                    if (start != null) {
                        dialog.arguments?.putParcelable("start_point", ApiLocationWrapper(start))
                    }
                    if (destination != null) {
                        dialog.arguments?.putParcelable("end_point", ApiLocationWrapper(destination))
                    }

                    // The negative answer puts the points back into these arguments and resets the
                    // planner, so showTour can add them when the next tour arrives.
                    showDialog(dialog, "continue_editing_other_entry_dialog")
                }
            }

            toolsCardView?.visibility = View.VISIBLE
            // The same rule as in getDefaultMapConfig: clickable only when fully opaque and idle.
            toolsCardView?.isClickable = toolsCardView?.alpha == 1.0f && viewModel.snippetState.value == SnippetViewModel.LoadState.IDLE
            // Unavailable undo or redo is drawn at half opacity, but the items still take taps.
            toolsCardView?.findItemByTag(ToolAction.UNDO.name)?.alpha = if (viewModel.vmUndoAvailable) 1.0f else 0.5f
            toolsCardView?.findItemByTag(ToolAction.REDO.name)?.alpha = if (!viewModel.vmRedoAvailable) 0.5f else 1.0f
            // A tour with positive length shows the save and start buttons, and an empty one shows
            // the help text; missing metrics count as length 0.
            if ((tour.metrics?.length ?: 0) > 0) {
                // The swap happens only when the state actually changes, so the menu is inflated
                // once; inflating again would append a second copy of its items.
                if (actionLayoutButtonContainer?.visibility == View.GONE) {
                    actionLayoutHelpContainer?.visibility = View.GONE
                    actionLayoutButtonContainer?.visibility = View.VISIBLE
                    if (isBottomBarItem) {
                        toolbar?.inflateMenu(R.menu.tour_planner_menu)
                        toolbar?.setOnMenuItemClickListener { onMenuItemSelected(it) }
                    } else {
                        searchFragment?.setMenuResource(R.menu.tour_planner_menu)
                    }
                }
            } else {
                // Back to an empty tour: the menu is cleared in bottom bar mode, and the search
                // collapses otherwise.
                if (actionLayoutHelpContainer?.visibility == View.GONE) {
                    actionLayoutHelpContainer?.visibility = View.VISIBLE
                    actionLayoutButtonContainer?.visibility = View.GONE
                    if (isBottomBarItem) {
                        toolbar?.menu?.clear()
                    } else {
                        searchFragment?.collapseSearch()
                    }
                }
            }
            // The navigation is re-applied only when the profile first becomes visible, since showing
            // it changes the layout.
            if (elevationProfileView == null || elevationProfileView?.visibility != View.VISIBLE) {
                elevationProfileView?.visibility = View.VISIBLE
                navigationHost?.updateNavigation()
            }
            // The profile is reloaded with every tour, even when it is already visible.
            elevationProfileView?.load(oax, OAGlide.with(this), formatter, tour)
            // Tours carrying the plan label are saved as drafts.
            saveButton?.setText(if (tour.hasLabel(Label.PLAN)) R.string.save_draft else R.string.save)

            // The same rule as the load state observer: enabled only when idle and something is
            // savable.
            val ready = viewModel.snippetState.value == SnippetViewModel.LoadState.IDLE
            saveButton?.setEnabled(((viewModel.isChanged() || viewModel.vmCanSave()) && ready))
            startTrackingButton?.setEnabled(((viewModel.isChanged() || viewModel.vmCanSave()) && ready))

            val snippets = viewModel.vmSnippets
            // Waypoint overlays get the snippet's index in the list, so the first snippet is index
            // 0.
            val snippetData = snippets.mapIndexed { i, snippet ->
                snippet to MapOverlayFactory.createWaypointOverlays(requireContext(), i, snippet)
            }.toMap()

            // Segment and original path overlays are null when the tour has no path, and the map
            // view model receives them as they are.
            val segmentData = tour.path?.segments?.map { it to MapOverlayFactory.createSegmentOverlays(requireContext(), it) }?.toMap()

            // The original path, if any, is drawn as GeoJSON keyed by the tour itself.
            val detailedData = tour.path?.original?.let {
                mapOf(tour as OoiDetailed to MapOverlayFactory.createGeoJsonOverlays(it.asGeoJson()))
            }?.toMutableMap()

            mapViewModel.setSnippetData(snippetData)
            mapViewModel.setSegmentData(segmentData)
            mapViewModel.setDetailedData(detailedData)

            // Read as (!sameTour && no pending points) || theirPathChanged. Example: a different
            // tour without points refocuses, and the same tour with a new GPX path refocuses; a
            // call that just consumed start or end points does not.
            if (!sameTour && start == null && destination == null || theirPathChanged) {
                runOnMap { it -> it.focusDetailed(tour, true) }
            }
        } else {
            // Without a tour, neither the help nor the buttons show.
            actionLayoutHelpContainer?.visibility = View.GONE
            actionLayoutButtonContainer?.visibility = View.GONE
        }
    }

    /**
     * Handles taps on tools card items; they are ignored once the fragment is detached.
     */
    override fun onActionClicked(tag: String) {
        if (!isFragmentSafe(this)) return

        // The current selection and info window are dropped first, so they cannot refer to a
        // snippet the action replaces.
        mapViewModel.clearSelectedSnippet()
        resetMapSelection()

        when (ToolAction.fromName(tag)) {
            ToolAction.UNDO -> {
                viewModel.undo()
            }

            ToolAction.REDO -> {
                viewModel.redo()
            }

            ToolAction.TOGGLE_ROUTING_ENGINE -> {
                // The icon is set from the state after the toggle. Turning routing off also shows
                // a one-time beeline hint unless its checkbox suppressed it.
                viewModel.toggleRouting()

                val icon = toolsCardView?.findItemByTag(tag) as? ImageView
                if (icon != null) {
                    val enabled = viewModel.vmRoutingEnabled
                    icon.setImageResource(if (enabled) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white)
                    if (!enabled
                        && settingsStore?.shouldShowDialog("tour_planner_beeline_enable_dialog") == true
                    ) {
                        showDialog(
                            AlertDialogFragment.builder()
                                .title(resources.getString(R.string.alert_routeplanner_snap_head))
                                .message(resources.getString(R.string.alert_routeplanner_snap_text))
                                .positiveButton(resources.getString(R.string.ok))
                                .checkbox(true)
                                .cancelable(true)
                                .bottomSheet(true)
                                .checkboxText(resources.getString(R.string.notShowAnymore))
                                .build(),
                            "tour_planner_beeline_enabled"
                        )
                    }
                }
            }

            ToolAction.SELECT_CATEGORY -> {
                // Opens the category picker in the sub module container on the child back stack.
                // The tour's current category is preselected, the picker closes after one pick,
                // and the pick returns through onTreesSelected.
                val fragment = CategoryPickerFragment.builder()
                    .setModuleTitle(resources.getString(R.string.categories))
                    .setPreselected(CollectionUtils.wrapInSet(tour?.category?.id))
                    .setSingleSelectAutoClose(true, true)
                    .build()
                val fragmentManager = childFragmentManager
                fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
                    .commit()

                // Observed with the picker as lifecycle owner, so the tree is pushed to it only
                // while it exists.
                viewModel.categoryTree.observeBatched(fragment, 0L) {
                    fragment.setTree(it)
                }
            }

            null -> {
            }
        }
    }

    /**
     * Items of the planner menu, shown either in the toolbar or in the search bar.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.button_import_gpx_track -> {
                // GPX import starts from the waypoint list's add-new action.
                segmentsFragment?.onAddNewClick()
                return true
            }

            // Reset happens only after confirmation; a yes clears the route in onButtonClick.
            R.id.tour_planner_reset -> {
                showDialog(
                    AlertDialogFragment
                        .builder()
                        .message(resources.getString(R.string.alert_reset_tour))
                        .positiveButton(getString(R.string.yes))
                        .negativeButton(getString(R.string.no))
                        .build(),
                    "reset_dialog"
                )
                return true
            }

            R.id.tour_planner_reverse -> {
                viewModel.reverseTour()
                return true
            }
        }
        return false
    }

    /**
     * Outside bottom bar mode the screen does not count as split while the suggestions or the
     * region picker are open. Example: the base reports split, suggestions are visible and the
     * mode is not bottom bar, which gives false; in bottom bar mode the base answer stands.
     */
    override fun isSplitScreen(): Boolean {
        val suggestOpen = suggestFragment != null && !suggestFragment!!.isHidden ||
                isFragmentSafe(this) && childFragmentManager.findFragmentByTag("suggest_picker_fragment") != null
        return super.isSplitScreen() && (isBottomBarItem || !suggestOpen)
    }

    /**
     * Back from the list returns to the map first.
     */
    override fun onBackPressed(): Boolean {
        if (!isBottomBarItem) {
            if (selector?.selectedItemTag == "item_list") {
                selector.selectItem("navigation_item_map", true)
                return true
            }
        }
        // In split screen with the shared planner, the base class decides alone. Otherwise a back
        // press the base does not handle is consumed when the exit dialog appears. Example:
        // unhandled and unchanged returns false, letting the host leave.
        return if (isSplitScreen() && useSharedViewModelOwner) {
            super.onBackPressed()
        } else {
            val handled = super.onBackPressed()
            if (handled || !confirmExitIfDirty()) handled else true
        }
    }

    /**
     * Shows the exit dialog when the planner has changes and returns true in that case, meaning
     * the caller must not leave yet; returns false when there is nothing to lose.
     */
    private fun confirmExitIfDirty(): Boolean {
        var canceled = false
        if (viewModel.isChanged()) {
            showDialog(
                AlertDialogFragment
                    .builder()
                    .message(resources.getString(R.string.alert_closing_routeplanner_text))
                    .positiveButton(getString(R.string.yes))
                    .negativeButton(getString(R.string.no))
                    .neutralButton(getString(R.string.cancel))
                    .build(),
                "exit_dialog"
            )
            canceled = true
        }
        return canceled
    }

    /**
     * The dialogs of this fragment report here, the dialog's tag selects the branch, and unknown
     * tags go to the base class.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, buttonId: Int) {
        when (fragment.tag) {
            "exit_dialog" -> {
                // Dismissed first, since the answer may close this fragment.
                fragment.dismiss()
                when (buttonId) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Yes saves, which goes through the login check before the planner is
                        // left.
                        saveTourWithLoginCheck()
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                        // No discards the changes. In split screen with the shared planner only
                        // the back stack is popped; otherwise the shared state is reset, so the
                        // next planner does not inherit the discarded tour, and the fragment
                        // closes. Cancel only dismisses.
                        if (isSplitScreen() && useSharedViewModelOwner) {
                            hostNavigationHelper.popBackStack()
                        } else {
                            if (useSharedViewModelOwner) {
                                viewModel.resetTourState()
                            }
                            close()
                        }
                    }

                    else -> {
                    }
                }
            }

            "tour_planner_first_launch" -> {
                // The checkbox suppresses this dialog on later launches.
                if (fragment.isChecked) {
                    settingsStore?.suppressDialog("tour_planner_first_launch_dialog")
                }
                fragment.dismiss()
            }
            "tour_planner_beeline_enabled" -> {
                if (fragment.isChecked) {
                    settingsStore?.suppressDialog("tour_planner_beeline_enable_dialog")
                }
                fragment.dismiss()
            }
            "tour_planner_login_barrier" -> {
                // A yes opens the default login under the tag "login_dialog"; cancel only
                // dismisses.
                fragment.dismiss()
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    showDefaultLogin(this, tag = "login_dialog")
                }
            }
            "reset_dialog" -> {
                fragment.dismiss()
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    viewModel.clearRoute()
                }
            }
            "tour_planner_start_tracking" -> {
                fragment.dismiss()
                val isRecordingEnabled = isNavigationEnabled(requireContext())
                when (buttonId) {
                    // The negative answer calls exitForFollowUp with true and the positive with
                    // false, each only when a tour has been shown, and cancel does nothing. The
                    // second argument is whether navigation is enabled.
                    DialogInterface.BUTTON_NEGATIVE -> if (tour != null) {
                        viewModel.exitForFollowUp(true, isRecordingEnabled)
                    }

                    DialogInterface.BUTTON_POSITIVE -> {
                        if (tour != null) {
                            viewModel.exitForFollowUp(false, isRecordingEnabled)
                        }
                    }
                }
            }

            "tour_planner_segment_options" -> {
                fragment.dismiss()
                // The tags carry the segment id and the JSON point written in
                // onSegmentLongPressed; a missing tag ends the branch.
                val segmentId = fragment.tags?.getOrNull(0) ?: return
                val pointString = fragment.tags?.getOrNull(1) ?: return
                // A point that fails to parse or validate leaves the dialog without effect.
                val point = try {
                    ObjectMappers.getSharedValidatingMapper().readValue(pointString, ApiLocation::class.java)
                } catch (ignore: Exception) {
                    null
                } ?: return
                // The button id is the list position. User input segments list insert and reroute,
                // other segments list insert, connect directly and reverse, so position 1 carries
                // different labels but makes the same call.
                when (buttonId) {
                    0 -> {
                        runOnMap {
                            // The tolerance is the map's scale factor at the point's latitude
                            // times 30 dp in pixels. Example: on a density 3 screen 30 dp is 90
                            // px, so a scale factor of 2 gives 180.
                            val tol = it.getScaleFactor(point.latitude) * DisplayUtils.dpToPx(requireContext(), 30.0f)
                            val newMatch = viewModel.matchPointOnSegment(segmentId, point, tol)
                            if (newMatch != null) {
                                // On a user input segment, inserting is a drag of the matched
                                // point onto itself; other segments are split at that point.
                                if (WayTypes.isUserInputType(newMatch.segment.meta?.inputType)) {
                                    viewModel.dragSegmentPoint(segmentId, newMatch.nearestLocation, newMatch.nearestLocation, tol)
                                } else {
                                    viewModel.splitSegmentAt(segmentId, newMatch.nearestLocation, tol)
                                }
                            }
                        }
                    }
                    1 -> {
                        runOnMap {
                            val tol = it.getScaleFactor(point.latitude) * DisplayUtils.dpToPx(requireContext(), 30.0f)
                            viewModel.insertSegmentPoint(segmentId, point, tol)
                        }
                    }
                    2 -> {
                        viewModel.reverseTour()
                    }
                }
            }

            "continue_editing_other_entry_dialog" -> {
                fragment.dismiss()
                // Start new moves the saved points back into the arguments and resets the planner,
                // so showTour can add them to the next tour; continuing drops them.
                if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                    val start = fragment.arguments?.getParcelable<ApiLocationWrapper>("start_point")?.value()
                    val destination = fragment.arguments?.getParcelable<ApiLocationWrapper>("end_point")?.value()
                    if (start != null) {
                        arguments?.putParcelable("start_point", ApiLocationWrapper(start))
                    }
                    if (destination != null) {
                        arguments?.putParcelable("end_point", ApiLocationWrapper(destination))
                    }

                    // Start again with a clean state
                    viewModel.resetTourState()
                }
            }

            else -> {
                super.onButtonClick(fragment, buttonId)
            }
        }
    }

    /**
     * Tints the switch button dark while the list is visible and white otherwise, and only when
     * the layout builder allows tinting.
     */
    override fun onItemListVisibilityChanged(listVisible: Boolean) {
        super.onItemListVisibilityChanged(listVisible)
        if (!ViewUtils.shouldTintFab(requireContext())) return
        mapListSwitchButton?.backgroundTintList = ContextCompat.getColorStateList(
            requireContext(),
            if (listVisible) R.color.oa_gray_3f else R.color.oa_white
        )
    }

    /**
     * Opening a snippet from its info window shows it in the snippet panel and keeps the info
     * window up.
     */
    override fun onInfoWindowClicked(fragment: MapFragment, snippet: OoiSnippet) {
        showMapSnippet(snippet, false)
        runOnMap { it.showInfoWindow(snippet) }
    }

    /**
     * Clicks are refused while the planner is busy; otherwise they get haptic feedback and are
     * reported as handled.
     */
    override fun onSnippetClicked(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean {
        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return false

        HapticFeedback.click(context)
        return true
    }

    override fun onSnippetMoved(
        fragment: MapFragment,
        snippet: OoiSnippet,
        from: LatLng,
        to: LatLng
    ) {
        // A dragged segment point is moved along its segment with its own tolerance, after the
        // selection is cleared. Other snippets are placed as waypoints at the drop position with
        // tolerance 0.
        if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.SEGMENT_POINT) {
            val data = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData
            if (data != null) {
                val segmentId = data.segmentId
                if (segmentId != null) {
                    runOnMap {
                        mapViewModel.clearSelectedSnippet()
                        resetMapSelection()
                        viewModel.dragSegmentPoint(segmentId, from.toApiLocation(), to.toApiLocation(), data.tolerance)
                    }
                }
            }
        } else {
            viewModel.placeWaypoint(snippet.id, to.toApiLocation(), 0.0)
        }
        HapticFeedback.click(context)
    }

    /**
     * A tap on a segment puts a segment point snippet at the nearest match, and its info window
     * offers the actions built in createSnippetInfoWindow.
     */
    override fun onSegmentTapped(
        fragment: MapFragment,
        segment: Segment,
        point: LatLng
    ) {
        val coordinates = segment.main?.joinedCoordinates()
        // A segment needs at least two coordinates to have a line to match on.
        if (coordinates == null || coordinates.size < 2) {
            return
        }
        runOnMap {
            // The same 30 dp tolerance as in the segment options dialog.
            val tol = it.getScaleFactor(point.latitude) * DisplayUtils.dpToPx(requireContext(), 30.0f)
            val newMatch = viewModel.matchPointOnSegment(segment.id, point.toApiLocation(), tol)
            if (newMatch != null) {
                val snippet = SnippetFactory.createSegmentPointSnippet(requireContext(), newMatch)
                mapViewModel.addContextualSnippet(snippet)
            }
        }
    }

    /**
     * Offers segment options in a list dialog; the answer returns to the
     * "tour_planner_segment_options" branch.
     */
    override fun onSegmentLongPressed(
        fragment: MapFragment,
        segment: Segment,
        point: LatLng
    ) {
        HapticFeedback.longClick(requireContext())
        val items: Array<String>
        // The item order here decides what each list position means in onButtonClick.
        if (WayTypes.isUserInputSegment(segment)) {
            items = arrayOf(getString(R.string.tourplanner_insert), getString(R.string.tourplanner_reroute))
        } else {
            items = arrayOf(
                getString(R.string.tourplanner_insert),
                getString(R.string.tourplanner_connect_directly),
                getString(R.string.tourplanner_list_reverse)
            )
        }
        val segmentId = segment.id
        // The point is serialized to JSON because dialog tags are strings; onButtonClick parses it
        // back.
        val pointString = ObjectMappers.getSharedMapper().writeValueAsString(point.toApiLocation())
        showDialog(
            AlertDialogFragment.builder()
                .title(getString(R.string.options))
                .items(items.toList())
                .tags(arrayOf(segmentId, pointString))
                .listMode(true)
                .build(),
            "tour_planner_segment_options"
        )
    }

    /**
     * Builds the info window from the actions the planner allows for this snippet, one button per
     * action; it returns null when there are none.
     */
    override fun createSnippetInfoWindow(fragment: MapFragment, snippet: OoiSnippet): View? {
        val actions = viewModel.getSegmentActions(snippet)
        if (actions.isEmpty()) {
            return null
        }
        val context = requireContext()
        val container = ViewUtils.createInfoWindowLayout(context)
        for (action in actions) {
            // A divider goes before each button except the first.
            if (container.childCount > 0) {
                container.addView(ViewUtils.createDivider(context))
            }
            val view = when (action) {
                TourPlanner.SegmentAction.AS_START_SEGMENT -> ViewUtils.createInfoWindowButton(context, R.string.tourplanner_start).apply {
                    setOnClickListener {
                        // Each button ignores taps while the planner is busy, then drops the
                        // current selection before acting.
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        viewModel.clearSelectedSnippet()
                        resetMapSelection()
                        runEditAction {
                            // Adds the snippet's point and passes the snippet itself along.
                            viewModel.addPoint(snippet.point, snippet)
                        }
                    }
                }
                TourPlanner.SegmentAction.AS_NEXT_SEGMENT -> ViewUtils.createInfoWindowButton(context, R.string.tourplanner_next).apply {
                    setOnClickListener {
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        viewModel.clearSelectedSnippet()
                        resetMapSelection()
                        // Snippets of type OTHER are added without a snippet reference; others are
                        // passed along with their point.
                        val addAfter = snippet.takeIf { it.type != OoiType.OTHER }
                        runEditAction {
                            viewModel.addPoint(snippet.point, addAfter)
                        }
                    }
                }
                // Opens the waypoint editor for a new waypoint at this snippet with a flag icon;
                // the result returns through onWaypointSaved.
                TourPlanner.SegmentAction.CREATE_WAYPOINT -> ViewUtils.createInfoWindowButton(context, R.string.waypoint_create).apply {
                    setOnClickListener {
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        mapViewModel.clearSelectedSnippet()
                        resetMapSelection()
                        showDialog(
                            WaypointEditFragment.newInstance(WaypointEditFragment.Origin.TOURPLANNER, snippet.id, snippet.title, null, WaypointIcon.Name.FLAG, false),
                            "waypoint_bottom_sheet"
                        )
                    }
                }
                TourPlanner.SegmentAction.EDIT_WAYPOINT -> ViewUtils.createInfoWindowButton(context, R.string.edit).apply {
                    setOnClickListener {
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        mapViewModel.clearSelectedSnippet()
                        resetMapSelection()
                        // Only segment snippet data carries the waypoint title, description and
                        // icon; for other snippets nothing opens.
                        val data = (snippet as? OtherSnippet)?.data as? SegmentSnippetData
                        if (data != null) {
                            showDialog(
                                WaypointEditFragment.newInstance(
                                    WaypointEditFragment.Origin.TOURPLANNER,
                                    (snippet as OtherSnippet).id,
                                    data.waypointTitle,
                                    data.waypointDescription,
                                    data.waypointIconName
                                ),
                                "waypoint_bottom_sheet"
                            )
                        }
                    }
                }
                TourPlanner.SegmentAction.DELETE_WAYPOINT -> ViewUtils.createInfoWindowButton(context, R.string.delete).apply {
                    setOnClickListener {
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        mapViewModel.clearSelectedSnippet()
                        resetMapSelection()
                        viewModel.removeWaypoint(snippet.id)
                    }
                }
                TourPlanner.SegmentAction.DELETE_SEGMENT -> ViewUtils.createInfoWindowButton(context, R.string.delete).apply {
                    setOnClickListener {
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        viewModel.clearSelectedSnippet()
                        resetMapSelection()
                        viewModel.removeSegment(snippet.id)
                    }
                }
                TourPlanner.SegmentAction.SPLIT_SEGMENT -> ViewUtils.createInfoWindowButton(context, R.string.tourplanner_insert).apply {
                    setOnClickListener {
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        viewModel.clearSelectedSnippet()
                        resetMapSelection()
                        // Segment point snippets carry their segment id and tolerance; without
                        // them the tap does nothing.
                        val data = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData ?: return@setOnClickListener
                        val segmentId = data.segmentId ?: return@setOnClickListener
                        viewModel.splitSegmentAt(segmentId, (snippet as OtherSnippet).point, data.tolerance)
                    }
                }
                TourPlanner.SegmentAction.INSERT_SEGMENT_POINT -> ViewUtils.createInfoWindowButton(context, R.string.tourplanner_insert).apply {
                    setOnClickListener {
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        mapViewModel.clearSelectedSnippet()
                        resetMapSelection()
                        val data = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData ?: return@setOnClickListener
                        val segmentId = data.segmentId ?: return@setOnClickListener
                        val otherSnippet = snippet as OtherSnippet
                        // Inserting is a drag of the point onto itself, as in the segment options
                        // dialog.
                        viewModel.dragSegmentPoint(segmentId, otherSnippet.point, otherSnippet.point, data.tolerance)
                    }
                }
                TourPlanner.SegmentAction.DELETE_SEGMENT_POINT -> ViewUtils.createInfoWindowButton(context, R.string.delete).apply {
                    setOnClickListener {
                        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return@setOnClickListener
                        mapViewModel.clearSelectedSnippet()
                        resetMapSelection()
                        val data = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData ?: return@setOnClickListener
                        val segmentId = data.segmentId ?: return@setOnClickListener
                        viewModel.removeSegmentPoint(segmentId, (snippet as OtherSnippet).point, data.tolerance)
                    }
                }
            }
            container.addView(view)
        }
        return container
    }

    /**
     * A map tap adds that point to the tour, gated like other edits, unless the planner is busy.
     */
    override fun onMapTapped(fragment: MapFragment, point: LatLng): Boolean {
        if (viewModel.snippetState.value == SnippetViewModel.LoadState.BUSY) return false

        HapticFeedback.click(context)
        runEditAction {
            viewModel.addPoint(point.toApiLocation())
        }
        return true
    }

    /**
     * The planner's own selection is cleared when the map snippet panel closes or selects a
     * snippet.
     */
    override fun onSnippetClosed(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        super.onSnippetClosed(fragment, snippet)
        viewModel.clearSelectedSnippet()
    }

    override fun onSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet, userAction: Boolean) {
        super.onSnippetSelected(fragment, snippet, userAction)
        viewModel.clearSelectedSnippet()
    }

    /**
     * Reacts to the search bar opening and closing and to its menu button; ignored once detached.
     */
    override fun onSearchStateChanged(fragment: SearchFragment, action: SearchFragment.SearchEvent) {
        if (!isFragmentSafe(this)) return

        when (action) {
            SearchFragment.SearchEvent.MENU -> {
                // In split screen the menu button opens the navigation menu. Otherwise, with an
                // empty child back stack, it closes the planner unless the exit dialog had to be
                // shown; with entries, it pops all of them.
                if (isSplitScreen()) {
                    hostCallbacks?.openNavigationMenu()
                } else if (childFragmentManager.backStackEntryCount == 0 && !confirmExitIfDirty()) {
                    close()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

            SearchFragment.SearchEvent.OPEN -> {
                val suggestFragment = suggestFragment
                if (suggestFragment != null) {
                    // Suggestions are reset only when nothing is stacked yet, so reopening over an
                    // existing entry keeps them.
                    if (childFragmentManager.backStackEntryCount == 0) {
                        suggestFragment.resetSuggestions()
                    }
                    // Showing is recorded on the back stack under "suggest_fragment", so back
                    // hides the suggestions again and the back stack listener sees the change.
                    childFragmentManager.beginTransaction()
                        .show(suggestFragment)
                        .addToBackStack("suggest_fragment")
                        .commit()
                }
            }

            // Hides the suggestions through the same named entry.
            SearchFragment.SearchEvent.CLOSE -> hideFragment(suggestFragment, "suggest_fragment")

            else -> {
            }
        }
    }

    /**
     * Each picked suggestion clears the search text, switches to the map and hands the pick to the
     * planner.
     */
    override fun onOoiSuggestionPicked(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        searchFragment?.clearSearchText()
        selector.selectItem("navigation_item_map", true)
        viewModel.selectOoi(suggestion)
    }

    override fun onLocationSuggestionPicked(fragment: SuggestFragment, suggestion: LocationSuggestion) {
        searchFragment?.clearSearchText()
        selector.selectItem("navigation_item_map", true)
        viewModel.selectLocation(suggestion)
    }

    /**
     * A free-text suggestion only re-runs the suggestions with its title.
     */
    override fun onSearchSuggestionPicked(fragment: SuggestFragment, suggestion: SearchSuggestion) {
        onSearchQueryChanged(searchFragment ?: return, suggestion.title)
    }

    override fun onCoordinateSuggestionPicked(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        searchFragment?.clearSearchText()
        selector.selectItem("navigation_item_map", true)
        viewModel.selectCoordinate(suggestion)
    }

    /**
     * Entering coordinates needs a user and a pro membership. Without a user the login opens, a
     * non-pro user sees the paywall, and a pro user gets the coordinates screen with the last
     * known location.
     */
    override fun onEnterCoordinatesSuggestionPicked(fragment: SuggestFragment, suggestion: EnterCoordinatesSuggestion) {
        MembershipGate.observeUser(fragment) { user ->
            searchFragment?.clearSearchText()
            selector.selectItem("navigation_item_map", true)
            if (user == null) {
                showDefaultLogin(fragment)
                return@observeUser
            }
            if (user.membership?.isProUser == true) {
                hostNavigationHelper.openFragment(
                    CoordinatesFragment.newInstance(
                        CoordinatesFragment.ActionType.TOUR_PLANNER_MAP,
                        com.zendelix.framework.LocationProvider.getLastKnownLocation(requireContext())
                    ),
                    null
                )
            } else {
                showDialog(CoordinatesPaywall.getInstance(), null)
            }
        }
    }

    /**
     * Progress shows only while the suggestions are visible.
     */
    override fun onLoadingChanged(fragment: SuggestFragment, loading: Boolean) {
        searchFragment?.setProgressVisible(loading && !fragment.isHidden)
    }

    /**
     * Single selection: only the first tree counts, and an empty list changes nothing.
     */
    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        selectedCategories.firstOrNull()?.let {
            viewModel.selectCategory(it)
        }
    }

    /**
     * A waypoint without an id is ignored.
     */
    override fun onWaypointSaved(fragment: WaypointEditFragment, id: String?, title: String, icon: WaypointIcon, description: String?) {
        id?.let { viewModel.selectCoordinateForWaypoint(it, title, icon, description) }
    }

    override fun onWaypointDeleted(fragment: WaypointEditFragment, segmentId: String) {
        viewModel.removeWaypoint(segmentId)
    }

    override fun onMapRequested(fragment: WayPointsFragment) {
        selector?.selectItem("navigation_item_map", true)
    }

    /**
     * Called from the waypoint list. A null snippet means an empty slot, which opens the region
     * picker to fill it; a non-null snippet does nothing here.
     */
    override fun onSegmentSelected(fragment: WayPointsFragment, position: Int, snippet: OoiSnippet?) {
        if (!isFragmentSafe(this)) return
        if (snippet != null) return

        // Tours, free-text searches and regions are excluded here.
        val types = Suggestion.Type.values().toMutableSet()
        types.remove(Suggestion.Type.TOUR)
        types.remove(Suggestion.Type.SEARCH)
        types.remove(Suggestion.Type.REGION)

        // search around the end of the tour, or around the map center if there is none
        var searchLocation: ApiLocation? = tour?.path?.segments?.lastOrNull()?.meta?.point
        if (searchLocation == null || !searchLocation.isValid()) {
            // Falls back to the centre of the visible map area when the tour has no valid last
            // point.
            runOnMap { searchLocation = it.visibleBoundingBox.center }
        }
        val builder = SuggestQuery.builder().types(types)
        val location = searchLocation
        // Without a valid location, the query is not tied to a place.
        if (location != null && location.isValid()) {
            builder.location(location.latitude, location.longitude)
        }
        // The picker replaces the start sub module under the tag that isSplitScreen and
        // getDefaultMapConfig check. It goes on the back stack so back closes it, and picks return
        // through the onXSuggestionSelected methods below.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container_sub_module_start,
                RegionPickerFragment.newInstance(builder.build(), getString(R.string.search_placeholder), false, true),
                "suggest_picker_fragment"
            )
            .addToBackStack("suggest_picker_fragment")
            .commit()
    }

    /**
     * Pops the top child back stack entry when this callback arrives.
     */
    override fun onAttached(fragment: BaseFragment) {
        if (!isFragmentSafe(this)) return
        childFragmentManager.popBackStack()
    }

    /**
     * Each region picker result closes the picker first, then goes through the edit gate into the
     * planner.
     */
    override fun onOoiSuggestionSelected(fragment: RegionPickerFragment, suggestion: OoiSuggestion) {
        if (!isFragmentSafe(this)) return
        childFragmentManager.popBackStack()
        runEditAction { viewModel.selectOoi(suggestion) }
    }

    override fun onLocationSuggestionSelected(fragment: RegionPickerFragment, suggestion: LocationSuggestion) {
        if (!isFragmentSafe(this)) return
        childFragmentManager.popBackStack()
        runEditAction { viewModel.selectLocation(suggestion) }
    }

    override fun onCoordinateSuggestionSelected(fragment: RegionPickerFragment, suggestion: CoordinateSuggestion) {
        if (!isFragmentSafe(this)) return
        childFragmentManager.popBackStack()
        runEditAction { viewModel.selectCoordinate(suggestion) }
    }

    /**
     * Forwards the search text to the suggestions.
     */
    fun updateSuggestions(fragment: SearchFragment?, searchText: String?) {
        suggestFragment?.setQuery(searchText)
    }

    override fun onSearchQueryChanged(fragment: SearchFragment, searchText: String?) {
        updateSuggestions(fragment, searchText)
    }

    override fun getDefaultItemTag(): String {
        return "navigation_item_map"
    }

    fun isMapListSwitchEnabled(): Boolean {
        return true
    }

    /**
     * Checks the login before starting. A logged-in user with a tour is asked whether to navigate
     * or to use the tour as a template, answered in the "tour_planner_start_tracking" branch. A
     * guest gets the login barrier, whose text follows the navigation setting.
     */
    private fun startTrackingWithLoginCheck() {
        MembershipGate.observeHasUser(this) { isLoggedIn ->
            if (isLoggedIn) {
                if (tour != null) {
                    if (isNavigationEnabled(requireContext())) {
                        showDialog(
                            AlertDialogFragment.builder()
                                .title(resources.getString(R.string.alert_routeplanner_startnav_head))
                                .message(resources.getString(R.string.alert_routeplanner_startnav_text))
                                .positiveButton(getString(R.string.button_yes))
                                .negativeButton(getString(R.string.button_no))
                                .neutralButton(getString(R.string.cancel))
                                .build(),
                            "tour_planner_start_tracking"
                        )
                    } else {
                        showDialog(
                            AlertDialogFragment.builder()
                                .title(resources.getString(R.string.alert_routeplanner_usetemplate_head))
                                .message(resources.getString(R.string.alert_routeplanner_usetemplate_text))
                                .positiveButton(getString(R.string.button_yes))
                                .negativeButton(getString(R.string.button_no))
                                .neutralButton(getString(R.string.cancel))
                                .build(),
                            "tour_planner_start_tracking"
                        )
                    }
                }
            } else {
                if (isNavigationEnabled(requireContext())) {
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(resources.getString(R.string.alert_routeplanner_login_before_navigate_head))
                            .message(resources.getString(R.string.alert_routeplanner_login_before_navigate_text))
                            .positiveButton(getString(R.string.ok))
                            .negativeButton(getString(R.string.cancel))
                            .build(),
                        "tour_planner_login_barrier"
                    )
                } else {
                    showDialog(
                        AlertDialogFragment.builder()
                            .title(resources.getString(R.string.alert_routeplanner_login_before_starttemplate_head))
                            .message(resources.getString(R.string.alert_routeplanner_login_before_starttemplate_text))
                            .positiveButton(getString(R.string.ok))
                            .negativeButton(getString(R.string.cancel))
                            .build(),
                        "tour_planner_login_barrier"
                    )
                }
            }
        }
    }

    /**
     * Saving requires a login; a logged-in user with a tour triggers the planner's exit, and a
     * guest sees the login barrier.
     */
    private fun saveTourWithLoginCheck() {
        MembershipGate.observeHasUser(this) { isLoggedIn ->
            if (isLoggedIn) {
                if (tour != null) {
                    viewModel.exit()
                }
            } else {
                showDialog(
                    AlertDialogFragment.builder()
                        .title(resources.getString(R.string.alert_routeplanner_login_before_save_head))
                        .message(resources.getString(R.string.alert_routeplanner_login_before_save_text))
                        .positiveButton(getString(R.string.ok))
                        .negativeButton(getString(R.string.cancel))
                        .build(),
                    "tour_planner_login_barrier"
                )
            }
        }
    }

    /**
     * Category names for which the category observer switches routing off.
     */
    private val roCategories = arrayOf("canyoning", "waterHiking", "kayak")

    /**
     * Runs an edit directly or, in branded communities once the tour has two or more segments,
     * only after the login check finds a user. Example: with one segment the edit runs at once;
     * with three segments and no user it is dropped.
     */
    private fun runEditAction(function: () -> Unit) {
        val segments = tour?.path?.segments?.size ?: 0
        // in branded communities, editing a tour with several segments goes through the login check
        if (segments >= 2 && resources.getBoolean(R.bool.community__branded_community)) {
            MembershipGate.observeHasUser(this) { isLoggedIn ->
                if (isLoggedIn) {
                    function()
                }
            }
        } else {
            function()
        }
    }
}
