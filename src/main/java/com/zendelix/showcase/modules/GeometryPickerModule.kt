/*
 * Shows a map screen on which the user picks a single point as GeoJson, with search suggestions,
 * undo/redo and a save button. The PickerViewModel holds the edited geometry, and this fragment is
 * registered as the observer of the LiveData from loadPicker, so every value it emits goes through
 * onChanged into updateGeoJson. updateGeoJson refreshes the toolbar, the help and button panels
 * and the map snippets. Map taps, snippet drags and the callout's assume action only hand a new
 * Point to the view model. The view model is created in onCreate, the views and child fragments in
 * onCreateView, and pickerType and the observers in onActivityCreated, so code that touches them
 * must not run earlier.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.BackStackListener
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.VibrationHelper
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.map.icon.MapOverlayFactory
import com.zendelix.showcase.search.SearchFragment
import com.zendelix.showcase.search.SuggestFragment
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.viewmodel.PickerViewModel
import com.zendelix.showcase.viewmodel.SnippetViewModel
import com.zendelix.units.PlaceholderBuilder

/**
 * Implements Observer<GeoJson> so that the fragment itself can be passed to observe on the picker
 * LiveData. The other interfaces route callbacks from dialogs, the tool card, the search bar and
 * the suggestion list back here.
 */
class GeometryPickerModule : AppBarNavigationFragment(),
    Observer<GeoJson>,
    AlertDialogFragment.OnButtonClickListener,
    ToolsCardView.ActionListener,
    SearchFragment.SearchFragmentListener,
    SuggestFragment.SuggestListener {

    /**
     * POINT is the only value, so the else branches in the when blocks below are reached only
     * while pickerType is still null.
     */
    enum class PickerType {
        POINT
    }

    /**
     * Called from confirmSelection with the current geometry, just before the module closes.
     */
    interface PickerListener {
        fun onGeoJsonPicked(picker: GeometryPickerModule, geoJson: GeoJson)
    }

    /**
     * Last geometry received from the view model, or null before the first emission. updateGeoJson
     * reads it to detect the first change, and confirmSelection sends it to the listener.
     */
    private var geoJson: GeoJson? = null
    /**
     * Assigned in onCreate. Any method that reads it, including updateGeoJson, throws if it runs
     * before then.
     */
    private lateinit var viewModel: PickerViewModel
    /**
     * Stays null until onActivityCreated reads the arguments. While it is null, taps and drags are
     * ignored and updateGeoJson builds no overlays.
     */
    private var pickerType: PickerType? = null

    private var settings: DialogSettings? = null
    /**
     * Only read in confirmSelection. When it is null, saving still closes the module but nobody is
     * notified.
     */
    @BaseFragment.HostScope
    private var listener: PickerListener? = null

    /**
     * Created in onCreateView, or looked up by tag when the child fragment manager has restored
     * it.
     */
    private var searchFragment: SearchFragment? = null
    private var suggestFragment: SuggestFragment? = null
    private var toolsCardView: ToolsCardView? = null

    private var actionLayout: View? = null
    private var helpContainer: View? = null
    private var buttonContainer: View? = null
    private var saveButton: View? = null

    /**
     * The enum names also serve as tags for the tool card items, so the tag passed to
     * onActionClicked maps back to an action.
     */
    private enum class ToolAction {
        UNDO, REDO;

        companion object {
            /**
             * valueOf is case-sensitive and throws for unknown names, so this returns null
             * instead. For example, "UNDO" gives UNDO while "undo" gives null, and onActionClicked
             * ignores null.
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

    override fun onChanged(geoJson: GeoJson) {
        updateGeoJson(geoJson)
    }

    /**
     * Builds the speed-dial options. As a side effect it animates the action layout and the tools
     * card to match the current snippet, suggest and map state.
     */
    override fun getDefaultMapConfig(): SpeedDialOptions = super.getDefaultMapConfig().newBuilder().run {
        val splitScreen = isSplitScreen()
        // isSplitScreen is always false here, so the dimension is used whenever a context exists.
        // Without a context the height is 0.
        val actionLayoutHeight = if (!splitScreen) {
            context?.resources?.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height) ?: 0
        } else {
            0
        }
        val mapSnippetShown = isMapSnippetShown
        // The end margin grows by the action layout's height only while no map snippet covers the
        // bottom.
        setMarginEnd(if (mapSnippetShown) marginEnd else actionLayoutHeight + marginEnd)
            .setIconRes(8)
            .setTitle(0)
            .setHidden(false)
            .setAnimated(true)

        val suggestFragment = suggestFragment
        val isSuggestShown = suggestFragment != null && !suggestFragment.isHidden

        // Before the help container exists, a fallback height of 30dp is used so the offset still
        // has a value.
        val helpHeight = helpContainer?.measuredHeight ?: DisplayUtils.dpToPixelSize(requireContext(), 30.0f)
        val buttonHeight = toolsCardView?.measuredHeight ?: 0

        val buttonAlpha: Float
        val offsetY: Float
        val offsetX: Float
        val mapHost = mapHost
        // Once the map reports ready, the card fades out and returns to its origin. Otherwise it
        // is visible only when neither a map snippet nor the suggest list is showing.
        if (mapHost != null && mapHost.isMapReady()) {
            buttonAlpha = 0.0f
            offsetY = 0.0f
            offsetX = 0.0f
        } else {
            buttonAlpha = if (!mapSnippetShown && !isSuggestShown) 1.0f else 0.0f
            // buttonHeight / 2 is integer division. For example, helpHeight 90 and buttonHeight 41
            // give 90 - 20 = 70, and translationY(-70) lifts the card by 70 px.
            offsetY = if (isBottomBarItem) {
                (helpHeight - buttonHeight / 2).toFloat()
            } else {
                marginEnd.toFloat()
            }
            // Float division, so an odd marginStart such as 15 gives 7.5 rather than 7.
            offsetX = marginStart / 2.0f
        }

        actionLayout?.run {
            // Cancelling first stops animations from stacking when this method runs repeatedly.
            // The new animation starts from whatever alpha and translation the view currently has.
            animate()?.cancel()
            val actionAlpha = if (!mapSnippetShown && mapHost?.isMapReady() != true) 1.0f else 0.0f
            // When hidden, the layout slides down by its own measured height, which moves it just
            // out of its slot.
            val actionOffsetY = if (!mapSnippetShown && mapHost?.isMapReady() != true) 0.0f else measuredHeight.toFloat()
            animate()?.alpha(actionAlpha)?.translationY(actionOffsetY)?.start()
        }
        toolsCardView?.run {
            // The card accepts clicks only when it is fully opaque, so a faded card cannot trigger
            // undo or redo.
            isClickable = buttonAlpha == 1f
            animate()?.cancel()
            animate()?.alpha(buttonAlpha)?.translationX(offsetX)?.translationY(-offsetY)?.start()
        }

        build()
    }

    /**
     * firstChange is true only on the transition from null to a geometry. Only then is the
     * geometry's bbox passed to setSnippetData; later updates pass null.
     */
    fun updateGeoJson(newGeoJson: GeoJson?) {
        val firstChange = geoJson == null && newGeoJson != null
        geoJson = newGeoJson

        // Undo and redo are dimmed to half alpha when unavailable. Only the alpha changes, so taps
        // still reach onActionClicked, where the view model decides what happens.
        toolsCardView?.findItemByTag(ToolAction.UNDO.name)?.alpha = if (viewModel.canUndo()) 1.0f else 0.5f
        toolsCardView?.findItemByTag(ToolAction.REDO.name)?.alpha = if (viewModel.canRedo()) 1.0f else 0.5f

        // The panels swap only when the current visibility differs from the target. This way the
        // menu is set, or the search collapsed, once per transition rather than on every update.
        if (geoJson?.isValid == true) {
            if (buttonContainer?.visibility == View.GONE) {
                helpContainer?.visibility = View.GONE
                buttonContainer?.visibility = View.VISIBLE
                searchFragment?.setMenuResource(R.menu.geometry_picker_menu)
            }
        } else {
            if (helpContainer?.visibility == View.GONE) {
                helpContainer?.visibility = View.VISIBLE
                buttonContainer?.visibility = View.GONE
                searchFragment?.collapseSearch()
            }
        }

        // Saving needs both a valid current geometry and an idle load state. The load-state
        // observer in onActivityCreated applies the same rule.
        saveButton?.isEnabled = viewModel.isCurrentValid() && mapViewModel.getLoadState().value == SnippetViewModel.LoadState.IDLE

        // Each snippet is paired with its waypoint overlays. When pickerType is null, mapNotNull
        // drops every entry, and the map receives an empty map.
        mapViewModel.setSnippetData(viewModel.createSnippets().mapNotNull { snippet ->
            when (pickerType) {
                PickerType.POINT -> snippet to MapOverlayFactory.createWaypointOverlays(context, null, snippet)
                else -> null
            }
        }.toMap(), if (firstChange) geoJson?.bbox else null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the picker state survives configuration changes for as long
        // as the fragment does.
        viewModel = ViewModelProvider(this).get(PickerViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_geometry_picker_module, inflater, container)

        // Uses the application context, so the settings object holds no reference to the activity.
        settings = DialogSettings(requireActivity().applicationContext)

        // Items are tagged with the enum names so that ToolAction.fromName can resolve them in
        // onActionClicked.
        toolsCardView = layoutHolder.findView<ToolsCardView>(R.id.tools_card_view)?.also {
            it.addImageItem(R.drawable.ic_undo_white_24dp, ToolAction.UNDO.name)
            it.addImageItem(R.drawable.ic_redo_white_24dp, ToolAction.REDO.name)
            it.actionListener = this
            it.isClickable = true
        }
        actionLayout = layoutHolder.findView(R.id.action_layout)
        helpContainer = layoutHolder.findView<View>(R.id.action_layout_help_container)?.also {
            it.isSelected = true
        }
        buttonContainer = layoutHolder.findView(R.id.action_layout_button_container)
        saveButton = layoutHolder.findView<View>(R.id.button_save)?.also {
            it.setOnClickListener {
                confirmSelection()
            }
        }

        // After a recreation, the child fragment manager brings both fragments back, so they are
        // only looked up again. On a first start, both are created.
        searchFragment = childFragmentManager.findFragmentByTag(SEARCH_FRAGMENT_TAG) as? SearchFragment
        if (searchFragment == null) {
            // Suggestions cover every type except TOUR and SEARCH.
            val types = Suggestion.Type.values().toMutableSet()
            types.remove(Suggestion.Type.TOUR)
            types.remove(Suggestion.Type.SEARCH)
            suggestFragment = SuggestFragment.newInstance(
                SuggestQuery.builder()
                    .types(types)
                    .build(),
                false,
                true,
                false
            )

            searchFragment = SearchFragment.newInstance(
                getString(R.string.search_placeholder),
                null,
                !isBottomBarItem,
                true,
                false
            )
            val listFragment = suggestFragment
            val mapFragment = searchFragment
            // Both fragments were just created, so the null checks only narrow the types. The
            // suggest list is added hidden and is first shown by the OPEN search event.
            if (mapFragment != null && listFragment != null && isFragmentSafe(this)) {
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_app_bar_start, mapFragment, SEARCH_FRAGMENT_TAG)
                    .add(R.id.fragment_container_suggest, listFragment, SUGGEST_FRAGMENT_TAG)
                    .hide(listFragment)
                    .commit()
            }
        } else {
            suggestFragment = childFragmentManager.findFragmentByTag(SUGGEST_FRAGMENT_TAG) as? SuggestFragment
        }

        // Watches back-stack changes for the suggest tag. When the reported operation is 0, the
        // search text is cleared and the search field regains focus.
        childFragmentManager.addOnBackStackChangedListener(object : BackStackListener(this) {
            override fun onTagBackStackChanged(tag: String?, item: String?, operation: Int, entryCount: Int) {
                navigationHost?.navigationConfig

                if (operation == 0) {
                    searchFragment?.clearSearchText()
                    searchFragment?.requestSearchFocus()
                }
            }
        }.watchTags(SUGGEST_FRAGMENT_TAG))

        val view = layoutHolder.view
        markInsetsApplied(view)
        // The listener removes itself on its first call, so its body runs once, after the first
        // layout pass.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutHolder.view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                navigationHost?.navigationConfig
            }
        })

        // The introduction alert is raised only on a fresh start, not when the fragment is
        // restored from saved state.
        if (savedInstanceState == null) {
            arguments?.getString(KEY_INTRODUCTION_ALERT)?.let {
                showPrivacyZoneAlert(it)
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // IDLE and error states both re-enable saving according to validity. Only the error branch
        // also shows a connection toast.
        mapViewModel.getLoadState().observe(lifecycleOwner, {
            if (it == SnippetViewModel.LoadState.IDLE) {
                searchFragment?.setProgressVisible(false)
                saveButton?.isEnabled = viewModel.isCurrentValid()
            } else if (it == SnippetViewModel.LoadState.BUSY) {
                searchFragment?.setProgressVisible(true)
                saveButton?.isEnabled = false
            } else {
                searchFragment?.setProgressVisible(false)
                saveButton?.isEnabled = viewModel.isCurrentValid()
                Toast.makeText(context, R.string.no_server_connect, Toast.LENGTH_LONG).show()
            }
        })


        // A missing or mistyped picker type in the arguments fails fast with
        // IllegalArgumentException.
        pickerType = arguments?.getSerializable(KEY_PICKER_TYPE) as? PickerType
            ?: throw IllegalArgumentException("Must not be started without pickerType")

        // The whole arguments bundle is passed, so loadPicker can read the optional search
        // location stored by newInstance.
        viewModel.loadPicker(pickerType ?: return, arguments).observe(lifecycleOwner, this)

        // When an OOI id was supplied, its detail is loaded and, if found, shown as detailed data
        // on the map.
        arguments?.getString(KEY_OOI_ID)?.let {
            val type = arguments?.getSerializable(KEY_OOI_TYPE) as? OoiType
            viewModel.loadDetail(it, type).observe(lifecycleOwner, { ooi ->
                ooi?.let {
                    mapViewModel.setDetailedData(listOf(ooi))
                }
            })
        }
        // A bounding box takes precedence; the map falls back to focusing on the center only when
        // no bbox is present.
        mapViewModel.getBounds().observe(lifecycleOwner, {
            runOnMap { map ->
                val bbox = it?.bbox
                val location = it?.center
                if (bbox != null) {
                    map.fitBoundingBox(bbox)
                } else if (location != null) {
                    map.focusApiLocation(location)
                }
            }
        })
    }

    /**
     * Two navigation items, list and map. The map tag matches getDefaultItemTag and the tag
     * selected when a suggestion is picked. All the view hooks are intentionally left empty here.
     */
    override fun createSelector(): NavigationSelector {
        val items = mutableListOf<NavigationItem>()
        items.add(NavigationItem(R.string.list, R.drawable.ic_menu_list_group_b_24dp, "item_list"))
        items.add(NavigationItem(R.string.map, R.drawable.ic_menu_map_group_b, "navigation_item_map"))
        return object : NavigationSelector(items) {
            override fun hideView() {

            }

            override fun showItem(item: NavigationItem) {

            }

            override fun setControlsEnabled(enabled: Boolean) {

            }

            override fun resetView() {

            }
        }
    }

    override fun getDefaultItemTag(): String = "navigation_item_map"

    /**
     * Unknown tags resolve to null and fall into the empty else branch.
     */
    override fun onActionClicked(tag: String) {
        when (ToolAction.fromName(tag)) {
            ToolAction.UNDO -> viewModel.undo()
            ToolAction.REDO -> viewModel.redo()
            else -> {

            }
        }
    }

    /**
     * Builds a callout with one row per view-model action. A divider is inserted before every row
     * except the first; for example, two actions give row, divider, row.
     */
    override fun createSnippetInfoWindow(fragment: MapFragment, snippet: OoiSnippet): View {
        val actions = viewModel.getActions()
        val layout = LayoutBuilder.createCalloutLayout(requireContext())

        for (action in actions) {
            if (layout.childCount > 0) {
                layout.addView(LayoutBuilder.createDividerView(requireContext()))
            }
            when (action) {
                PickerViewModel.Action.SET_POINT -> {
                    layout.addView(LayoutBuilder.createTextViewByResource(requireContext(), R.string.assume).also {
                        it.setOnClickListener {
                            // Assuming a snippet replaces the picked geometry with a Point at the
                            // snippet's position, then clears the selection and hides the snippet
                            // callout.
                            runOnMap {
                                mapViewModel.clearSelectedSnippet()
                                val point = Point.builder()
                                    .coordinates(snippet.point)
                                    .build()
                                viewModel.updateGeoJson(point)
                                hideMapSnippet()
                            }
                        }
                    })
                }
            }
        }

        return layout
    }

    override fun isSplitScreen(): Boolean = false

    /**
     * Dragging a snippet replaces the geometry with a Point at the drop position. This happens
     * only once pickerType has been set.
     */
    override fun onSnippetMoved(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        super.onSnippetMoved(fragment, snippet, from, to)
        when (pickerType) {
            PickerType.POINT -> {
                val point = Point.builder().coordinates(to.toApiLocation()).build()
                viewModel.updateGeoJson(point)
            }
            else -> {}
        }
    }

    override fun isPaddingSuppressed(): Boolean = true

    /**
     * Dispatches by dialog tag. In the exit dialog, positive saves, negative closes without
     * saving, and the neutral cancel only dismisses. The string tag must match the one passed to
     * showDialog in showPrivacyZoneAlert.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            EXIT_DIALOG_TAG -> {
                fragment.dismiss()
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> confirmSelection()
                    DialogInterface.BUTTON_NEGATIVE -> close()
                }
            }
            RESET_DIALOG_TAG -> {
                fragment.dismiss()
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> viewModel.clearGeoJson()
                }
            }
            "private_zone_first_launch" -> {
                if (fragment.isCheckboxChecked) {
                    // Ticking the checkbox suppresses this dialog for later launches, through the
                    // same settings key that shouldShowDialog checks.
                    settings?.suppressDialog("private_zone_first_launch")
                }
            }
            else -> {
                super.onButtonClick(fragment, which)
            }
        }
    }

    /**
     * Vibrates on every tap, even while pickerType is null. Returning true reports the tap as
     * consumed.
     */
    override fun onMapTapped(fragment: MapFragment, point: LatLng): Boolean {
        VibrationHelper.vibrateMedium(context)

        when (pickerType) {
            PickerType.POINT -> {
                val geoLocation = Point.builder().coordinates(point.toApiLocation()).build()
                viewModel.updateGeoJson(geoLocation)
            }
            else -> {}
        }
        return true
    }

    /**
     * Fragment transactions are skipped when the fragment is not in a safe state.
     */
    override fun onSearchStateChanged(search: SearchFragment, event: SearchFragment.SearchEvent) {
        if (!isFragmentSafe(this)) {
            return
        }
        when (event) {
            SearchFragment.SearchEvent.OPEN -> {
                suggestFragment?.let {
                    // Suggestions are reset only when the back stack is empty, meaning the list is
                    // being opened fresh. Each open then pushes an entry tagged with the suggest
                    // tag.
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.resetSuggestions()
                    }

                    childFragmentManager.beginTransaction()
                        .show(it)
                        .addToBackStack(SUGGEST_FRAGMENT_TAG)
                        .commit()
                }
            }
            SearchFragment.SearchEvent.CLOSE -> {
                hideFragment(suggestFragment, SUGGEST_FRAGMENT_TAG)
            }
            SearchFragment.SearchEvent.MENU -> {
                // Because of short-circuit evaluation, the discard dialog is considered only when
                // the back stack is empty. If it is shown, the else branch pops all entries, of
                // which there are none.
                if (childFragmentManager.backStackEntryCount == 0 && !showDiscardDialog()) {
                    close()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
            else -> {}
        }
    }

    /**
     * Returning false, when nothing handled the press and the geometry is not valid, leaves back
     * handling to the caller.
     */
    override fun onBackPressed(): Boolean {
        val handled = super.onBackPressed()
        if (handled) {
            return handled
        }
        return showDiscardDialog()
    }

    /**
     * Does nothing when no search fragment is given.
     */
    fun forwardQuery(search: SearchFragment?, query: String?) {
        onSearchQueryChanged(search ?: return, query)
    }

    override fun onSearchQueryChanged(search: SearchFragment, query: String?) {
        suggestFragment?.setQuery(query)
    }

    /**
     * Does nothing while no geometry has been received.
     */
    private fun confirmSelection() {
        geoJson?.let {
            listener?.onGeoJsonPicked(this@GeometryPickerModule, it)
            close()
        }
    }

    /**
     * Returns true when the exit dialog was shown, which means the back press is consumed. Its
     * answer arrives in onButtonClick under EXIT_DIALOG_TAG.
     */
    private fun showDiscardDialog(): Boolean {
        return if (viewModel.isCurrentValid()) {
            val alert = AlertDialogFragment.builder()
                .setMessage(resources.getString(R.string.alert_discard_changes))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .setNeutralButton(getString(R.string.cancel))
                .create()

            showDialog(alert, EXIT_DIALOG_TAG)
            true
        } else {
            false
        }
    }

    override fun onEnterCoordinatesSuggestionPicked(fragment: SuggestFragment?, suggestion: EnterCoordinatesSuggestion?) {

    }

    /**
     * Only the suggest list's query changes to the suggestion title; the text in the search field
     * is not set here.
     */
    override fun onSearchSuggestionPicked(fragment: SuggestFragment?, suggestion: SearchSuggestion) {
        forwardQuery(searchFragment, suggestion.title)
    }

    /**
     * Clears the search, switches to the map item, and lets the map view model display the chosen
     * object.
     */
    override fun onOoiSuggestionPicked(fragment: SuggestFragment?, suggestion: OoiSuggestion) {
        searchFragment?.clearSearchText()

        selector.selectItem("navigation_item_map", true)
        mapViewModel.showOoiSuggestion(suggestion)
    }

    /**
     * Progress is shown only while the suggest list is visible, so loading in a hidden list does
     * not show a spinner.
     */
    override fun onLoadingChanged(fragment: SuggestFragment, loading: Boolean) {
        searchFragment?.setProgressVisible(loading && !fragment.isHidden)
    }

    /**
     * Same sequence as the other suggestion picks: clear the search, switch to the map, then
     * display.
     */
    override fun onCoordinateSuggestionPicked(fragment: SuggestFragment?, suggestion: CoordinateSuggestion) {
        searchFragment?.clearSearchText()

        selector.selectItem("navigation_item_map", true)
        mapViewModel.showCoordinateSuggestion(suggestion)
    }

    override fun onLocationSuggestionPicked(fragment: SuggestFragment?, suggestion: LocationSuggestion) {
        searchFragment?.clearSearchText()

        selector.selectItem("navigation_item_map", true)
        mapViewModel.showLocationSuggestion(suggestion)
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // The reset confirmation is answered in onButtonClick, where a positive answer clears the
        // geometry.
        if (menuItem.itemId == R.id.geometry_picker_reset) {
            val alert = AlertDialogFragment.builder()
                .setMessage(getString(R.string.alert_reset_generic))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .create()

            showDialog(alert, RESET_DIALOG_TAG)

            return true
        }

        return false
    }

    /**
     * Only the first-launch tag produces an alert; other tags are ignored. The text embeds the
     * private-zone radius formatted as a distance, and the dialog appears only if the settings
     * have not suppressed it.
     */
    private fun showPrivacyZoneAlert(tag: String) {
        when (tag) {
            "private_zone_first_launch" -> {
                val text = PlaceholderBuilder.ofResource(requireContext(), R.string.alert_privacyZones_firstlaunch_text)
                    .putValue(FormatterFactory.FACTORY.create(requireContext()).createDistanceFormatter().formatInt(resources.getInteger(R.integer.private_zone_radius)))
                    .text
                if (settings?.shouldShowDialog(tag) == true) {
                    val alert = AlertDialogFragment.builder()
                        .setMessage(text)
                        .setTitle(getString(R.string.alert_privacyZones_firstlaunch_title))
                        .setCancelableOnTouchOutside(true)
                        .setPositiveButton(getString(R.string.ok))
                        .setCheckbox(true)
                        .setCheckboxText(getString(R.string.notShowAnymore))
                        .setCancelable(false)
                        .create()

                    showDialog(alert, tag)
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(type: PickerType = PickerType.POINT, location: ApiLocation? = null, ooiId: String? = null, ooiType: OoiType? = null, introductionAlertTag: String? = null): GeometryPickerModule {
            return GeometryPickerModule().also {
                it.arguments = Bundle().apply {
                    putSerializable(KEY_PICKER_TYPE, type)
                    if (type == PickerType.POINT && location != null) {
                        BundleUtils.put(this, KEY_SEARCH_LOCATION, location)
                    }
                    if (ooiId != null) {
                        putString(KEY_OOI_ID, ooiId)
                    }
                    if (ooiType != null) {
                        putSerializable(KEY_OOI_TYPE, ooiType)
                    }
                    if (introductionAlertTag != null) {
                        putString(KEY_INTRODUCTION_ALERT, introductionAlertTag)
                    }
                }
            }
        }

        /**
         * These tags identify the restored child fragments and back-stack entries, so changing
         * them breaks the lookups in onCreateView.
         */
        private const val SEARCH_FRAGMENT_TAG = "search_fragment"
        private const val SUGGEST_FRAGMENT_TAG = "suggest_fragment"

        /**
         * The dialog tags route button clicks in onButtonClick.
         */
        private const val RESET_DIALOG_TAG = "reset_dialog"
        private const val EXIT_DIALOG_TAG = "exit_dialog"

        private const val KEY_PICKER_TYPE = "picker_type"
        private const val KEY_SEARCH_LOCATION = "location"
        private const val KEY_OOI_ID = "ooi_id"
        private const val KEY_OOI_TYPE = "ooi_type"
        private const val KEY_INTRODUCTION_ALERT = "introduction_alert_tag"
    }
}
