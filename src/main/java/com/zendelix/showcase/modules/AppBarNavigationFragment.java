/*
 * An abstract map screen that switches between navigation items, the map and other content,
 * through a selector supplied by the subclass, and places one of two app bars depending on
 * split-screen mode. onViewCreated restores the selected tag and the app bar collapse offsets,
 * finds the app bars and split-screen panes, builds the selector, then calls
 * updateViewsIfAttached. That call selects the stored item and sets up the start app bar (single
 * pane) or the end app bar (split screen). Offset listeners record how far each bar is collapsed.
 * getDefaultMapConfig turns those offsets, the feature status banner and the elevation profile
 * into map margins. Every selector writes the chosen tag back into the fragment, then notifies the
 * navigation host and an optional listener.
 */
package com.zendelix.showcase.modules;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.OnLayoutChangeAction;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.FeatureStatusBannerView;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.SpeedDialOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AppBarNavigationFragment extends MapModuleFragment {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM_TAG = "state_selected_navigation_item_tag";
    private static final String STATE_APP_BAR_START_OFFSET = "state_app_bar_start_offset";
    private static final String STATE_APP_BAR_END_OFFSET = "state_app_bar_end_offset";
    /**
     * Tag of the map item; hideBottomBar, onViewCreated and isMapSelected compare against it.
     */
    public static final String NAVIGATION_ITEM_MAP_TAG = "navigation_item_map";

    @Nullable
    private View navigationContainer;

    /**
     * NavigationItem does not override equals, so the selectors' equals checks compare identity.
     * They still match because the selector's list holds the same instances that were passed in,
     * and selectedItem always comes from that list.
     */
    public static class NavigationItem {
        private final int titleResId;
        private final int iconResId;
        private final String tag;

        public NavigationItem(@StringRes int titleResId, @DrawableRes int iconResId, String tag) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.tag = tag;
        }
    }

    /**
     * The tag that outlives view recreation: set by selectItem, saved to the bundle, and reused by
     * onViewCreated when the fragment instance survives.
     */
    private String selectedItemTag;
    /**
     * Absolute collapse offsets in pixels, where 0 means fully expanded; they restore the expanded
     * state and are subtracted from the map's top margin.
     */
    private int appBarStartOffset;
    private int appBarEndOffset;

    private AppBarLayout appBarStart;
    private AppBarLayout appBarEnd;

    /**
     * Kept as fields so that remove-then-add in the setup methods targets the same instance and a
     * bar never gets the listener twice.
     */
    private final AppBarLayout.OnOffsetChangedListener startOffsetListener = this::onStartAppBarOffsetChanged;
    private final AppBarLayout.OnOffsetChangedListener endOffsetListener = this::onEndAppBarOffsetChanged;
    /**
     * Recreated on every setup call; the previous instance is removed first so that only one
     * layout listener per bar stays attached.
     */
    private OnLayoutChangeAction startLayoutListener;
    private OnLayoutChangeAction endLayoutListener;

    private View splitScreenStartLayout;
    private View splitScreenEndLayout;

    private NavigationSelector selector;
    private OnActiveItemChangedListener activeItemListener;

    protected AppBarLayout getAppBarStart() {
        return appBarStart;
    }

    protected AppBarLayout getAppBarEnd() {
        return appBarEnd;
    }

    @Override
    public void hideBottomBar() {
        if (!isSplitScreen() && getSelector() != null && !getSelector().isItemSelected(NAVIGATION_ITEM_MAP_TAG)) {
            // Outside split-screen mode the bottom sheet is hidden unless the map item is selected
            if (getMapHost() != null) {
                getMapHost().setBottomBarVisible(false);
            }
        }
        else {
            // Split screen, no selector yet, or map selected: the superclass decides.
            super.hideBottomBar();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Offsets are restored before setup, because setupStartAppBar and setupEndAppBar use them
        // to decide whether to expand.
        if (savedInstanceState != null) {
            appBarStartOffset = savedInstanceState.getInt(STATE_APP_BAR_START_OFFSET, 0);
            appBarEndOffset = savedInstanceState.getInt(STATE_APP_BAR_END_OFFSET, 0);
        }
        // A tag still held by this instance wins over the bundle; the subclass default is used
        // only when neither supplies one.
        if (selectedItemTag == null) {
            if (savedInstanceState != null) {
                selectedItemTag = savedInstanceState.getString(STATE_SELECTED_NAVIGATION_ITEM_TAG, getDefaultItemTag());
            }
            else {
                selectedItemTag = getDefaultItemTag();
            }
        }
        // Force the map selection while the map is ready
        if (getMapHost().isMapReady() && !NAVIGATION_ITEM_MAP_TAG.equals(selectedItemTag)) {
            selectedItemTag = NAVIGATION_ITEM_MAP_TAG;
        }

        appBarStart = view.findViewById(R.id.app_bar_start);
        appBarEnd = view.findViewById(R.id.app_bar_end);

        LayoutBuilder.setForceDarkAllowed(appBarStart);
        LayoutBuilder.setForceDarkAllowed(appBarEnd);

        splitScreenStartLayout = view.findViewById(R.id.split_screen_layout_start);
        splitScreenEndLayout = view.findViewById(R.id.split_screen_layout_end);

        // Called only after the views are looked up, so the subclass can find its own controls; a
        // new selector replaces the old one on each view creation.
        selector = createSelector();

        // Passing false means the first selection does not call the navigation host;
        // refreshNavigation passes true.
        updateViewsIfAttached(false);
    }

    /**
     * Does nothing until createSelector has run; forceRefresh ends up as the informNavHost flag of
     * selectItem.
     */
    private void updateViewsIfAttached(boolean forceRefresh) {
        if (selector != null) {
            // Refresh the selected item
            selector.selectItem(selectedItemTag, false, true, forceRefresh);
            selector.setControlsEnabled(true);

            // In split screen the selector's view is hidden and the end bar is used; otherwise the
            // start bar is used and hideBottomBar applies the map-selection rule.
            if (isSplitScreen()) {
                selector.collapse();
                setupEndAppBar();
            }
            else {
                setupStartAppBar();
                hideBottomBar();
            }
        }
    }

    protected void refreshNavigation() {
        updateViewsIfAttached(true);
    }

    /**
     * Hides the end bar, re-expands the start bar without animation only when its stored offset is
     * 0, and re-registers both listeners.
     */
    protected void setupStartAppBar() {
        if (appBarEnd != null) {
            appBarEnd.setVisibility(View.GONE);
        }

        if (appBarStart != null) {
            appBarStart.setExpanded(appBarStartOffset == 0, false);
            appBarStart.removeOnOffsetChangedListener(startOffsetListener);
            appBarStart.addOnOffsetChangedListener(startOffsetListener);

            if (startLayoutListener != null) {
                appBarStart.removeOnLayoutChangeListener(startLayoutListener);
            }
            startLayoutListener = new OnLayoutChangeAction() {
                @Override
                public void onLayoutChanged() {
                    ModuleFragment.MapHost mapHost = getMapHost();
                    ModuleFragment.NavigationHost navigationHost = getNavigationHost();

                    // Once the map is ready, each layout pass moves the bar up by its full height,
                    // above the screen; otherwise it calls the host's getNavigationConfig, whose
                    // result is discarded here.
                    if (mapHost != null && mapHost.isMapReady()) {
                        appBarStart.setTranslationY(-appBarStart.getHeight());
                    }
                    else if (navigationHost != null) {
                        navigationHost.getNavigationConfig();
                    }
                }
            };
            appBarStart.addOnLayoutChangeListener(startLayoutListener);
        }

        // Single-pane layout: the start pane is moved back to its place and both panes are given
        // match-parent width.
        if (splitScreenStartLayout != null && splitScreenEndLayout != null) {
            splitScreenStartLayout.setTranslationX(0);
            LayoutBuilder.setMatchParentWidth(splitScreenStartLayout, 1);
            LayoutBuilder.setMatchParentWidth(splitScreenEndLayout, 1);
        }
    }

    /**
     * AppBarLayout reports 0 when expanded and negative values while collapsing, so the absolute
     * value is stored.
     */
    private void onStartAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (appBarStartOffset == Math.abs(verticalOffset)) {
            // Call getNavigationConfig() only on changes
            return;
        }
        appBarStartOffset = Math.abs(verticalOffset);

        ModuleFragment.NavigationHost navigationHost = getNavigationHost();
        // The host is called only when the bar reaches full collapse. Example: with a scroll range
        // of 168, offsets of -100 and then -168 trigger one call, at 168. Expanding back to 0 just
        // updates the stored offset.
        if (navigationHost != null && appBarStartOffset == appBarStart.getTotalScrollRange()) {
            navigationHost.getNavigationConfig();
        }
    }

    /**
     * Split-screen counterpart of setupStartAppBar: the end bar becomes visible and gets the same
     * expand, offset and layout handling.
     */
    protected void setupEndAppBar() {
        if (appBarEnd != null) {
            appBarEnd.setVisibility(View.VISIBLE);
            appBarEnd.setExpanded(appBarEndOffset == 0, false);
            appBarEnd.removeOnOffsetChangedListener(endOffsetListener);
            appBarEnd.addOnOffsetChangedListener(endOffsetListener);

            if (endLayoutListener != null) {
                appBarEnd.removeOnLayoutChangeListener(endLayoutListener);
            }
            endLayoutListener = new OnLayoutChangeAction() {
                @Override
                public void onLayoutChanged() {
                    ModuleFragment.MapHost mapHost = getMapHost();
                    ModuleFragment.NavigationHost navigationHost = getNavigationHost();

                    if (mapHost != null && mapHost.isMapReady()) {
                        appBarEnd.setTranslationY(-appBarEnd.getHeight());
                    }
                    else if (navigationHost != null) {
                        navigationHost.getNavigationConfig();
                    }
                }
            };
            appBarEnd.addOnLayoutChangeListener(endLayoutListener);
        }

        if (splitScreenStartLayout != null && splitScreenEndLayout != null) {
            // The start pane takes the golden width at the start side. With the map ready, the end
            // pane fills the parent and the start pane slides left by that width out of view.
            // Otherwise the end pane takes the remaining width beside it.
            LayoutBuilder.setGoldenWidth(splitScreenStartLayout, Gravity.START);
            if (getMapHost().isMapReady()) {
                LayoutBuilder.setMatchParentWidth(splitScreenEndLayout, 1);
                splitScreenStartLayout.setTranslationX(-LayoutBuilder.getGoldenWidth(requireContext()));
            }
            else {
                LayoutBuilder.setRemainderWidth(splitScreenEndLayout, Gravity.END);
                splitScreenStartLayout.setTranslationX(0);
            }

            // The default getSnippetContainer returns null, so this runs only for subclasses that
            // override it.
            View snippetContainer = getSnippetContainer();
            if (snippetContainer != null) {
                LayoutBuilder.setGoldenWidth(snippetContainer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    private void onEndAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (appBarEndOffset == Math.abs(verticalOffset)) {
            // Call getNavigationConfig() only on changes
            return;
        }
        appBarEndOffset = Math.abs(verticalOffset);

        ModuleFragment.NavigationHost navigationHost = getNavigationHost();
        if (navigationHost != null && appBarEndOffset == appBarEnd.getTotalScrollRange()) {
            navigationHost.getNavigationConfig();
        }
    }

    /**
     * Returns true if we're in a split-screen mode.
     *
     * @see LayoutBuilder#isLandscapeWithPadding
     */
    public boolean isSplitScreen() {
        FragmentActivity activity = getActivity();
        return activity != null && LayoutBuilder.isLandscapeWithPadding(activity);
    }

    /**
     * Subclasses that override this must call super, since it adds margins for the app bars,
     * banner and elevation profile onto the superclass config.
     */
    @CallSuper
    @Override
    public SpeedDialOptions getDefaultMapConfig() {
        final SpeedDialOptions.Builder mapBuilder = super.getDefaultMapConfig().newBuilder();

        Context context = getContext();
        final ModuleFragment.MapHost mapHost = getMapHost();
        // Without a context or map host, the superclass config is returned unchanged.
        if (context == null || mapHost == null) {
            return mapBuilder.build();
        }

        boolean isSplitScreen = isSplitScreen();

        // In split-screen mode the map starts after the start panel unless the map is ready
        mapBuilder.setMarginStart(isSplitScreen && !mapHost.isMapReady() ? LayoutBuilder.getGoldenWidth(context) : 0);

        OoiElevationProfileView elevationProfileView = getElevationProfileView();
        // The elevation profile gets horizontal padding when the map is ready or in single-pane
        // mode.
        LayoutBuilder.setHorizontalPadding(getActivity(), elevationProfileView, mapHost.isMapReady() || !isSplitScreen());

        // Top margin = measured bar height − collapse offset + current top offset; for example, a
        // 200 px bar collapsed by 80 with offset top 24 gives 144.
        if (isSplitScreen() && appBarEnd != null) {
            // A bar with no scroll range cannot collapse, so any stored offset is ignored for it.
            int normalizedEndOffset = appBarEnd.getTotalScrollRange() > 0 ? appBarEndOffset : 0;
            mapBuilder.setMarginTop(appBarEnd.getMeasuredHeight() - normalizedEndOffset + mapBuilder.getOffsetTop());

        }
        else if (appBarStart != null) {
            int normalizedStartOffset = appBarStart.getTotalScrollRange() > 0 ? appBarStartOffset : 0;
            mapBuilder.setMarginTop(appBarStart.getMeasuredHeight() - normalizedStartOffset + mapBuilder.getOffsetTop());
        }

        int navigationHeight = 0;
        FeatureStatusBannerView featureStatusBanner = getFeatureStatusBanner();
        if (featureStatusBanner != null && featureStatusBanner.getVisibility() == View.VISIBLE) {
            featureStatusBanner.animate().cancel();
            // The banner slides to 0 when the map is ready, or below the top inset otherwise; its
            // height is then added to both the top margin and the top offset.
            featureStatusBanner.animate()
                    .translationY(getMapHost().isMapReady() ? 0 : mapBuilder.getTopInset(getActivity()))
                    .start();

            navigationHeight += featureStatusBanner.getMeasuredHeight();

            mapBuilder.setMarginTop(mapBuilder.getMarginTop() + navigationHeight);
            mapBuilder.setOffsetTop(mapBuilder.getOffsetTop() + navigationHeight);
        }

        if (elevationProfileView != null && elevationProfileView.getVisibility() == View.VISIBLE) {
            elevationProfileView.animate().cancel();
            // The profile is placed below the banner, plus the top inset while the map is not
            // ready.
            elevationProfileView.animate()
                    .translationY(!getMapHost().isMapReady() ? mapBuilder.getTopInset(getActivity()) + navigationHeight : navigationHeight)
                    .start();

            // navigationHeight is reassigned, not added to, because the banner's height was
            // already applied. Example: top margin 144, banner 40, closed profile header 60 gives
            // 244.
            navigationHeight = elevationProfileView.isDrawerOpen()
                    ? (elevationProfileView.getDrawerHeight() +
                    elevationProfileView.getHandlerHeight() +
                    elevationProfileView.getPagerHeight())
                    : elevationProfileView.getHeaderHeight();

            mapBuilder.setMarginTop(mapBuilder.getMarginTop() + navigationHeight);
            mapBuilder.setOffsetTop(mapBuilder.getOffsetTop() + navigationHeight);
        }

        // The floating action button is hidden whenever the elevation profile is visible, whatever
        // the superclass chose.
        boolean showFab = mapBuilder.isFabVisible() && !isElevationProfileShown();
        mapBuilder.setFabVisible(showFab);

        return mapBuilder.build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tag and both offsets are written before super, and onViewCreated reads them back.
        outState.putString(STATE_SELECTED_NAVIGATION_ITEM_TAG, selectedItemTag);

        outState.putInt(STATE_APP_BAR_START_OFFSET, appBarStartOffset);
        outState.putInt(STATE_APP_BAR_END_OFFSET, appBarEndOffset);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMapFullscreenChanged(MapFragment fragment, MapFragment.FullscreenAction fullscreenAction) {
        super.onMapFullscreenChanged(fragment, fullscreenAction);

        // Fullscreen or download-show slides the panels away: in split screen the start pane moves
        // left by its width and the end bar moves up; otherwise the start bar moves up. The hide
        // actions reverse this, and any other action leaves the layout alone.
        switch (fullscreenAction) {
            case FULLSCREEN_ENABLED:
            case DOWNLOAD_SHOW:
                if (isSplitScreen()) {
                    splitScreenStartLayout.animate().translationX(-splitScreenStartLayout.getMeasuredWidth()).start();
                    appBarEnd.animate().translationY(-appBarEnd.getHeight()).start();
                    LayoutBuilder.setMatchParentWidth(splitScreenEndLayout, 1);
                }
                else {
                    appBarStart.animate().translationY(-appBarStart.getHeight()).start();
                }
                break;

            case FULLSCREEN_DISABLED:
            case DOWNLOAD_HIDE:
                if (isSplitScreen()) {
                    splitScreenStartLayout.animate().translationX(0).start();
                    appBarEnd.animate().translationY(0).start();
                    LayoutBuilder.setRemainderWidth(splitScreenEndLayout, Gravity.END);
                }
                else {
                    appBarStart.animate().translationY(0).start();
                }
                break;
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setActiveItemListener(OnActiveItemChangedListener listener) {
        this.activeItemListener = listener;
    }

    /**
     * See {@link OnActiveItemChangedListener}
     *
     * @return the navigation item selector
     */
    public NavigationSelector getSelector() {
        return selector;
    }

    /** The selector, under the name the search list calls it by. */
    public NavigationSelector getNavigationView() {
        return selector;
    }

    /**
     * @return whether the map is the selected navigation item
     */
    public boolean isMapSelected() {
        // False until the selector exists.
        return selector != null && selector.isItemSelected(NAVIGATION_ITEM_MAP_TAG);
    }

    /**
     * @return whether the list, not the map, is the selected navigation item
     */
    public boolean isListVisible() {
        // Also true when a selector exists but nothing has been selected yet.
        return selector != null && !isMapSelected();
    }

    /**
     * @return whether the screen's own content covers the map
     */
    public boolean isMapCovered() {
        return isListVisible();
    }

    /**
     * @return whether the activity draws behind a translucent navigation bar
     */
    public boolean hasTransparentNavigationBar() {
        // Tests the translucent-navigation flag bit of the window attributes; false when the
        // fragment is detached.
        FragmentActivity activity = getActivity();
        return activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
    }

    /**
     * The container that holds the list navigation item's content.
     */
    protected void setNavigationContainer(@Nullable View container) {
        navigationContainer = container;
    }

    /**
     * The container of a snippet shown over the map; the screens' layouts have none of their own.
     */
    @Nullable
    protected View getSnippetContainer() {
        return null;
    }

    @Nullable
    protected OoiElevationProfileView getElevationProfileView() {
        View view = getView();
        // Looked up again on each call from the current view; null when the view is gone.
        return view != null ? view.findViewById(R.id.elevation_profile_view) : null;
    }

    @Nullable
    protected FeatureStatusBannerView getFeatureStatusBanner() {
        View view = getView();
        return view != null ? view.findViewById(R.id.feature_status_banner_view) : null;
    }

    protected boolean isElevationProfileShown() {
        OoiElevationProfileView elevationProfileView = getElevationProfileView();
        return elevationProfileView != null && elevationProfileView.getVisibility() == View.VISIBLE;
    }

    /**
     * Enables or disables the controls that switch the navigation items.
     */
    protected void setNavigationControlsEnabled(boolean enabled) {
        // No-op before createSelector has run.
        if (selector != null) {
            selector.setControlsEnabled(enabled);
        }
    }

    /**
     * Should return the default selected tab's tag.
     *
     * @see #getSelector()
     */
    protected abstract String getDefaultItemTag();

    /**
     * Called from within {@link #onViewCreated(View, Bundle)} so the view
     * are available at this point.
     *
     * @see #getSelector()
     */
    protected abstract NavigationSelector createSelector();

    /**
     * The listener gets informed about every change of the selected
     * {@link NavigationItem}.
     *
     * @see NavigationSelector#selectItem(String, boolean)
     */
    public interface OnActiveItemChangedListener {
        void onActiveChanged(String tag, boolean source);
    }

    /**
     * An inner class, so it can write the fragment's selectedItemTag and reach the navigation host
     * and the active-item listener. The item list is copied on construction.
     */
    public abstract class NavigationSelector {

        private final List<NavigationItem> items;

        private boolean activated;
        private NavigationItem selectedItem;

        public NavigationSelector(List<NavigationItem> items) {
            this.items = new ArrayList<>(items);
        }

        public boolean isActivated() {
            return activated;
        }

        /**
         * The main method to change tabs / selection
         *
         * @param tag    the selected item's tag
         * @param source passed on to the {@link OnActiveItemChangedListener}
         */
        public void selectItem(String tag, boolean source) {
            selectItem(tag, source, true);
        }

        /**
         * Variant of {@link #selectItem(String, boolean)}
         *
         * @param updateView true if the view should update it's UI to reflect the
         *                   change
         */
        void selectItem(final String tag, boolean source, boolean updateView) {
            selectItem(tag, source, updateView, true);
        }

        /**
         * Variant of {@link #selectItem(String, boolean)}
         *
         * @param updateView      true if the view should update its UI to reflect the
         *                        change
         * @param informNavHost   true if the navigation host should be informed
         */
        void selectItem(final String tag, boolean source, boolean updateView, boolean informNavHost) {
            // The order is: update the view, store the tag, call the host, then the listener, so
            // the listener already sees the new selectedItemTag. An unknown tag changes nothing
            // and triggers no callbacks.
            NavigationItem item = findItem(tag);

            if (item != null) {
                selectedItem = item;

                if (updateView) {
                    showItem(selectedItem);
                }

                selectedItemTag = selectedItem.tag;

                ModuleFragment.NavigationHost navigationHost = getNavigationHost();
                if (navigationHost != null && informNavHost) {
                    navigationHost.getNavigationConfig();
                }

                if (activeItemListener != null) {
                    activeItemListener.onActiveChanged(selectedItem.tag, source);
                }
            }
        }

        private NavigationItem findItem(String tag) {
            for (NavigationItem item : items) {
                // Item tags must be non-null. A null argument matches nothing, and with duplicate
                // tags the first item wins.
                if (item.tag.equals(tag)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * The currently selected {@link NavigationItem}
         */
        NavigationItem getSelectedItem() {
            return selectedItem;
        }

        public String getSelectedItemTag() {
            return selectedItem != null ? selectedItem.tag : null;
        }

        public boolean isItemSelected(String tag) {
            return selectedItem != null && selectedItem.tag.equals(tag);
        }

        public String getSelectedTag() {
            return getSelectedItemTag();
        }

        public boolean isSelected(String tag) {
            return isItemSelected(tag);
        }

        public void select(String tag, boolean source) {
            selectItem(tag, source);
        }

        public void collapse() {
            hideView();
        }

        /**
         * Initial activation of the selector
         */
        public void activate() {
            resetView();
            activated = true;
        }

        abstract void hideView();
        abstract void showItem(NavigationItem item);
        abstract void setControlsEnabled(boolean enabled);
        abstract void resetView();
    }

    class TabNavigationSelector extends NavigationSelector implements TabLayout.OnTabSelectedListener {

        private final TabLayout tabLayout;

        TabNavigationSelector(TabLayout tabLayout, List<NavigationItem> items) {
            super(items);

            this.tabLayout = tabLayout;
            // The selected and unselected tab text both use the same app bar text colour.
            this.tabLayout.setTabTextColors(
                    getResources().getColor(R.color.customer_colors__app_bar_text),
                    getResources().getColor(R.color.customer_colors__app_bar_text));

            // One tab per item, in list order; the tag stored on each tab lets onTabSelected map a
            // tab back to its item.
            for (NavigationItem item : items) {
                TabLayout.Tab tab = tabLayout.newTab();

                tab.setText(item.titleResId);

                // An icon id of 0 means the tab shows text only.
                if (item.iconResId != 0) {
                    tab.setIcon(item.iconResId);
                }

                tab.setTag(item.tag);

                tabLayout.addTab(tab);
            }
        }

        @Override
        void hideView() {
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        void showItem(NavigationItem item) {
            // Selecting a tab that was not selected reaches onTabSelected if the listener is
            // registered. That call re-enters selectItem with updateView false, so the selection
            // does not loop back into the view.
            if (tabLayout != null) {
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    if (item.tag.equals(tab.getTag())) {
                        tab.select();
                        return;
                    }
                }
            }
        }

        @Override
        void setControlsEnabled(boolean enabled) {
            tabLayout.setEnabled(enabled);
            // Disabling only disables the layout and leaves the listener attached; enabling
            // removes it first so it is never added twice.
            if (enabled) {
                tabLayout.removeOnTabSelectedListener(this);
                tabLayout.addOnTabSelectedListener(this);
            }
        }

        @Override
        void resetView() {
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tabs built in the constructor always carry String tags.
            String tag = (String) tab.getTag();
            if (tag != null) {
                selectItem(tag, true, false);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // No implementation needed
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // No implementation needed
        }
    }

    /**
     * Toggles between exactly two items: the button shows the icon of the item that is not
     * selected, and a click selects that item.
     */
    public class FabNavigationSelector extends NavigationSelector {

        private final NavigationItem first;
        private final NavigationItem second;
        private final FloatingActionButton fab;

        public FabNavigationSelector(FloatingActionButton fab, NavigationItem first, NavigationItem second) {
            super(Arrays.asList(first, second));

            this.first = first;
            this.second = second;
            this.fab = fab;
        }

        @Override
        void hideView() {
            fab.setVisibility(View.GONE);
        }

        @Override
        void showItem(NavigationItem item) {
            if (item.equals(first)) {
                fab.setImageResource(second.iconResId);
            }
            else {
                fab.setImageResource(first.iconResId);
            }
        }

        @Override
        void setControlsEnabled(boolean enabled) {
            fab.setEnabled(enabled);
            if (enabled) {
                // The click listener is set only when enabling; disabling relies on the view being
                // disabled.
                fab.setOnClickListener(this::onFabClicked);
            }
        }

        private void onFabClicked(View view) {
            // Clicks before any selection do nothing.
            NavigationItem selectedItem = getSelectedItem();

            if (selectedItem != null) {
                if (selectedItem.equals(first)) {
                    selectItem(second.tag, true);
                }
                else {
                    selectItem(first.tag, true);
                }
            }
        }

        @Override
        void resetView() {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * The same two-item toggle as the button selector, but it also shows the other item's title.
     * Hiding uses INVISIBLE, so the card keeps its layout space, unlike the tab and button
     * selectors.
     */
    class CardTextNavigationSelector extends NavigationSelector {

        private final NavigationItem first;
        private final NavigationItem second;
        private final CardTextView cardView;

        CardTextNavigationSelector(CardTextView cardView, NavigationItem first, NavigationItem second) {
            super(Arrays.asList(first, second));

            this.first = first;
            this.second = second;
            this.cardView = cardView;
        }

        @Override
        void hideView() {
            cardView.setVisibility(View.INVISIBLE);
        }

        @Override
        void showItem(@NonNull NavigationItem item) {
            if (item.equals(first)) {
                cardView.setText(second.titleResId);
                cardView.setImageResource(second.iconResId);
            }
            else {
                cardView.setText(first.titleResId);
                cardView.setImageResource(first.iconResId);
            }
        }

        @Override
        void setControlsEnabled(boolean enabled) {
            cardView.setEnabled(enabled);
            if (enabled) {
                cardView.setOnClickListener(this::onCardClicked);
            }
        }

        private void onCardClicked(View view) {
            NavigationItem selectedItem = getSelectedItem();

            if (selectedItem != null) {
                if (selectedItem.equals(first)) {
                    selectItem(second.tag, true);
                }
                else {
                    selectItem(first.tag, true);
                }
            }
        }

        @Override
        void resetView() {
            cardView.setVisibility(View.INVISIBLE);
        }
    }

}
