/*
 * Hosts a snippet list child fragment next to a map and switches between them with a card-style
 * toggle, with an optional filter panel and a filter module that opens over the list. The list's
 * arguments bundle holds the current data source. Filter callbacks rebuild a builder from that
 * bundle, write a changed source back with putAll and reload the list. Each loaded page then
 * reaches onItemsLoaded, which feeds the map view model, the subtitle and the filter panel. Child
 * fragments are found by tag rather than kept in fields, and most state changes end in
 * updateContentLayout, which re-derives visibility, toolbar scrolling and the switch from the
 * selector and split-screen state.
 */
package com.zendelix.showcase.modules

import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.transition.Fade
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.FilterSettingGenerator
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment.SnippetListBuilder
import com.zendelix.showcase.content.snippet.query.FilterSource as FilterOoiDataSource
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource as RepositoryQueryOoiDataSource
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.framework.BackStackListener
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.adapter.PagingAdapter
import com.zendelix.showcase.framework.animation.ScaleBehavior
import com.zendelix.showcase.framework.extensions.countVisibleItems
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.icon.BoundingBoxes
import com.zendelix.showcase.search.filter.FilterItem
import com.zendelix.showcase.search.filter.FilterPanelFragment
import com.zendelix.showcase.search.filter.FilterSuggestionItem
import com.zendelix.units.PlaceholderBuilder
import kotlinx.coroutines.launch

/**
 * A configurable list module with toggle "tabs" to switch between the list and the map, plus
 * a filter panel.
 */
open class MapListModuleFragment : AppBarNavigationFragment(),
    SnippetListFragment.ActionModeCallback,
    SnippetListFragment.ItemsLoadedListener,
    FilterModuleFragment.OnFilterSelectedListener,
    FilterPanelFragment.FilterPanelListener {

    //region Navigation items

    enum class NavigationItem(private val mTag: String) {
        /**
         * The tags identify items to the navigation selector, but arguments store items by ordinal
         * (see putNavigationItemsArray), so reordering these constants changes what saved
         * arguments mean.
         */
        MAP("navigation_item_map"),
        LIST("item_list");

        fun getTag(): String = mTag
    }

    /**
     * Re-read from the arguments on every access. A missing or empty array falls back to LIST then
     * MAP, so the result always has at least one element. The first element is the default item
     * and the target of onBackPressed.
     */
    protected open val navigationItems: Array<NavigationItem>
        get() {
            val items = getNavigationItems(arguments, NAVIGATION_VIEW_ITEMS)
            return if (items.isNullOrEmpty()) {
                arrayOf(
                    NavigationItem.LIST,
                    NavigationItem.MAP
                )
            } else {
                items.toTypedArray()
            }
        }

    //endregion
    private var appBarLayout: AppBarLayout? = null
    /**
     * Serves as the list/map toggle (see createSelector) and is also moved by getDefaultMapConfig
     * so it clears the map's bottom margin.
     */
    private var mapListSwitch: CardTextView? = null
    private var listContainer: View? = null
    private var subModuleContainer: View? = null
    private var filterPanelContainer: View? = null
    private var timestampTabLayout: TabLayout? = null
    /**
     * Whether the date-header tabs are wanted. It is saved in onSaveInstanceState, restored in
     * setupTimestampTabs and flipped by the toggle menu item. onTabSelected reads it, so hidden
     * tabs also mean no headers.
     */
    private var showTimestampTabs = false
    /**
     * Kept so that a repeated onCreateView can unregister the previous listener before adding a
     * new one; otherwise each back stack change would trigger the callbacks more than once.
     */
    private var filterStackListener: FragmentManager.OnBackStackChangedListener? = null

    //region Accessor

    protected val listFragment: SnippetListFragment?
        get() = if (!isFragmentSafe(this)) {
            // Returns null whenever isFragmentSafe rejects this fragment, so callers must handle a
            // missing list even after onCreateView has added one.
            null
        } else childFragmentManager.findFragmentByTag(
            TAG_FRAGMENT_OOI_LIST
        ) as SnippetListFragment?

    protected val listDataSource: OoiDataSource?
        get() {
            val listFragment = listFragment
            // Rebuilds a builder from the list fragment's current arguments, so it reflects the
            // latest data source written by the filter callbacks rather than the one present at
            // creation.
            return listFragment?.let { SnippetListFragment.newInstance(it.arguments).dataSource }
        }

    /**
     * True while any fragment sits in the sub-module container, such as the filter module added by
     * onFilterButtonClicked.
     */
    protected val isSubModuleShown: Boolean
        get() = if (!isFragmentSafe(this)) {
            false
        } else childFragmentManager.findFragmentById(R.id.fragment_container_sub_module_start) != null

    protected val hasListFragment: Boolean
        /**
         * The JVM name lets Java callers use hasListFragment() instead of the default getter name.
         */
        @JvmName("hasListFragment") get() = listFragment != null

    /**
     * A list added later (a new search) is found by its tag like the first one, so nothing more is
     * kept for it here.
     */
    protected fun registerListFragment(fragment: SnippetListFragment) {
    }

    /**
     * Found by tag because onItemsLoaded adds the panel lazily and FilterStackListener removes it,
     * so there is no stable field to hold it.
     */
    private val filterPanel: FilterPanelFragment?
        get() = if (!isFragmentSafe(this)) {
            null
        } else childFragmentManager.findFragmentByTag(
            TAG_FRAGMENT_FILTER_PANEL
        ) as FilterPanelFragment?

    //endregion

    //region Lifecycle

    override fun getDefaultMapConfig(): SpeedDialOptions {
        // Starts from the base config and, in split screen, adjusts it to the map state. It then
        // applies the resulting bottom margin to the switch and both containers as a side effect,
        // so each call also repositions those views.
        val mapConfig = super.getDefaultMapConfig().newBuilder()
            .setTitle(0)
            .setCompassVisible(true)
            .setHidden(false)
            .setAnimated(true)

        if (isSplitScreen()) {
            // A missing map host counts as a map that is not ready.
            val mapReady = if (mapHost != null) mapHost!!.isMapReady() else false
            // The end margin is dropped only while the map item is selected. The FAB is hidden
            // only when the map is selected but not yet ready, and the start margin is dropped
            // once the map is ready.
            mapConfig.setMarginEnd(if (isMapSelected) 0 else mapConfig.marginEnd)
                .setFabVisible(!(isMapSelected && !mapReady))
                .setMarginStart(if (mapReady) 0 else mapConfig.marginStart)
        }

        // A marginEnd of -1 contributes nothing. For example, a marginEnd of 24 px with a
        // bottom-bar item gives 24 px plus 56 dp converted to pixels.
        var bottomMargin = if (mapConfig.marginEnd != -1) mapConfig.marginEnd else 0
        if (isBottomBarItem()) {
            bottomMargin += DisplayUtils.dpToPixelSize(requireContext(), 56f)
        }

        // A negative translation lifts the switch above the margin. The bottom padding keeps the
        // list and sub-module content from ending behind the same area.
        mapListSwitch?.animate()?.translationY(-bottomMargin.toFloat())?.start()
        listContainer?.setPaddingRelative(0, 0, 0, bottomMargin)
        subModuleContainer?.setPaddingRelative(0, 0, 0, bottomMargin)
        return mapConfig.build()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Finds the views, adds the list child fragment if needed, registers the filter back stack
        // listener and builds the timestamp tabs, in that order, because the tabs read the list's
        // data source.
        val holder = LayoutHolder.inflate(R.layout.fragment_map_list_module, inflater, container)

        appBarLayout = holder.findView(R.id.app_bar_start)
        bindToolbar(appBarLayout?.findViewById<Toolbar>(R.id.toolbar))

        mapListSwitch = holder.findView(R.id.map_list_switch)
        mapListSwitch?.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))

        listContainer = holder.findView(R.id.fragment_container_list)
        // Starts hidden; switchToList makes it visible, with an optional fade, once the selector
        // decides the list is shown.
        listContainer?.visibility = View.INVISIBLE

        subModuleContainer = holder.findView(R.id.fragment_container_sub_module_start)

        filterPanelContainer =
            holder.findView(R.id.fragment_container_app_bar_start_filter_panel)

        // Any selector change re-runs the layout update; the selected item itself is read again
        // inside updateContentLayout.
        setActiveItemListener { selectedItem, animate -> updateContentLayout(animate) }

        // Guards against stacking listeners when the view is recreated while the fragment instance
        // survives.
        filterStackListener?.let { childFragmentManager.removeOnBackStackChangedListener(it) }
        val stackListener: FragmentManager.OnBackStackChangedListener =
            FilterStackListener().watchTags(
                TAG_FRAGMENT_FILTER_MODULE
            )
        filterStackListener = stackListener
        childFragmentManager.addOnBackStackChangedListener(stackListener)

        // The list is created only when none is attached, for example after a restore that already
        // brought it back, and only when the arguments yield a data source. commitNow makes the
        // fragment findable by tag before setupTimestampTabs reads listDataSource below.
        if (!hasListFragment && isFragmentSafe(this)) {
            val builder = SnippetListFragment.newInstance(arguments)
            if (builder.dataSource != null) {
                childFragmentManager.beginTransaction()
                    .replace(
                        R.id.fragment_container_list,
                        builder.createFragment(),
                        TAG_FRAGMENT_OOI_LIST
                    )
                    .commitNow()
            }
        }

        // Must run after the list fragment exists, because the image-query check depends on
        // listDataSource.
        setupTimestampTabs(appBarLayout, savedInstanceState)

        // The call is made on the list container, the same view that getDefaultMapConfig pads.
        markInsetsApplied(holder.findView(R.id.fragment_container_list))
        return holder.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no menu, only the visible items of the two app bar toolbars count toward the
        // measured height.
        applyToolbarInsets(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both values are read back in setupTimestampTabs. Index 0 is stored when no tab layout
        // was built.
        outState.putBoolean(KEY_SHOW_TIMESTAMP_TAB_LAYOUT, showTimestampTabs)
        outState.putInt(
            KEY_TIMESTAMP_TAB_LAYOUT_SELECTED_INDEX,
            timestampTabLayout?.selectedTabPosition ?: 0
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * With at least two items, when the back button is offered and another item is selected, Back
     * returns to the first item with animation and is consumed. Otherwise the base class decides.
     */
    override fun onBackPressed(): Boolean {
        val navigationItems = navigationItems
        if (shouldShowBackButton() && navigationItems.size >= 2 && selector.selectedItemTag != navigationItems[0].getTag()) {
            selector.selectItem(navigationItems[0].getTag(), true)
            return true
        }

        return super.onBackPressed()
    }

    /**
     * While the filter module is attached, navigation controls are disabled and the covered views
     * are hidden from accessibility. Otherwise the base class hides the bar and those views become
     * accessible again.
     */
    override fun hideBottomBar() {
        if (childFragmentManager.findFragmentByTag(TAG_FRAGMENT_FILTER_MODULE) != null) {
            setNavigationControlsEnabled(false)
            updateViewsIfAttached(false)
        } else {
            super.hideBottomBar()
            updateViewsIfAttached(true)
        }
    }

    /**
     * NO_HIDE_DESCENDANTS removes the filter panel, the list and the switch, subtrees included,
     * from accessibility services. YES restores them.
     */
    protected open fun updateViewsIfAttached(isBottomBarVisible: Boolean) {
        val importantForAccessibility = if (isBottomBarVisible) {
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }

        val filterPanel = filterPanel
        val panelView = filterPanel?.view
        panelView?.importantForAccessibility = importantForAccessibility

        val listFragment =
            childFragmentManager.findFragmentByTag(TAG_FRAGMENT_OOI_LIST)
        val listView = listFragment?.view
        listView?.importantForAccessibility = importantForAccessibility

        mapListSwitch?.importantForAccessibility = importantForAccessibility
    }

    //endregion

    //region AppBarNavigationFragment implementation

    override fun createSelector(): AppBarNavigationFragment.NavigationSelector {
        // The selector always offers list then map in this order, whatever navigationItems
        // contains.
        val item1 = AppBarNavigationFragment.NavigationItem(R.string.list, R.drawable.ic_menu_list_white_24dp,
            NavigationItem.LIST.getTag())
        val item2 = AppBarNavigationFragment.NavigationItem(R.string.map, R.drawable.ic_map_white_24dp,
            NavigationItem.MAP.getTag())

        return this.CardTextNavigationSelector(mapListSwitch, item1, item2)
    }

    override fun getDefaultItemTag(): String {
        // navigationItems is never empty, so index 0 always exists.
        return navigationItems[0].getTag()
    }

    override fun isSplitScreen(): Boolean {
        // A single navigation item turns split screen off even where the base class would allow
        // it.
        return super.isSplitScreen() && navigationItems.size > 1
    }

    fun hasMap(): Boolean {
        return true
    }

    //endregion

    protected open fun shouldShowBackButton(): Boolean {
        // True only when a list is attached, the map is absent or not ready, the map item is not
        // selected and there is more than one navigation item.
        return (hasListFragment
                && (mapHost == null || !mapHost!!.isMapReady()) && !isMapSelected && navigationItems.size > 1)
    }

    //region App bar insets

    protected open fun applyToolbarInsets(optionsMenu: Menu?) {
        // In landscape without split screen, the panel's start edge clears the golden-width column
        // plus 16 dp and its end margin equals the measured toolbar height. Otherwise it only sits
        // below the action bar.
        if (!isSplitScreen() && LayoutBuilder.isLandscape(requireContext())) {
            val actionBarHeight = measureToolbarHeight(optionsMenu)
            setFilterPanelMargins(LayoutBuilder.getGoldenWidth(requireContext()) + DisplayUtils.dpToPixelSize(
                requireContext(), 16f), 0, actionBarHeight, 0)
        } else {
            setFilterPanelMargins(0, DisplayUtils.getActionBarHeight(requireContext()), 0, 0)
        }
    }

    /**
     * Estimates the space taken by the visible toolbar items of both app bars and the given menu,
     * 48dp per item and at least one item.
     *
     * @param optionsMenu An additional menu whose visible items are counted, may be null.
     *
     * @return The size in pixels.
     */
    protected fun measureToolbarHeight(optionsMenu: Menu?): Int {
        // appBarStart and appBarEnd come from the base class; either may be missing or hidden, and
        // then its menu is not counted.
        val toolbarStart = appBarStart?.findViewById<Toolbar>(R.id.toolbar)
        val toolbarEnd = appBarEnd?.findViewById<Toolbar>(R.id.toolbar)

        var menuStart: Menu? = null
        if (toolbarStart != null && toolbarStart.visibility == View.VISIBLE) {
            menuStart = toolbarStart.menu
        }

        var menuEnd: Menu? = null
        if (toolbarEnd != null && toolbarEnd.visibility == View.VISIBLE) {
            menuEnd = toolbarEnd.menu
        }

        var maxItems = 0
        if (menuStart != null) {
            maxItems += menuStart.countVisibleItems()
        }
        if (menuEnd != null) {
            maxItems += menuEnd.countVisibleItems()
        }
        if (optionsMenu != null) {
            maxItems += optionsMenu.countVisibleItems()
        }

        // For example, two visible items in the start toolbar, a hidden end toolbar and no menu
        // give 96 dp. Zero items still give 48 dp because of coerceAtLeast(1).
        return DisplayUtils.dpToPixelSize(requireContext(), (maxItems.coerceAtLeast(1) * 48).toFloat())
    }

    protected fun setFilterPanelMargins(start: Int, top: Int, end: Int, bottom: Int) {
        // Before onCreateView has bound the container this is a no-op.
        if (filterPanelContainer == null) {
            return
        }

        val marginLayoutParams =
            filterPanelContainer?.layoutParams as? ViewGroup.MarginLayoutParams
        marginLayoutParams?.setMargins(start, top, end, bottom)
        filterPanelContainer?.layoutParams = marginLayoutParams
    }

    //endregion

    //region Toggle display

    /**
     * Switches between list and map and adjusts the views accordingly.
     */
    protected open fun updateContentLayout(animated: Boolean) {
        // Without split screen the list and map take turns and list highlighting is off. In split
        // screen the list always stays visible and interactive, and the map shares the space.
        if (!isSplitScreen()) {
            setListInteractive(false)
            if (hasListFragment) {
                // Resets any scaling that the switch's ScaleBehavior applied before the switch is
                // shown or hidden again.
                updateFilterPanelBehavior()
                if (selector.isItemSelected(NavigationItem.LIST.getTag())) {
                    // List
                    switchToList(true, animated)
                    setNavigationControlsEnabled(false)
                    if (showTimestampTabs) {
                        timestampTabLayout?.visibility = View.VISIBLE
                    }
                    val listFragment = listFragment
                    // The toolbar scrolls away only when the list actually has data; an empty list
                    // keeps it pinned.
                    setToolbarScrollFlags(listFragment != null && listFragment.hasData())
                    // Passes 2 when animated and 0 otherwise. The switch is visible only while
                    // shouldShowBackButton holds.
                    mapListSwitch?.setVisibleAnimated(
                        if (animated) 2 else 0,
                        shouldShowBackButton()
                    )

                    // Reset map
                    if (isMapSelected) {
                        // Leaving the map clears any selected map item so that it does not remain
                        // highlighted behind the list.
                        resetMapSelection()
                    }
                } else {
                    // Map
                    switchToList(false, animated)
                    setNavigationControlsEnabled(true)
                    if (showTimestampTabs) {
                        timestampTabLayout?.visibility = View.GONE
                    }
                    setToolbarScrollFlags(false)
                    mapListSwitch?.setVisibleAnimated(
                        if (animated) 2 else 0,
                        shouldShowBackButton()
                    )
                }
            } else {
                // Without a list there is nothing to switch to, so the switch is hidden.
                mapListSwitch?.setVisibleAnimated(
                    if (animated) 2 else 0,
                    false
                )
            }

            // Undoes the split-screen offset when leaving split screen.
            listContainer?.let { contentView ->
                contentView.translationY = 0f
            }
        } else {
            // Always show the list
            setListInteractive(true)
            switchToList(true, animated)
            setToolbarScrollFlags(false)

            // Offset the content by the snippet peek height while the map isn't ready
            listContainer?.let { contentView ->
                val mapHidden = !(mapHost?.isMapReady() ?: false)
                // While the map is not ready and a list exists, the list is pushed down by the
                // snippet peek height; once the map is ready the offset returns to 0.
                contentView.translationY = if (mapHidden && hasListFragment) MapSnippetFragment.getPeekHeight(
                    context)
                    .toFloat() else 0f
            }
        }
    }

    /**
     * Highlighting is turned on only in split screen, where tapping an item shows it on the map
     * (see onSnippetAction).
     */
    private fun setListInteractive(interactive: Boolean) {
        listFragment?.setHighlightEnabled(interactive)
    }

    /**
     * Applied to every child of the app bar, including the timestamp tab layout added later. Flags
     * of 0 pin the children in place.
     */
    private fun setToolbarScrollFlags(showToolbar: Boolean) {
        val toolbarFlags = if (showToolbar)
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        else 0

        appBarLayout?.let {
            it.getChildViews().forEach { view ->
                LayoutBuilder.setScrollFlags(view, toolbarFlags)
            }
        }
    }

    /**
     * Only acts when the switch's CoordinatorLayout behavior is a ScaleBehavior; otherwise nothing
     * happens.
     */
    private fun updateFilterPanelBehavior() {
        val p = mapListSwitch?.layoutParams
        val scaleBehavior =
            ((p as? CoordinatorLayout.LayoutParams)?.behavior) as? ScaleBehavior
        mapListSwitch?.let {
            scaleBehavior?.resetScale(it)
        }
    }

    /**
     * Shows or hides the list child fragment and fades its container. Both this fragment and the
     * list fragment must pass isFragmentSafe, or nothing changes.
     */
    private fun switchToList(showList: Boolean, animated: Boolean) {
        if (!isFragmentSafe(this)) {
            return
        }

        val listFragment = listFragment ?: return
        if (!isFragmentSafe(listFragment)) {
            return
        }

        // Already shown
        if (showList && listFragment.isVisible && listContainer?.visibility == View.VISIBLE) {
            // Skips the transaction and the fade when the list is already on screen, so repeated
            // layout updates do not restart the animation.
            return
        }

        if (showList) {
            childFragmentManager.beginTransaction().show(listFragment).commit()
            listContainer?.visibility = View.VISIBLE
            if (animated) {
                // Cancels any running fade before starting from alpha 0, so rapid toggles always
                // end fully opaque.
                listContainer?.alpha = 0f
                listContainer?.animate()?.cancel()
                listContainer?.animate()?.alpha(1f)?.start()
            } else {
                listContainer?.alpha = 1f
            }
        } else {
            childFragmentManager.beginTransaction().hide(listFragment).commit()
            // INVISIBLE keeps the container's layout space. Alpha is reset so that a later
            // non-animated show starts opaque.
            listContainer?.visibility = View.INVISIBLE
            listContainer?.alpha = 1f
        }
    }

    //endregion

    //region SnippetListFragment.ItemsLoadedListener

    override fun onItemsLoaded(
        fragment: SnippetListFragment,
        pagerData: PagedResult<OoiSnippet>
    ) {
        // All loaded snippets and their bounds go to the map view model, so the map mirrors
        // whatever page state the list reached.
        mapViewModel.setSnippetListData(pagerData.allElements, computeBoundingBox(pagerData))

        // Read from the fragment that reported the items, not through the listFragment lookup.
        val dataSource = SnippetListFragment.newInstance(fragment.arguments).dataSource

        if (dataSource?.type == OoiDataSource.DataSourceType.FILTER) {
            // A filter source always shows the best-results subtitle. Other sources show
            // pager.totalCount, the server-side total rather than the number loaded so far, but
            // only when at least one item arrived; otherwise the subtitle is cleared.
            setSubtitle(getString(R.string.best_results))
        } else if (dataSource != null && pagerData.allElements.isNotEmpty()) {
            setSubtitle(PlaceholderBuilder.ofQuantity(requireContext(), R.plurals.results_quantity,
                pagerData.pager.totalCount).text)
        } else {
            setSubtitle("")
        }

        // Show filter panel only if enabled
        if (arguments?.getBoolean(ARGUMENT_ENABLE_FILTER_PANEL, false) == true) {
            // The panel is created once, on the first load that allows it; later loads only
            // refresh its data.
            var filterPanel = filterPanel
            if (filterPanel == null) {
                if (dataSource?.type == OoiDataSource.DataSourceType.FILTER) {
                    // Filter and repository-query sources both create the panel with false. Any
                    // other source gets true, but only when items were loaded, so an empty result
                    // of another source type creates no panel.
                    filterPanel = FilterPanelFragment.newInstance(false, "")
                } else if (dataSource?.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
                    filterPanel = FilterPanelFragment.newInstance(false, "")
                } else if (dataSource != null && pagerData.allElements.isNotEmpty()) {
                    filterPanel = FilterPanelFragment.newInstance(true, "")
                }

                if (filterPanel != null && isFragmentSafe(this)) {
                    // The transaction is committed asynchronously, so the local reference is used
                    // for setData below instead of the tag lookup.
                    filterPanel.enterTransition = Fade()
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container_app_bar_start_filter_panel,
                            filterPanel,
                            TAG_FRAGMENT_FILTER_PANEL)
                        .commit()
                }
            }

            // Runs on every load, so the panel always reflects the current source and page.
            filterPanel?.setData(SnippetListFragment.newInstance(fragment.arguments).dataSource,
                pagerData)
        }

        // Update delegate
        navigationHost?.invalidateNavigation()

        // The layout is updated first; hideBottomBar then re-applies accessibility according to
        // whether the filter module is attached.
        updateContentLayout(true)

        hideBottomBar()
    }

    /**
     * Returns null for an empty page; otherwise bounds covering every loaded snippet.
     */
    protected open fun computeBoundingBox(pagerData: PagedResult<OoiSnippet>): BoundingBox? {
        val snippets = pagerData.allElements
        return if (snippets.isEmpty()) null else BoundingBoxes.boundsOfSnippets(snippets)
    }

    /**
     * In split screen, the first tap on an item highlights it and shows its snippet on the map. A
     * tap on the already highlighted item, or any tap outside split screen, goes to the base
     * class.
     */
    override fun onSnippetAction(fragment: SnippetListFragment, item: OoiSnippet) {
        if (!(isSplitScreen() && !fragment.isHighlighted(item))) {
            super.onSnippetAction(fragment, item)
            return
        }

        fragment.highlightItem(item)

        showMapSnippet(item, true)
    }

    //endregion

    //region ActionModeCallback

    override fun onActionItemClicked(
        fragment: SnippetListFragment?,
        actionMode: ActionMode?,
        item: MenuItem?
    ): Boolean {
        // Returning false leaves every action item unhandled here.
        return false
    }

    override fun onActionModeCreated(actionMode: ActionMode?) {
        // The panel stays hidden for the lifetime of the action mode; INVISIBLE keeps its space so
        // the layout does not jump.
        filterPanelContainer?.visibility = View.INVISIBLE
    }

    override fun onActionModeDestroyed(actionMode: ActionMode?) {
        filterPanelContainer?.visibility = View.VISIBLE
    }

    //endregion

    //region Map interaction

    override fun onMapFullscreenChanged(
        fragment: MapFragment,
        action: MapFragment.FullscreenAction
    ) {
        // The layout is updated only for download show/hide and fullscreen on/off; other actions
        // are ignored.
        super.onMapFullscreenChanged(fragment, action)

        when (action) {
            MapFragment.FullscreenAction.DOWNLOAD_SHOW, MapFragment.FullscreenAction.FULLSCREEN_ENABLED, MapFragment.FullscreenAction.DOWNLOAD_HIDE, MapFragment.FullscreenAction.FULLSCREEN_DISABLED -> updateContentLayout(
                true)
            else -> {
            }
        }
    }

    //endregion

    //region Back stack

    inner class FilterStackListener : BackStackListener(this@MapListModuleFragment) {

        /**
         * Registered for the filter module tag only, so it runs when that module is pushed onto or
         * popped from the back stack.
         */
        override fun onTagBackStackChanged(
            tag: String?,
            listenerName: String?,
            currentEntryCount: Int,
            previousEntryCount: Int
        ) {
            // Runs first so that the list, switch and toolbar match the new back stack before the
            // cleanup below.
            updateContentLayout(true)

            // Update delegate
            navigationHost?.invalidateNavigation()

            // Remove the filter panel once the back stack is empty and no list is shown
            if (currentEntryCount == 0 && !hasListFragment) {
                // With no filter module left and no list, the map data, toolbar scrolling and
                // filter panel have nothing to refer to. The subtitle is cleared only when a panel
                // was actually removed.
                mapViewModel.clearSnippetData()
                setToolbarScrollFlags(false)
                val fragment = filterPanel
                if (fragment != null && isFragmentSafe(
                        this@MapListModuleFragment)
                ) {
                    fragment.exitTransition = Fade()
                    childFragmentManager.beginTransaction().remove(fragment).commit()
                    setSubtitle("")
                }
            }

            // Re-evaluates whether the filter module still covers the content, which restores
            // accessibility after a pop.
            hideBottomBar()
        }
    }

    //endregion
    override fun onFilterSelected(item: FilterItem) {
        // Applies a filter chip to the current data source. If the list, its arguments, the data
        // source or the item's result is missing, nothing happens.
        val snippetListFragment = listFragment ?: return
        val builder =
            snippetListFragment.arguments?.let { SnippetListFragment.newInstance(it) } ?: return

        val dataSource = builder.dataSource ?: return
        val newDataSource = item.applyTo(dataSource) ?: return
        if (newDataSource.type == OoiDataSource.DataSourceType.FILTER
            && newDataSource is FilterOoiDataSource
            && !item.isActive
            && item is FilterSuggestionItem) {
            // A suggestion is handled specially only when it is not yet active, holds an active
            // backend suggestion with exactly one parameter, and that parameter is the regions
            // parameter.
            val filterQuery = newDataSource.filterQuery

            val backendFilterSuggestion = item.getSuggestion()
            if (null != filterQuery && null != backendFilterSuggestion && backendFilterSuggestion.isActive && backendFilterSuggestion.getParameters().size == 1) {
                // In that case a new query is started inside the map's visible bounds instead of
                // applying the source returned by applyTo.
                if (backendFilterSuggestion.getParameters().first()
                        .getName() == FilterQuery.ParameterName.REGIONS.mRawValue
                ) {
                    // If the query contains regions, it's another search query
                    resetMapSelection()

                    // Add visible bounds as bbox to create a new query
                    runOnMap { mapInteraction ->
                        snippetListFragment.arguments?.putAll(builder.setFilterQuery(
                            filterQuery.newBuilder()
                                .boundingBox(mapInteraction.visibleBoundingBox)
                                .build())
                            .build())

                        // This path runs later, inside runOnMap, and returns before the generic
                        // path, so it does not call updateEmptyView.
                        snippetListFragment.reload()
                        updateContentLayout(true)

                        // Update delegate
                        navigationHost?.invalidateNavigation()
                    }

                    return
                }
            }
        }

        // putAll merges into the existing bundle: keys written by the builder are replaced and all
        // other argument keys stay.
        snippetListFragment.arguments?.putAll(builder.setDataSource(newDataSource).build())

        // Must happen before reload so the reloaded list already uses the no-results view.
        updateEmptyView(snippetListFragment)

        snippetListFragment.reload()
        updateContentLayout(true)

        // Update delegate
        navigationHost?.invalidateNavigation()
    }

    /**
     * Sets the no-results empty view when the current source carries filter parameters. A source
     * without parameters keeps whatever empty view its arguments already had.
     */
    protected fun updateEmptyView(snippetsFragment: SnippetListFragment) {
        val builder = SnippetListFragment.newInstance(snippetsFragment.arguments ?: return)
        val dataSource = builder.dataSource ?: return

        // Repository queries keep their filter inside mFilterQuery; filter sources expose it
        // directly; other sources have none.
        val filterQuery: FilterQueryX? = when (dataSource) {
            is RepositoryQueryOoiDataSource -> dataSource.query?.mFilterQuery
            is FilterOoiDataSource -> dataSource.filterQuery
            else -> null
        }

        // Set no-results view
        val parameters = filterQuery?.parameters
        if (parameters == null || parameters.isEmpty()) {
            return
        }

        builder.setEmptyView(EmptyViewConfiguration.builder()
            .setTitle(getString(R.string.filter_noResults))
            .setHint(getString(R.string.filter_noResults_adaptSearchWorld))
            .setImageResId(R.drawable.search_empty)
            .build())

        // Writes the configuration back into the same arguments bundle that reload reads.
        snippetsFragment.arguments?.putAll(builder.build())
    }

    /**
     * Builds a tab layout in code with month, day and all tabs and appends it to the given app
     * bar. Its listener feeds section headers to the list; a null app bar leaves no tab layout and
     * no headers.
     */
    private fun setupTimestampTabs(
        appBarLayout: AppBarLayout?,
        savedInstanceState: Bundle?
    ) {
        appBarLayout ?: return

        // Index 0 selects the month tab when there is no saved state.
        val lastSelectedIndex = savedInstanceState?.getInt(KEY_TIMESTAMP_TAB_LAYOUT_SELECTED_INDEX,
            0) ?: 0
        val dataSource = listDataSource

        // Only repository queries of the image type count as image queries. This controls the
        // default visibility and the text of the all tab.
        val imageQuery
                = (dataSource?.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY
                && (dataSource as? RepositoryQueryOoiDataSource)?.query?.type == Repository.Type.IMAGES)

        // After recreation the saved visibility is used; otherwise tabs are shown for image
        // repository queries.
        showTimestampTabs =
            savedInstanceState?.getBoolean(KEY_SHOW_TIMESTAMP_TAB_LAYOUT, imageQuery) ?: imageQuery

        val tabLayout = TabLayout(requireContext())
        tabLayout.visibility = if (showTimestampTabs) View.VISIBLE else View.GONE

        // Tab tags are DateUtils format flags for the section headers
        val monthTab = tabLayout.newTab().apply {
            text = requireContext().getString(R.string.myImages_months)
            tag = DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NO_MONTH_DAY
        }
        tabLayout.addTab(monthTab)


        val dayTab = tabLayout.newTab().apply {
            text = requireContext().getString(R.string.myImages_days)
            tag = DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE
        }
        tabLayout.addTab(dayTab)

        // The all tab has a null tag, which onTabSelected turns into submitItems(null), so no
        // headers are shown.
        val allTabText = if (imageQuery) R.string.myImages_all else R.string.all
        val allTab = tabLayout.newTab().apply {
            text = requireContext().getString(allTabText)
            tag = null // All
        }
        tabLayout.addTab(allTab)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {

                val fragment = listFragment ?: return

                // Deferred until the list fragment is started, so a selection made during
                // onCreateView applies once the list can take the items.
                fragment.lifecycleScope.launchWhenStarted {
                    val dimension = tab.tag as? Int

                    // Hidden tabs or the all tab remove headers; otherwise headers are grouped by
                    // the tab's format flags.
                    if (dimension != null && showTimestampTabs) {
                        fragment.submitItems(createSectionDataSource(dimension))
                    } else {
                        fragment.submitItems(null)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting re-applies headers. handleMenuItem relies on this to refresh headers
                // after changing showTimestampTabs.
                onTabSelected(tab)
            }
        })

        // Adding the tabs to the app bar also makes them subject to setToolbarScrollFlags.
        appBarLayout.addView(tabLayout)

        // An index with no tab returns null and selects nothing. Because the listener is already
        // attached, a valid index runs onTabSelected, directly or through onTabReselected.
        tabLayout.getTabAt(lastSelectedIndex)?.select()

        timestampTabLayout = tabLayout
    }

    /**
     * Wraps the format flags in a provider that the list calls with its current items.
     */
    private fun createSectionDataSource(dimension: Int): PagingAdapter.HeaderProvider<OoiSnippet> {
        return PagingAdapter.HeaderProvider { data ->
            buildTimestampHeaders(dimension, data)
        }
    }

    /**
     * Puts a header at every index where the formatted timestamp differs from the previous header.
     * For example, texts A, A, B, B, A give headers at indices 0, 2 and 4. Snippets without a
     * matching timestamp get no header and do not reset the comparison.
     */
    private fun buildTimestampHeaders(dimension: Int, data: List<OoiSnippet>?): Map<Int, String>? {
        data ?: return null

        val dataSource = listDataSource
        // The filter query decides which timestamp of a snippet matches the active sort.
        val filterQuery: FilterQueryX? = when (dataSource?.type) {
            OoiDataSource.DataSourceType.FILTER -> (dataSource as FilterOoiDataSource).filterQuery
            OoiDataSource.DataSourceType.REPOSITORY_QUERY -> (dataSource as RepositoryQueryOoiDataSource).query?.mFilterQuery
            else -> null
        }

        // LinkedHashMap keeps the headers in ascending index order, the order in which they are
        // inserted.
        val headers = LinkedHashMap<Int, String>()
        var lastText: String? = null

        data.indices.forEach { i ->
            val snippet = data[i]
            val timestampString =
                FilterSettingGenerator.extractTimestampMatchingSortedByValue(snippet, filterQuery)

            if (timestampString != null) {
                val millis = TimestampUtils.millisFromIso8601Timestamp(timestampString)
                // The tab tag is passed as DateUtils flags, so the same millis give a coarser or
                // finer header depending on the tab.
                val text = DateUtils.formatDateTime(requireContext(), millis, dimension)
                if (lastText == null || lastText != text) {
                    headers[i] = text
                    lastText = text
                }
            }
        }

        // An empty page yields an empty map rather than null; null is returned only for null data.
        return headers
    }

    /**
     * After a map snippet appears, the layout is refreshed and, in split screen, the list
     * highlights the same snippet so both views agree.
     */
    override fun onSnippetShown(fragment: MapSnippetFragment?, snippet: OoiSnippet?) {
        super.onSnippetShown(fragment, snippet)
        updateContentLayout(true)

        if (!isSplitScreen()) {
            return
        }

        // Update list selection
        listFragment?.highlightItem(snippet)
    }

    /**
     * Same handling as onSnippetShown for the animated variant.
     */
    override fun onSnippetShownAnimated(
        fragment: MapSnippetFragment?,
        snippet: OoiSnippet?,
        animated: Boolean
    ) {
        super.onSnippetShownAnimated(fragment, snippet, animated)
        updateContentLayout(true)

        if (!isSplitScreen()) {
            return
        }

        // Update list selection
        listFragment?.highlightItem(snippet)
    }

    /**
     * Opens the filter module over the list for filter and repository-query sources; other source
     * types do nothing. The map selection is reset first even when no module opens.
     */
    override fun onFilterButtonClicked() {
        if (!isFragmentSafe(this)) {
            return
        }

        resetMapSelection()

        val dataSource = listFragment?.let {
            SnippetListFragment.newInstance(it.arguments).dataSource
        } ?: return

        val fragment = if (dataSource.type == OoiDataSource.DataSourceType.FILTER) {
            FilterModuleFragment.newInstance(dataSource)
        } else if (dataSource.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            FilterModuleFragment.newInstance(dataSource)
        } else {
            return
        }

        // Uses the same tag as back stack name, so FilterStackListener sees the entry and Back
        // pops the module.
        childFragmentManager.beginTransaction()
            .add(R.id.fragment_container_sub_module_start, fragment,
                TAG_FRAGMENT_FILTER_MODULE)
            .addToBackStack(TAG_FRAGMENT_FILTER_MODULE)
            .commit()
    }

    /**
     * Takes the data source chosen in the filter module. Outside split screen the module is hidden
     * and the covered views and navigation controls are restored before the list reloads.
     */
    override fun onFilterSelected(
        fragment: FilterModuleFragment,
        updatedDataSource: OoiDataSource
    ) {
        if (!isSplitScreen()) {
            hideFragment(fragment, TAG_FRAGMENT_FILTER_MODULE)
            updateViewsIfAttached(true)
            setNavigationControlsEnabled(true)
        }

        val listFragment = listFragment ?: return
        val builder =
            listFragment.arguments?.let { SnippetListFragment.newInstance(it) } ?: return

        // Called before the new source is written and the list reloads.
        filterPanel?.adapter?.keepInactiveOnly()

        // Same merge-and-reload sequence as the chip path in the other onFilterSelected overload.
        listFragment.arguments?.putAll(builder.setDataSource(updatedDataSource).build())

        updateEmptyView(listFragment)

        listFragment.reload()
        updateContentLayout(true)

        navigationHost?.invalidateNavigation()
    }

    override fun handleMenuItem(menuItem: MenuItem): Boolean {
        // Toggles the date tabs. Either branch reselects the current tab, which runs
        // onTabSelected, so headers appear or disappear with the tabs.
        if (menuItem.itemId == R.id.item_toggle_date_headers) {
            val tabLayout = timestampTabLayout
            if (tabLayout != null && tabLayout.visibility == View.GONE) {
                showTimestampTabs = true
                tabLayout.visibility = View.VISIBLE

                val tab = tabLayout.getTabAt(tabLayout.selectedTabPosition)
                tab?.select()
            } else {
                // When there is no tab layout the flag is still cleared and nothing else happens.
                showTimestampTabs = false
                tabLayout?.visibility = View.GONE

                val tab = tabLayout?.getTabAt(tabLayout.selectedTabPosition)
                tab?.select()
            }

            return true
        }

        return super.handleMenuItem(menuItem)

    }

    companion object {
        // Arguments
        private const val NAVIGATION_VIEW_ITEMS = "navigation_view_items"
        /**
         * Read in onItemsLoaded; the panel is created only when this is true.
         */
        private const val ARGUMENT_ENABLE_FILTER_PANEL = "argument_enable_filter_panel"

        // Fragments
        private const val TAG_FRAGMENT_OOI_LIST = "ooi_list_fragment"
        /**
         * Used both as the fragment tag and as the back stack entry name watched by
         * FilterStackListener.
         */
        private const val TAG_FRAGMENT_FILTER_MODULE = "filter_module_fragment"
        private const val TAG_FRAGMENT_FILTER_PANEL = "filter_panel_fragment"

        // Keys
        private const val KEY_SHOW_TIMESTAMP_TAB_LAYOUT = "show_timestamp_tab_layout"
        /**
         * The selected tab index is saved under this key and restored in setupTimestampTabs.
         */
        private const val KEY_TIMESTAMP_TAB_LAYOUT_SELECTED_INDEX =
            "timestamp_tab_layout_selected_index"

        /**
         * All overloads end in the five-argument form. Omitted values default to no filter panel,
         * menu id 0 and no navigation items, which gives the LIST, MAP fallback.
         */
        fun newInstance(
            title: String?,
            navigationBuilder: SnippetListBuilder?
        ): MapListModuleFragment {
            return newInstance(title, false, navigationBuilder)
        }

        fun newInstance(
            title: String?,
            filterPanelEnabled: Boolean,
            navigationBuilder: SnippetListBuilder?
        ): MapListModuleFragment {
            return newInstance(title, filterPanelEnabled, null as Array<NavigationItem>?, navigationBuilder)
        }

        fun newInstance(
            title: String?,
            filterPanelEnabled: Boolean,
            menuId: Int,
            navigationBuilder: SnippetListBuilder?
        ): MapListModuleFragment {
            return newInstance(title, filterPanelEnabled, menuId, null, navigationBuilder)
        }

        fun newInstance(
            title: String?,
            filterPanelEnabled: Boolean,
            navigationItems: Array<NavigationItem>?,
            navigationBuilder: SnippetListBuilder?
        ): MapListModuleFragment {
            return newInstance(title, filterPanelEnabled, 0, navigationItems, navigationBuilder)
        }

        fun newInstance(
            title: String?,
            filterPanelEnabled: Boolean,
            menuId: Int,
            navigationItems: Array<NavigationItem>?,
            navigationBuilder: SnippetListBuilder?
        ): MapListModuleFragment {
            // Arguments are set right after construction, so navigationItems and the list fragment
            // can read them from onCreateView on.
            val fragment = MapListModuleFragment()
            fragment.arguments = buildArguments(title, filterPanelEnabled, menuId, navigationItems,
                navigationBuilder)
            return fragment
        }

        @JvmStatic
        protected fun buildArguments(
            title: String?,
            filterPanelEnabled: Boolean,
            menuId: Int,
            navigationItems: Array<NavigationItem>?,
            navigationBuilder: SnippetListBuilder?
        ): Bundle {
            // Starting from the list builder's bundle makes the module arguments and the list
            // arguments one bundle, which onCreateView passes to SnippetListFragment.newInstance.
            val args = navigationBuilder?.build() ?: Bundle()
            args.putString("module_title", title)
            args.putBoolean(ARGUMENT_ENABLE_FILTER_PANEL, filterPanelEnabled)
            args.putInt("module_toolbar_menu_id", menuId)
            // Stores items by ordinal. A null or empty array writes nothing, so navigationItems
            // falls back to its default.
            putNavigationItemsArray(args, NAVIGATION_VIEW_ITEMS, navigationItems)
            return args
        }

        @JvmStatic
        fun putNavigationItems(
            args: Bundle,
            key: String?,
            navigationItems: Collection<NavigationItem>?
        ): Bundle {
            return putNavigationItemsArray(args, key, navigationItems?.toTypedArray())
        }

        @JvmStatic
        fun putNavigationItemsArray(
            args: Bundle, key: String?,
            navigationItems: Array<NavigationItem>?
        ): Bundle {
            if (!navigationItems.isNullOrEmpty()) {
                // For example, MAP then LIST is stored as the array 0, 1.
                args.putIntArray(key, IntArray(navigationItems.size) { navigationItems[it].ordinal })
            }
            return args
        }

        @JvmStatic
        fun getNavigationItems(args: Bundle?, key: String?): List<NavigationItem>? {
            val ints =  args?.getIntArray(key)
            return if (ints != null && ints.isNotEmpty()) {
                val values = NavigationItem.values()
                // Ordinals map back to constants in stored order; for example, 1, 0 becomes LIST,
                // MAP. A missing or empty array returns null.
                ints.map { values[it] }
            } else null
        }
    }

}
