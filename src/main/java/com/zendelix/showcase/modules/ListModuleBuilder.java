/*
 * Builds a combined map-and-list module screen with a search bar, a suggestion panel and floating
 * buttons laid over the map. The static factories only pack their parameters into fragment
 * arguments. onCreate restores the saved region and map box, and onCreateView adds the child
 * search and suggestion fragments and the buttons. Every search ends in searchWithFilter or
 * searchWithRepository: typed text, picked suggestions, forwarded intents, start-search taps and
 * camera moves all take this path. Those two methods replace the list data source and call
 * showSnippetList. The fields zoomLevel, cameraMoved, pendingReload and visibleRegion are set by
 * map and snippet callbacks, and getDefaultMapConfig reads them to move and fade the buttons
 * whenever the map configuration is rebuilt.
 */
package com.zendelix.showcase.modules;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.LocationProvider;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.NetworkUtils;
import com.zendelix.framework.display.ScreenSize;
import com.zendelix.geo.GeoDistance;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.ContinuousRequester;
import com.zendelix.sdk.utils.RegionsRequester;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.snippet.query.FilterSource;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.showcase.map.overlay.PagedResult;
import com.zendelix.showcase.viewmodel.SnippetViewModel;
import com.zendelix.showcase.framework.BackStackListener;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.ModuleFragment.MapHost;
import com.zendelix.showcase.framework.ModuleFragment.NavigationHost;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.navigation.NavigationHelperKt;
import com.zendelix.showcase.framework.extensions.UserUtils;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.views.ActionCardView;
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionbutton;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.geo.GeoUtils;
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetFragment;
import com.zendelix.showcase.map.SpeedDialOptions;
import com.zendelix.showcase.map.coordinates.CoordinatesPaywall;
import com.zendelix.showcase.offline.MapSavingFragment;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.search.SearchFilterStore;
import com.zendelix.showcase.search.SearchFragment;
import com.zendelix.showcase.search.SuggestFragment;
import com.zendelix.showcase.search.filter.FilterItem;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

/**
 * Map and list module with a search bar, search suggestions and a travel guide button
 * for the region visible on the map.
 */
public class ListModuleBuilder extends MapListModuleFragment implements ContinuousRequester.Listener,
        AlertDialogFragment.OnButtonClickListener,
        SearchFragment.SearchFragmentListener,
        SuggestFragment.SuggestListener {

    /**
     * Bundle key under which onSaveInstanceState stores the visible map bounding box; onCreate
     * reads it back and refits the camera to it.
     */
    private static final String STATE_VISIBLE_BBOX = "state_visible_bbox";

    /**
     * Bundle key for visibleRegion, so after recreation the travel guide button can name the same
     * region without waiting for a new regions request.
     */
    private static final String STATE_VISIBLE_REGION = "state_visible_region";

    /**
     * Child fragment tag; onCreateView looks the search fragment up by it so that a restored
     * instance is reused instead of a duplicate being added.
     */
    private static final String SEARCH_FRAGMENT_TAG = "search_fragment";

    /**
     * Tag of the suggestion fragment and also the name of the back stack entry pushed when
     * suggestions open, which the BackStackListener watches.
     */
    private static final String SUGGEST_FRAGMENT_TAG = "suggest_fragment";

    /**
     * Default factory: bottom bar enabled, no top padding, no navigation items and no preset list
     * configuration.
     */
    @NonNull
    public static ListModuleBuilder newInstance(String messageId) {
        final ListModuleBuilder listModule = new ListModuleBuilder();
        listModule.setArguments(buildArguments(messageId, true, 0, null, null));
        return listModule;
    }

    /**
     * Same defaults as newInstance, but with a list configuration; a data source in it makes
     * onCreateView hide the start-search and travel guide buttons.
     */
    @NonNull
    public static ListModuleBuilder newInstanceWithSnippet(String messageId, SnippetListFragment.SnippetListBuilder listConfig) {
        final ListModuleBuilder listModule = new ListModuleBuilder();
        listModule.setArguments(buildArguments(messageId, true, 0, null, listConfig));
        return listModule;
    }

    /**
     * Passes navigation items together with the list configuration; the newInstance overload with
     * the same parameters only delegates here.
     */
    @NonNull
    public static ListModuleBuilder newInstanceWithTabs(String messageId, NavigationItem[] items,
            SnippetListFragment.SnippetListBuilder listConfig) {
        final ListModuleBuilder listModule = new ListModuleBuilder();
        listModule.setArguments(buildArguments(messageId, true, 0, items, listConfig));
        return listModule;
    }

    @NonNull
    public static ListModuleBuilder newInstance(String messageId, NavigationItem[] items,
            SnippetListFragment.SnippetListBuilder listConfig) {
        return newInstanceWithTabs(messageId, items, listConfig);
    }

    /**
     * Lets callers turn off the bottom bar and set a top padding; every factory here ends in
     * buildArguments with the same five values.
     */
    @NonNull
    public static ListModuleBuilder newInstanceWithOptions(String messageId, boolean enableBottomBar, int paddingTop,
            SnippetListFragment.SnippetListBuilder listConfiguration) {
        return createWithArguments(messageId, enableBottomBar, paddingTop, null, listConfiguration);
    }

    @NonNull
    public static ListModuleBuilder newInstanceWithFlag(String messageId, boolean enableBottomBar,
            SnippetListFragment.SnippetListBuilder listConfiguration) {
        return createWithArguments(messageId, enableBottomBar, 0, null, listConfiguration);
    }

    /**
     * Most general factory; the arguments it stores are read back by the inherited code and by
     * SnippetListFragment.newInstance(getArguments()) in this class.
     */
    @NonNull
    public static ListModuleBuilder createWithArguments(String messageId, boolean enableBottomBar, int paddingTop,
            NavigationItem[] items,
            SnippetListFragment.SnippetListBuilder listConfiguration) {
        final ListModuleBuilder listModule = new ListModuleBuilder();
        listModule.setArguments(buildArguments(messageId, enableBottomBar, paddingTop, items, listConfiguration));
        return listModule;
    }

    /**
     * Search bar placed in the start app bar; it receives titles, query text, progress and,
     * outside split screen, the toolbar menus.
     */
    private SearchFragment searchFragment;

    /**
     * Suggestion panel shown while searching; whether it is visible drives isBottomBarItem, the
     * back button and the button fading in getDefaultMapConfig.
     */
    private SuggestFragment suggestFragment;

    /**
     * Holds the last chosen filter query; the start-search button reuses it with the selected
     * region or the visible box.
     */
    private SearchFilterStore filterStore;

    /**
     * Created only when the travel guide resource flag is on, so every use checks it for null
     * first.
     */
    private CardTextView travelGuideButton;

    private CardTextView startSearchButton;

    private ActionCardView noResultsView;

    private AutoSizeFloatingActionbutton proButton;

    /**
     * Map zoom rounded to an integer; it is -1 until the map first reports one, and
     * getDefaultMapConfig leaves the travel guide button alone while it is negative.
     */
    private int zoomLevel;

    /**
     * True from a snippet being shown or changed while one is selected until its show animation
     * ends; while true, the pro button is faded out.
     */
    private boolean pendingReload;

    /**
     * Set by map scroll or scale end events and cleared when the next camera idle is handled, so
     * only those gestures trigger a new search and a regions request.
     */
    private boolean cameraMoved;

    /**
     * Toolbar of the end app bar; in split-screen layouts it carries the download, create and
     * repository menus.
     */
    private Toolbar toolbarEnd;

    /**
     * Created on the first regions request; it is cancelled and set back to null as soon as a list
     * is shown.
     */
    private RegionsRequester regionsRequester;

    /**
     * First region returned for the visible box, or null; it supplies the travel guide button's
     * text and what its click opens.
     */
    private GeoRegion visibleRegion;

    /**
     * Kept so that onCreateView can unregister the previous listener before registering a new one
     * when the view is recreated.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // -1 marks that no zoom has been read yet; see the zoomLevel check in getDefaultMapConfig.
        zoomLevel = -1;
        pendingReload = false;

        visibleRegion = null;

        // On first creation the bundle is null, so no region or box is restored.
        if (bundle != null) {
            visibleRegion = BundleUtils.getGeoRegion(bundle, STATE_VISIBLE_REGION);
        }

        filterStore = SearchFilterStore.getInstance(requireContext());

        cameraMoved = false;
        BoundingBox savedBbox = null;

        if (bundle != null) {
            savedBbox = BundleUtils.getBoundingBox(bundle, STATE_VISIBLE_BBOX);
        }

        // The restored box is refit with zero insets once the map is available through runOnMap.
        if (savedBbox != null) {
            final BoundingBox boundingBox = savedBbox;
            runOnMap(mapInteraction ->
                    mapInteraction.fitBoundingBoxInsetsAtZoom(boundingBox, false, new int[] {0, 0, 0, 0}, -1.0, null));
        }

        // Whenever the child back stack changes, the search bar's arrow mode is recomputed,
        // because isBottomBarItem depends on whether the suggestion panel is visible.
        getChildFragmentManager().addOnBackStackChangedListener(this::refreshSearchEnabled);
    }

    /**
     * The search bar shows an arrow when this module is not acting as a bottom bar item, for
     * example while suggestions are open outside split screen.
     */
    private void refreshSearchEnabled() {
        if (searchFragment != null) {
            searchFragment.setArrowOnly(!isBottomBarItem());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Without a view from the superclass there is nothing to add the buttons and child
        // fragments to.
        if (view == null) {
            return null;
        }

        final OoiDataSource dataSource = getListDataSource();
        // A repository-query list gets the MyPage search hint, and below it hides the start-search
        // and travel guide buttons.
        final boolean myPage = dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY;

        // The root is cast to a ViewGroup that receives the CoordinatorLayout params built by
        // createLayoutParams.
        final ViewGroup layout = (ViewGroup) view;

        // The pro button sits at the bottom-start corner with a 12dp left margin and a 95dp bottom
        // margin; it stays GONE until updateProButtonVisibility shows it.
        proButton = new AutoSizeFloatingActionbutton(requireContext());
        final ViewGroup.MarginLayoutParams fabLayoutParams = createLayoutParams(
                Gravity.START | Gravity.BOTTOM,
                new int[] {
                        DisplayUtils.dpToPixelSize(requireContext(), 12.0F),
                        0,
                        0,
                        DisplayUtils.dpToPixelSize(requireContext(), 95.0F),
                });

        proButton.setImageResource(R.drawable.ic_pro);
        proButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.oa_white));
        proButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.pro_blue_mid)));
        proButton.setVisibility(View.GONE);
        layout.addView(proButton, fabLayoutParams);
        proButton.setOnClickListener(this::onProButtonClick);
        final AppBarLayout appBarStart = view.findViewById(R.id.app_bar_start);
        final Toolbar toolbarStart = appBarStart.findViewById(R.id.toolbar);
        // The start toolbar is hidden because the search fragment is placed in the start app bar
        // container instead.
        toolbarStart.setVisibility(View.GONE);

        final View appBarEnd = view.findViewById(R.id.app_bar_end);
        toolbarEnd = appBarEnd.findViewById(R.id.toolbar);

        // After recreation the fragment manager has restored both child fragments, so they are
        // looked up by tag rather than created again.
        searchFragment = (SearchFragment) getChildFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);

        // First creation: both fragments are added in one transaction, with the suggestion panel
        // hidden until a search opens. The commit happens only when the fragment check passes.
        if (searchFragment == null) {
            suggestFragment = SuggestFragment.newInstance(null, myPage, false, false);
            String hint = getString(myPage ? R.string.where_placeholder_MyPage : R.string.search_placeholder);
            searchFragment = SearchFragment.newInstance(hint, getTitle(), !isBottomBarItem(), false, myPage);
            if (FragmentExtensionsKt.isFragmentSafe(this)) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.fragment_container_app_bar_start, searchFragment, SEARCH_FRAGMENT_TAG)
                        .add(R.id.fragment_container_suggest, suggestFragment, SUGGEST_FRAGMENT_TAG)
                        .hide(suggestFragment)
                        .commit();
            }
        } else {
            suggestFragment = (SuggestFragment) getChildFragmentManager()
                    .findFragmentByTag(SUGGEST_FRAGMENT_TAG);
        }

        // Removing the old listener first leaves exactly one registered after any number of view
        // recreations.
        if (backStackListener != null) {
            getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        backStackListener = new BackStackListener(this) {
            @Override
            protected void onTagBackStackChanged(String latestTag, String fromTag,
                    int newFlags, int changedFlags) {
                // When newFlags is 0 and the arguments carry no preset list source, the search is
                // reset: navigation refreshed, text cleared, focus requested, and the no-results
                // card emptied and hidden.
                if (newFlags == 0 && !hasSnippetArguments()) {
                    refreshNavigation();
                    searchFragment.clearSearchText();
                    searchFragment.requestSearchFocus();
                    noResultsView.clear();
                    noResultsView.setVisibility(View.GONE);
                }
                // On every watched change, the toolbar menus are rebuilt from whether the map is
                // in a region.
                runOnMap(this::applyListInteraction);
            }

            private void applyListInteraction(MapInteraction mapInteraction) {
                setListInteractive(mapInteraction.isInRegion());
            }
        }.watchTags(SUGGEST_FRAGMENT_TAG);
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);

        // The start-search button uses the group B customer colors and the eye icon;
        // updateContentLayout later switches it to the end-search styling.
        startSearchButton = createTravelGuideButton(
                R.string.StartSearch,
                R.color.customer_colors__group_b,
                R.color.customer_colors__group_b_text,
                R.drawable.ic_eye_group_b_24dp);

        // On Android 10 and later, force dark is turned off for this button so that it keeps the
        // customer colors set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startSearchButton.setForceDarkAllowed(false);
        }

        // Centred at the top with a 16dp top margin; getDefaultMapConfig also shifts it down by
        // the top inset and sideways by half the start margin.
        final ViewGroup.MarginLayoutParams searchParams = createLayoutParams(
                Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                new int[] {
                        0,
                        DisplayUtils.dpToPixelSize(requireContext(), 16.0F),
                        0,
                        0,
                });

        layout.addView(startSearchButton, searchParams);
        startSearchButton.setOnClickListener(this::onStartSearchClick);

        // The no-results card is centred and slightly transparent. onItemsLoaded fills it, and
        // getDefaultMapConfig keeps it visible only while it is non-empty and the pro button would
        // be shown.
        noResultsView = new ActionCardView(requireContext());
        noResultsView.setAlpha(0.9F);
        noResultsView.setVisibility(View.GONE);
        final ViewGroup.MarginLayoutParams noResultsParams = createLayoutParams(
                Gravity.CENTER,
                new int[] {0, 0, 0, 0});
        layout.addView(noResultsView, noResultsParams);

        // The travel guide button is created without text; getDefaultMapConfig sets the region
        // title once a region is known and the button is enabled.
        if (getResources().getBoolean(R.bool.travel_guide__enabled)) {
            travelGuideButton = createTravelGuideButton(
                    0,
                    R.color.oa_white,
                    R.color.oa_black,
                    R.drawable.ic_book_black_24dp);
            final int paddingEnd = DisplayUtils.dpToPixelSize(requireContext(), 56.0F);
            // The maximum text width is the screen width minus four times 56dp; for example,
            // 1080px at density 1 leaves 1080 - 224 = 856px.
            travelGuideButton.setTextMaxWidth(getResources().getDisplayMetrics().widthPixels - Math.round(4.0F * (float) paddingEnd));

            final ViewGroup.MarginLayoutParams guideParams = createLayoutParams(
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    new int[] {
                            0,
                            0,
                            0,
                            DisplayUtils.dpToPixelSize(requireContext(), 28.0F),
                    });

            layout.addView(travelGuideButton, guideParams);
            travelGuideButton.setOnClickListener(this::onTravelGuideClick);
        }

        // These buttons are only ever set GONE in this class, never back to VISIBLE, so the hiding
        // lasts for the lifetime of this view.
        if (myPage) {
            if (startSearchButton != null) {
                startSearchButton.setVisibility(View.GONE);
            }
            if (travelGuideButton != null) {
                travelGuideButton.setVisibility(View.GONE);
            }
        }

        // When a list fragment exists and the arguments already hold a data source, both buttons
        // are hidden as well.
        if (hasListFragment() && getArguments() != null && SnippetListFragment.newInstance(getArguments()).getDataSource() != null) {
            if (startSearchButton != null) {
                startSearchButton.setVisibility(View.GONE);
            }
            if (travelGuideButton != null) {
                travelGuideButton.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Tracks the tap, then opens the default paywall.
     */
    private void onProButtonClick(View v) {
        AnalyticsFacade.trackLocationUpdate();
        NavigationHelper.showDefaultPaywall(this);
    }

    private void onStartSearchClick(View v) {
        runOnMap(this::startMapSearch);
    }

    /**
     * Works as a toggle. While a filter list is active the button reads End search (see
     * updateContentLayout), so a tap closes the snippet and pops the whole child back stack
     * instead of starting a search.
     */
    private void startMapSearch(@NonNull MapInteraction mapInteraction) {
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            closeSnippet();
            getChildFragmentManager().popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        // When offline, an alert is shown and no search starts.
        if (!NetworkUtils.isOnline(requireContext())) {
            showDialog(AlertDialogFragment.builder()
                    .message(getString(R.string.alert_offline_text))
                    .title(getString(R.string.alert_offline_head))
                    .positiveButton(getString(R.string.ok))
                    .cancelable(true)
                    .cancelOnTouchOutside(true)
                    .build(), null);
            return;
        }

        AnalyticsFacade.trackAction(null);

        // The stored filter query is scoped either to the selected region or to the visible box,
        // never both, because getRegionOrBounds leaves the other half of the pair null.
        final Pair<String, BoundingBox> regionOrBounds = getRegionOrBounds(mapInteraction);
        final FilterQueryX.Builder queryBuilder = filterStore.getFilterQuery().newBuilder()
                .region(regionOrBounds.getFirst())
                .boundingBox(regionOrBounds.getSecond());

        // The translation preference is applied, and the map navigation item is selected.
        searchWithFilter(queryBuilder.build(), "navigation_item_map", true);
    }

    private void onTravelGuideClick(View view) {
        // No region has been found for the visible box yet, so the tap does nothing.
        if (visibleRegion == null) {
            return;
        }
        // Opens the region as if it were a picked suggestion; the point is the centre of the bbox,
        // or null when the region has no bbox.
        getViewModel().showOoiSuggestion(OoiSuggestion.builder()
                .id(visibleRegion.getId())
                .title(visibleRegion.getTitle())
                .point(visibleRegion.getBbox() != null ? visibleRegion.getBbox().getCenter() : null)
                .bbox(visibleRegion.getBbox())
                .build());
    }

    @NonNull
    private Pair<String, BoundingBox> getRegionOrBounds(@NonNull MapInteraction mapInteraction) {
        final String regionId = getRegionId();

        // a shown region snippet takes precedence over the visible bounding box
        return regionId != null ?
                new Pair<>(regionId, null) :
                new Pair<>(null, mapInteraction.getVisibleBoundingBox());
    }

    /**
     * Returns the selected snippet's id only when that snippet is a region; otherwise null, which
     * makes searches use the visible box.
     */
    @Nullable
    private String getRegionId() {
        final OoiSnippet snippet = getMapViewModel().getSelectedSnippet();
        return snippet != null && snippet.getType() == OoiType.REGION ?
                snippet.getId() :
                null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Load-state changes toggle the search bar's progress indicator; the initial zoom is read
        // once the map is available.
        super.onActivityCreated(savedInstanceState);

        getViewModel().getLoadState()
                .observe(getLifecycleOwner(), this::onLoadStateChanged);

        runOnMap(this::updateZoomLevel);
    }

    private void onLoadStateChanged(SnippetViewModel.LoadState state) {
        refreshSearchMode();
    }

    /**
     * Rounds to the nearest integer; for example, 12.4 gives 12 and 12.6 gives 13.
     */
    private void updateZoomLevel(@NonNull MapInteraction mapInteraction) {
        zoomLevel = (int) Math.round(mapInteraction.getZoom());
    }

    /**
     * The box is stored only if runOnMap has run the callback by the time it returns; otherwise
     * only the region is saved, and onCreate skips the refit.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BundleUtils.put(outState, STATE_VISIBLE_REGION, visibleRegion);
        final AtomicReference<BoundingBox> savedBbox = new AtomicReference<>();
        runOnMap(mapInteraction -> savedBbox.set(mapInteraction.getVisibleBoundingBox()));
        if (savedBbox.get() != null) {
            BundleUtils.put(outState, STATE_VISIBLE_BBOX, savedBbox.get());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        runOnMap(this::onMapReady);
    }

    private void onMapReady(@NonNull MapInteraction mapInteraction) {
        setListInteractive(mapInteraction.isInRegion());
    }

    @Override
    public boolean onIntentData(Bundle bundle) {
        // Three intent actions are handled here and reported as consumed; every other action goes
        // to the superclass.
        final String intentAction = bundle.getString("intent_action");

        // A search intent is consumed even when its query is empty. A non-empty query is posted to
        // the handler, so submitQuery runs only after this call has returned.
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intentAction)) {
            final String query = bundle.getString("query");
            if (query != null && !query.isEmpty()) {
                getHandler().post(() -> setSearchText(query));
            }
            return true;
        }

        // A forwarded filter list runs under the first navigation item of the bundle, or under the
        // selected item when the bundle has none. The query is stored first so that the
        // start-search button builds on it later.
        if ("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM".equals(intentAction)) {
            final SnippetListFragment.SnippetListBuilder listConfiguration = SnippetListFragment.newInstance(bundle);
            final OoiDataSource dataSource = listConfiguration.getDataSource();
            if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
                final FilterQueryX filterQuery = ((FilterSource) dataSource).getFilterQuery();

                final List<NavigationItem> navigationItems = getNavigationItems(bundle,
                        "navigation_view_items");
                String tag = null;
                if (navigationItems != null && !navigationItems.isEmpty()) {
                    tag = navigationItems.get(0).getTag();
                } else {
                    tag = getNavigationView().getSelectedTag();
                }

                if (filterQuery != null) {
                    filterStore.setFilterQuery(filterQuery);
                    searchWithFilter(filterQuery, tag, true);
                }
            }
            return true;
        }

        // The open-search intent returns to the bare map: the snippet is closed, the child back
        // stack popped and the search bar reset.
        if ("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION".equals(intentAction)) {
            closeSnippet();
            getChildFragmentManager().popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            searchFragment.resetSearchBar();
            return true;
        }

        return super.onIntentData(bundle);
    }

    private void setSearchText(String q) {
        submitQuery(searchFragment, q);
    }

    @Override
    public void hideBottomBar() {
        if (searchFragment != null && searchFragment.isExpanded()) {
            getMapHost().setBottomBarVisible(false);
        } else if (!hasListFragment()) {
            getMapHost().setBottomBarVisible(true);
        } else {
            super.hideBottomBar();
        }
    }

    @Override
    protected void updateViewsIfAttached(boolean a11yAccess) {
        super.updateViewsIfAttached(a11yAccess);

        // With accessibility off, the search and suggestion views and their children are hidden
        // from accessibility services.
        final int importantForAccessibility = a11yAccess ?
                View.IMPORTANT_FOR_ACCESSIBILITY_YES :
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        // Both fragments are looked up by tag, so the views used are those the fragment manager
        // currently holds.
        final Fragment searchFragment = getChildFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
        if (searchFragment != null && searchFragment.getView() != null) {
            searchFragment.getView().setImportantForAccessibility(importantForAccessibility);
        }
        final Fragment suggestFragment = getChildFragmentManager().findFragmentByTag(SUGGEST_FRAGMENT_TAG);
        if (suggestFragment != null && suggestFragment.getView() != null) {
            suggestFragment.getView().setImportantForAccessibility(importantForAccessibility);
        }
    }

    @Override
    protected void setTitle(String title) {
        super.setTitle(title);
        if (searchFragment != null) {
            searchFragment.setToolbarTitle(title);
        }
    }

    @Override
    protected void setSubtitle(String subtitle) {
        super.setSubtitle(subtitle);
        if (searchFragment != null) {
            searchFragment.setToolbarSubtitle(subtitle);
        }
    }

    @Override
    public boolean isBottomBarItem() {
        return super.isBottomBarItem() &&
                (isSplitScreen() || (suggestFragment == null || !suggestFragment.isVisible()));
    }

    @NonNull
    @Override
    public SpeedDialOptions getDefaultMapConfig() {
        // Besides building the map configuration, this moves and fades the travel guide,
        // start-search and pro buttons and shows or hides the no-results card, each time it is
        // called.
        final SpeedDialOptions.Builder configBuilder = super.getDefaultMapConfig()
                .newBuilder();

        final MapHost mapHost = getMapHost();
        final boolean mapReady = mapHost != null && mapHost.isMapReady();

        // peekHeight starts from the end margin, where -1 counts as 0. It gains 56dp as a bottom
        // bar item and the snippet peek height in split screen, and the travel guide button is
        // raised by it.
        int peekHeight = configBuilder.getMarginEnd() != -1 ?
                configBuilder.getMarginEnd() :
                0;

        if (isBottomBarItem()) {
            peekHeight += DisplayUtils.dpToPixelSize(requireContext(), 56.0F);
        }

        if (isSnippetShown() && isSplitScreen()) {
            final int snippetPeekHeight = MapSnippetFragment.getPeekHeight(getContext());
            peekHeight += snippetPeekHeight;

            // The end margin becomes the snippet peek height when no list exists or the map host
            // reports that it is ready.
            if (!hasListFragment() || mapReady) {
                configBuilder.setMarginEnd(snippetPeekHeight);
            }
        }

        if (travelGuideButton != null) {
            // Skipped until updateZoomLevel or a camera idle has stored a zoom.
            if (zoomLevel >= 0) {
                // Enabled only with a known region, a map host that is not ready, no list, no
                // visible suggestions and no shown snippet. When disabled, the button fades to
                // alpha 0 and stops taking clicks.
                final boolean enable = visibleRegion != null && !mapReady && !hasListFragment() && !suggestFragment.isVisible() && !isSnippetShown();
                if (enable) {
                    travelGuideButton.setText(visibleRegion.getTitle());
                }
                // Cancelling first stops a running fade from overriding the new target values.
                travelGuideButton.animate().cancel();
                travelGuideButton.setClickable(enable);
                travelGuideButton.animate()
                        .alpha(enable ? 1.0F : 0.0F)
                        .translationY(-peekHeight)
                        .start();
            }
        }

        // Without a list and with suggestions hidden, the start margin is reset to 0, which also
        // makes xOffset 0 below.
        if (!hasListFragment() && suggestFragment.isHidden()) {
            configBuilder.setMarginStart(0);
        }

        MembershipGate.observeHasProUser(this, this::updateProButtonVisibility);

        final float xOffset = configBuilder.getMarginStart() != -1 ?
                configBuilder.getMarginStart() :
                0.0F;

        // The buttons hide while suggestions show, while the list tab is selected, while the map
        // host is ready, or when a sub-module covers the screen outside split screen.
        final boolean hideSearchFab =
                suggestFragment.isVisible() || "item_list".equals(getNavigationView().getSelectedTag()) ||
                        mapReady || !isSplitScreen() && isSubModuleShown();

        // buttonTransition: a snippet is shown, or one is still animating in.
        final boolean buttonTransition = isSnippetShown() || pendingReload;
        final float searchFabAlpha = hideSearchFab ||
                buttonTransition ?
                        0.0F :
                        1.0F;

        // By operator precedence this is hideSearchFab || (buttonTransition && no region
        // selected). With a region snippet selected, the start-search button stays visible so that
        // a search can run in that region.
        final float startSearchAlpha = hideSearchFab ||
                buttonTransition && getRegionId() == null ?
                        0.0F :
                        1.0F;

        // The top offset is 0 when the map host is ready, otherwise the activity's top inset.
        final int topOffset = mapReady ? 0 : configBuilder.getTopInset(getActivity());

        startSearchButton.animate().cancel();
        startSearchButton.setClickable(startSearchAlpha > 0.0F);
        startSearchButton.animate()
                .alpha(startSearchAlpha)
                .translationY(topOffset)
                .translationX(xOffset / 2.0F)
                .start();

        // The pro button is lifted by the end margin. Landscape subtracts a fixed 50px, and the
        // toolbar height is added while the bottom bar shows.
        float yOffset = mapReady ? 0 : configBuilder.getMarginEnd();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            yOffset -= (25 * 2);
        }

        // Move the 'Pro' button above the bottom bar when it is shown.
        if (!mapReady && isBottomBarItem()) {
            yOffset += DisplayUtils.getToolbarHeight(requireContext());
        }

        proButton.animate().cancel();
        proButton.setClickable(searchFabAlpha > 0.0F);
        proButton.animate()
                .alpha(searchFabAlpha)
                .translationX(xOffset)
                .translationY(-yOffset)
                .start();

        // The anchor is set to 32dp only while the pro button is shown.
        if (searchFabAlpha > 0.0F) {
            configBuilder.setAnchor(DisplayUtils.dpToPixelSize(requireContext(), 32.0F));
        }

        noResultsView.setVisibility(searchFabAlpha > 0.0F && !noResultsView.isEmpty() ?
                View.VISIBLE :
                View.GONE);

        return configBuilder.build();
    }

    /**
     * Shown only to users without pro, and only when the pro upgrade is enabled; in every other
     * case it is hidden.
     */
    private kotlin.Unit updateProButtonVisibility(Boolean hasPro) {
        if (!hasPro && PurchaseSettings.isProUpgradeEnabled(requireContext())) {
            proButton.setVisibility(View.VISIBLE);
        } else {
            proButton.setVisibility(View.GONE);
        }

        return null;
    }

    /**
     * True unless the list shows a filter that isSearchableFilter rejects; callers use it to
     * decide whether the map tab is offered.
     */
    private boolean updateFilterPanelBehavior() {
        final OoiDataSource dataSource = getListDataSource();
        return dataSource == null || dataSource.getType() != OoiDataSource.DataSourceType.FILTER ||
                isSearchableFilter(((FilterSource) dataSource).getFilterQuery());
    }

    /**
     * Only a filter restricted to exactly one type among USER, BASKET and ORGANIZATION is
     * unsearchable; a null query, null types or several types count as searchable. For example,
     * {USER} gives false and {USER, TOUR} gives true.
     */
    public static boolean isSearchableFilter(@Nullable FilterQueryX filterQuery) {
        if (filterQuery == null) {
            return true;
        }

        final Set<SearchType> types = filterQuery.getTypes();
        if (types == null || types.size() != 1) {
            return true;
        }

        final SearchType searchType = types.iterator().next();

        return searchType != SearchType.USER &&
                searchType != SearchType.BASKET &&
                searchType != SearchType.ORGANIZATION;
    }

    /**
     * True when the fragment arguments carry a preset list data source.
     */
    private boolean hasSnippetArguments() {
        final SnippetListFragment.SnippetListBuilder builder = SnippetListFragment.newInstance(getArguments());
        return builder.getDataSource() != null;
    }

    /**
     * Compares the current list source with the one in the arguments. Two repository sources
     * always match, and two filter sources match when both type sets are null or equal. Any other
     * pairing, or a null filter query, returns false.
     */
    private boolean hasSameSearchTypes() {
        final OoiDataSource dataSource = getListDataSource();
        final OoiDataSource snippetSource = SnippetListFragment.newInstance(getArguments()).getDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY &&
                snippetSource != null && snippetSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            return true;
        }

        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER &&
                snippetSource != null && snippetSource.getType() == OoiDataSource.DataSourceType.FILTER) {

            final FilterQueryX listFilter = ((FilterSource) dataSource).getFilterQuery();
            final FilterQueryX argumentsFilter = ((FilterSource) snippetSource).getFilterQuery();

            if (listFilter != null && argumentsFilter != null) {
                final Set<SearchType> argumentsTypes = argumentsFilter.getTypes();
                final Set<SearchType> listTypes = listFilter.getTypes();

                if (argumentsTypes == null && listTypes == null) {
                    return true;
                }

                return argumentsTypes != null && argumentsTypes.equals(listTypes);
            }
        }

        return false;
    }

    /**
     * Two boxes match when both are null or when their flat coordinate arrays are equal element by
     * element; a single null box does not match.
     */
    private boolean hasSameBoundingBox() {
        final OoiDataSource dataSource = getListDataSource();
        final OoiDataSource snippetSource = SnippetListFragment.newInstance(getArguments()).getDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER &&
                snippetSource != null && snippetSource.getType() == OoiDataSource.DataSourceType.FILTER) {

            final FilterQueryX listFilter = ((FilterSource) dataSource).getFilterQuery();
            final FilterQueryX argumentsFilter = ((FilterSource) snippetSource).getFilterQuery();

            if (listFilter != null && argumentsFilter != null) {
                final BoundingBox argumentsBox = argumentsFilter.getBoundingBox();
                final BoundingBox listBox = listFilter.getBoundingBox();

                if (argumentsBox == null && listBox == null) {
                    return true;
                }

                return argumentsBox != null && listBox != null && Arrays.equals(argumentsBox.asFlatArray(), listBox.asFlatArray());
            }
        }

        return false;
    }

    /**
     * True only for a filter source whose query has a bounding box; onItemsLoaded uses it to pick
     * the map-specific no-results message.
     */
    private boolean hasBoundingBoxFilter() {
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterQueryX filterQuery = ((FilterSource) dataSource).getFilterQuery();
            return filterQuery != null && filterQuery.getBoundingBox() != null;
        }
        return false;
    }

    /**
     * Offers only the list if the current filter query can't be shown on the map.
     */
    @Override
    protected NavigationItem[] getNavigationItems() {
        // When the list and the arguments have matching search types, the configured items are
        // kept; otherwise the map tab is dropped for unsearchable filters.
        if (hasSameSearchTypes()) {
            return super.getNavigationItems();
        }
        return updateFilterPanelBehavior() ?
                new NavigationItem[] {NavigationItem.MAP, NavigationItem.LIST} :
                new NavigationItem[] {NavigationItem.LIST};
    }

    @Override
    protected boolean shouldShowBackButton() {
        // There is no back button while the suggestion panel is shown.
        return super.shouldShowBackButton() && suggestFragment.isHidden();
    }

    @Override
    protected void updateContentLayout(boolean contentVisible) {
        super.updateContentLayout(contentVisible);
        refreshSearchMode();
        // Keeps the label, icon and colors in step with startMapSearch: an active filter shows End
        // search on gray, anything else shows Start search in the customer colors.
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            startSearchButton.setText(R.string.EndSearch);
            startSearchButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white));
            startSearchButton.setImageResource(R.drawable.ic_eye_closed_white_24dp);
            startSearchButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_3f));
        } else {
            startSearchButton.setText(R.string.StartSearch);
            startSearchButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b_text));
            startSearchButton.setImageResource(R.drawable.ic_eye_group_b_24dp);
            startSearchButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b));
        }
    }

    @Override
    public void onFilterSelected(FilterItem filterItem) {
        // Clears the typed text, refreshes the progress indicator and stores the chosen filter
        // query, so that the start-search button reuses it.
        super.onFilterSelected(filterItem);

        if (searchFragment != null) {
            searchFragment.clearSearchText();
        }

        refreshSearchMode();

        final OoiDataSource dataSource = getListDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterQueryX q = ((FilterSource) dataSource).getFilterQuery();
            if (q != null) {
                filterStore.setFilterQuery(q);
            }
        }
    }

    @Override
    public void onFilterSelected(FilterModuleFragment sender, OoiDataSource dataSource) {
        if (dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterSource filterSource = (FilterSource) dataSource;
            final FilterQueryX filterQueryX = filterSource.getFilterQuery();
            if (!isSearchableFilter(filterQueryX)) {
                // For filter types that can't be searched by area, like users, drop region and
                // bounding box but keep count and start index of the original data source
                final FilterSource sourceX = new FilterSource(filterQueryX.newBuilder()
                        .region(null)
                        .boundingBox(null)
                        .build());
                sourceX.setCount(dataSource.getCount());
                sourceX.setStartIndex(dataSource.getStartIndex());
                super.onFilterSelected(sender, sourceX);
                return;
            }
        }
        // Searchable filters and non-filter sources are passed on unchanged.
        super.onFilterSelected(sender, dataSource);
    }

    private void refreshSearchMode() {
        if (searchFragment != null) {
            // Progress visibility follows shouldShowSearchBar.
            searchFragment.setProgressVisible(shouldShowSearchBar());
        }
    }

    private boolean shouldShowSearchBar() {
        // True while the phone layout shows the map tab and the list is still loading, or while
        // the view model's load state is BUSY.
        final SnippetListFragment fragment = getListFragment();
        final boolean waitingOfflineHint = !isSplitScreen() &&
                getNavigationView().isSelected("navigation_item_map") &&
                fragment != null &&
                fragment.isLoading();

        return waitingOfflineHint || getViewModel().getLoadState().getValue() == SnippetViewModel.LoadState.BUSY;
    }

    @Override
    protected void applyToolbarInsets(@Nullable Menu menu) {
        super.applyToolbarInsets(menu);
        // Only phone layouts are adjusted here. In portrait, the edit text width is the screen
        // width minus the measured menu minus 48dp; for example, 1080px, a 96px menu and density 2
        // give 1080 - 96 - 96 = 888px.
        if (!isSplitScreen() && searchFragment != null) {
            // In landscape, a collapsed but visible search bar shifts the filter panel 144dp from
            // the start and by the menu measure at the end; otherwise the edit text gets the
            // golden width minus 16dp.
            if (LayoutBuilder.isLandscape(requireContext())) {
                if (!searchFragment.isExpanded() && searchFragment.isSearchVisible()) {
                    int menuWidth = measureToolbarHeight(menu);
                    setFilterPanelMargins(
                            DisplayUtils.dpToPixelSize(requireContext(), 144.0F), 0,
                            menuWidth, 0);
                } else {
                    searchFragment.setEditTextWidth(LayoutBuilder.getGoldenWidth(requireContext()) -
                            DisplayUtils.dpToPixelSize(requireContext(), 16.0F));
                }
            } else {
                searchFragment.setEditTextWidth(ScreenSize.fromContext(requireContext()).getWidth() -
                        measureToolbarHeight(menu) -
                        DisplayUtils.dpToPixelSize(requireContext(), 48.0F));
            }
        }
    }

    /**
     * Rebuilds the toolbar menus from scratch: it clears the end menu, resets the insets and adds
     * the download menu for the map, then a create or repository menu depending on the list
     * source. allowSave comes from isInRegion or from the offline saving events.
     */
    private void setListInteractive(boolean allowSave) {
        // Returns early for callbacks that arrive after the fragment has been removed or detached.
        if (!isAdded() || isDetached()) {
            return;
        }
        if (toolbarEnd.getMenu() != null) {
            toolbarEnd.getMenu().clear();
        }
        applyToolbarInsets(null);

        // Download menus appear only without a list: the active one when saving is allowed,
        // otherwise the inactive variant, which is checked against the map style.
        if (!hasListFragment()) {
            if (isSplitScreen()) {
                if (allowSave) {
                    toolbarEnd.inflateMenu(R.menu.map_download_menu);
                    toolbarEnd.setOnMenuItemClickListener(this::onMenuItemSelected);
                } else {
                    runOnMap(this::updateOfflineMenu);
                }
            } else if (allowSave) {
                searchFragment.setMenuResource(R.menu.map_download_menu);
                applyToolbarInsets(searchFragment.isExpanded() ? null : searchFragment.getActionMenu());
            } else {
                runOnMap(this::updateOfflineButton);
            }
        }

        final OoiDataSource dataSource = getListDataSource();

        // An active filter collapses the search bar. A create menu also needs the dms flag,
        // exactly one type that maps to an OoiType, and a loaded user.
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            searchFragment.collapseSearch();
            if (!getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }

            final FilterQueryX filterQuery = ((FilterSource) dataSource).getFilterQuery();
            // A filter query with exactly one type allows a create menu to be added
            if (filterQuery != null && filterQuery.getTypes() != null && filterQuery.getTypes().size() == 1) {
                final OoiType ooiType = filterQuery.getTypes().iterator().next().asOoiType();
                if (ooiType == null) {
                    return;
                }

                MembershipGate.observeUser(this, user -> addCreateMenu(ooiType, user));
            }
        } else if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            // A repository list shows the menu id passed in the arguments; 0 means there is none.
            final int menuId = getArguments() != null ? getArguments().getInt("module_toolbar_menu_id", 0) : 0;
            if (menuId == 0) {
                return;
            }

            if (isSplitScreen()) {
                toolbarEnd.inflateMenu(menuId);
                toolbarEnd.setOnMenuItemClickListener(this::onMenuItemSelected);
            } else {
                searchFragment.setMenuResource(menuId);
                applyToolbarInsets(searchFragment.isExpanded() ? null : searchFragment.getActionMenu());
            }
        }
    }

    private void updateOfflineMenu(MapInteraction mapInteraction) {
        // The inactive download menu appears only when the map style is loaded, offline is
        // enabled, and either the pro upgrade or the destination app flag is on; otherwise the
        // menu is cleared.
        final boolean visibleToUser = mapInteraction.hasMapStyleLoaded() &&
                getResources().getBoolean(R.bool.offline__enabled) &&
                (PurchaseSettings.isProUpgradeEnabled(requireContext()) ||
                        getResources().getBoolean(R.bool.destination_app__enabled));

        if (visibleToUser) {
            toolbarEnd.inflateMenu(R.menu.map_download_menu_inactive);
            toolbarEnd.setOnMenuItemClickListener(ListModuleBuilder.this::onMenuItemSelected);
        } else {
            toolbarEnd.getMenu().clear();
        }
    }

    private void updateOfflineButton(MapInteraction mapInteraction) {
        // Same conditions as updateOfflineMenu, applied to the search bar's menu; when they fail,
        // the search bar is collapsed instead.
        final boolean visibleToUser = mapInteraction.hasMapStyleLoaded() &&
                getResources().getBoolean(R.bool.offline__enabled) &&
                (PurchaseSettings.isProUpgradeEnabled(requireContext()) ||
                        getResources().getBoolean(R.bool.destination_app__enabled));

        if (visibleToUser) {
            searchFragment.setMenuResource(R.menu.map_download_menu_inactive);
            applyToolbarInsets(searchFragment.isExpanded() ? null : searchFragment.getActionMenu());
        } else {
            searchFragment.collapseSearch();
        }
    }

    /**
     * Needs a logged-in user with CREATE_OF permission for the type, and baskets also need a pro
     * membership. Types without a case leave menuId at 0, and no menu is added.
     */
    @Nullable
    private kotlin.Unit addCreateMenu(OoiType ooiType, @Nullable User user) {
        if (user == null ||
                !UserUtils.getPermissionsForType(user, ooiType).contains(Permission.CREATE_OF)) {
            return null;
        }

        int menuId = 0;
        switch (ooiType) {
            case TOUR:
                menuId = R.menu.create_route_menu;
                break;
            case CONDITION:
                menuId = R.menu.create_condition_menu;
                break;
            case BASKET:
                if (user.getMembership() != null && user.getMembership().isProUser()) {
                    menuId = R.menu.create_basket_menu;
                }
                break;
            case FACILITY:
                menuId = R.menu.create_facility_menu;
                break;
        }

        if (menuId == 0) {
            return null;
        }

        // Split screen puts the menu on the end toolbar, otherwise on the search bar, whose insets
        // are measured with it only while the search is collapsed.
        if (isSplitScreen()) {
            toolbarEnd.inflateMenu(menuId);
            toolbarEnd.setOnMenuItemClickListener(this::onMenuItemSelected);
        } else {
            searchFragment.setMenuResource(menuId);
            applyToolbarInsets(searchFragment.isExpanded() ? null : searchFragment.getActionMenu());
        }

        return null;
    }

    /**
     * Resets the no-results card and handles an empty result in one of three ways, then refreshes
     * navigation and passes the result to the superclass.
     */
    @Override
    public void onItemsLoaded(@NonNull SnippetListFragment instance, @NonNull PagedResult<OoiSnippet> result) {
        noResultsView.setVisibility(View.GONE);
        noResultsView.clear();

        if (result.getAllElements().isEmpty() && result.getCurrentPage() == null) {
                /*
                No snippets found and no page loaded: we are offline or the server
                could not be reached.
                */
            if (!shouldShowNoResultsForNoConnection() && getNavigationView().isSelected("navigation_item_map")) {
                // shouldShowNoResultsForNoConnection is evaluated first and may already have
                // started a wider search. The dialog appears only if it did not, and only on the
                // map tab.
                showDialog(AlertDialogFragment.builder()
                        .title(getString(R.string.no_results))
                        .message(getString(R.string.no_server_connect))
                        .positiveButton(getString(R.string.ok))
                        .build(), null);
            }
        } else if (result.getAllElements().isEmpty() && !shouldShowNoResultsForNoConnection()) {
            // For an empty page where no retry started, a filter with exactly one fully translated
            // language gets a card that offers all languages; otherwise the map tab shows a plain
            // message.
            final OoiDataSource dataSource = getListDataSource();

            boolean showMapMessage = getNavigationView().isSelected("navigation_item_map");

            if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
                final FilterQueryX filterQuery = ((FilterSource) dataSource).getFilterQuery();

                // Offer to remove the "translated" filter if the results dropped to 0 because of it.
                final Set<String> languages = filterQuery.getFullyTranslatedLanguages();
                if (languages != null && languages.size() == 1) {
                    noResultsView.getText().setText(R.string.no_results);
                    noResultsView.getAction().setText(R.string.filter_allLanguages);
                    noResultsView.getAction().setVisibility(View.VISIBLE);
                    noResultsView.getAction().setOnClickListener(this::onNoResultsActionClick);
                    noResultsView.setVisibility(View.VISIBLE);
                    showMapMessage = false;
                }
            }

            if (showMapMessage) {
                // A bounding-box filter gets the map-specific message; others get the generic
                // no-results text.
                final int noResultsMessageId = hasBoundingBoxFilter() ?
                        R.string.map_generic_option_no_result_message :
                        R.string.no_results;
                noResultsView.getText().setText(noResultsMessageId);
                noResultsView.getAction().setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
            }
        }

        // Navigation is refreshed before the superclass handles the result.
        refreshNavigation();

        super.onItemsLoaded(instance, result);
    }

    private void onNoResultsActionClick(View view) {
        // Drops the translated-language constraint and searches without reapplying the preference,
        // which would otherwise add the constraint back.
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterQueryX filterQuery = ((FilterSource) dataSource).getFilterQuery();
            final FilterQueryX filterQueryX = filterQuery.newBuilder().fullyTranslatedLanguage(null).build();
            searchWithoutTranslationPreference(filterQueryX, getNavigationView().getSelectedTag());
            noResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * This check has a side effect. For a filter whose box equals the one in the arguments, it
     * starts a new search over a changed area and returns true; otherwise it returns false without
     * searching.
     */
    private boolean
    shouldShowNoResultsForNoConnection() {
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            FilterQueryX filterQueryX = ((FilterSource) dataSource).getFilterQuery();
            if (filterQueryX.getBoundingBox() == null || !hasSameBoundingBox()) {
                return false;
            }

            // small bounding boxes are padded, larger ones are dropped
            BoundingBox bounds = null;
            // Boxes narrower than 50km are padded through the builder with 10000; wider ones are
            // removed. So a 30km box grows, while an 80km box turns into a search with no box.
            final double width = GeoUtils.getWidthInKm(filterQueryX.getBoundingBox());
            if (width < 50.0) {
                bounds = filterQueryX.getBoundingBox().newBuilder()
                        .padding(10000L)
                        .build();
            }

            filterQueryX = filterQueryX.newBuilder()
                    .boundingBox(bounds)
                    .build();

            searchWithoutTranslationPreference(filterQueryX, getNavigationView().getSelectedTag());
            return true;
        }
        return false;
    }

    /**
     * Repository lists use the inherited index; all other sources use a fixed 25.
     */
    @Override
    protected int getDefaultSnippetIndex() {
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            return super.getDefaultSnippetIndex();
        }
        return 25;
    }

    @Override
    protected BoundingBox computeBoundingBox(PagedResult<OoiSnippet> snippets) {
        final OoiDataSource dataSource = getListDataSource();
        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterQueryX filterQuery = ((FilterSource) dataSource).getFilterQuery();
            if (filterQuery.getQuery() == null && (filterQuery.getBoundingBox() != null || filterQuery.getRegions() != null && !filterQuery.getRegions().isEmpty())) {
                return null;
            }
        }

        return super.computeBoundingBox(snippets);
    }

    @Override
    protected void refreshNavigation() {
        // a filter that can't be shown on the map switches to the list
        if (!updateFilterPanelBehavior()) {
            getNavigationView().select("item_list", true);
        }
        // The forced list selection happens before the superclass refreshes navigation.
        super.refreshNavigation();
    }

    @Override
    protected void onSheetStateChanged(boolean collapsed) {
        super.onSheetStateChanged(collapsed);

        if (!LayoutBuilder.isDarkMode(requireContext())) {
            return;
        }

        if (travelGuideButton != null) {
            travelGuideButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(),
                    collapsed ? R.color.oa_gray_3f : R.color.oa_white));
        }
    }

    @Override
    public void onMapFullscreenChanged(@NonNull MapFragment instance, @NonNull MapFragment.FullscreenAction state) {
        super.onMapFullscreenChanged(instance, state);

        switch (state) {
            case MAP_SCROLL_END:
            case MAP_SCALE_END:
                cameraMoved = true;
                break;
            case CAMERA_IDLE:
                runOnMap(this::onMapCameraChanged);
                break;
            case DOWNLOAD_SHOW:
            case FULLSCREEN_ENABLED:
                searchFragment.clearSearchText();
                break;
            case OFFLINE_SAVING_AVAILABLE:
                setListInteractive(true);
                break;
            case OFFLINE_SAVING_UNAVAILABLE:
                setListInteractive(false);
                break;
        }
    }

    /**
     * Stores the rounded zoom and requests the host's navigation config, leaving the result
     * unused. A zoom change requests it immediately; a gesture can request it once more only when
     * the zoom did not change, so each camera idle requests it at most once.
     */
    private void onMapCameraChanged(MapInteraction mapInteraction) {
        boolean zoomChanged = false;
        if ((int) Math.round(mapInteraction.getZoom()) != zoomLevel) {
            zoomChanged = true;
        }

        zoomLevel = (int) Math.round(mapInteraction.getZoom());

        final NavigationHost navHost = getNavigationHost();
        if (zoomChanged && navHost != null) {
            navHost.getNavigationConfig();
        }

        // The flag is cleared before searching, so a later idle without a gesture does not repeat
        // the search or the regions request.
        if (cameraMoved) {
            final BoundingBox boundingBox = mapInteraction.getVisibleBoundingBox();
            cameraMoved = false;
            final OoiDataSource dataSource = getListDataSource();

            // On the map tab with no snippet shown, an active filter is re-run for the new visible
            // box without the translation preference.
            if ("navigation_item_map".equals(getNavigationView().getSelectedTag()) && !isSnippetShown() &&
                    dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
                searchWithoutTranslationPreference(((FilterSource) dataSource).getFilterQuery().newBuilder()
                        .boundingBox(boundingBox)
                        .build(), getNavigationView().getSelectedTag());
            }

            // A true result means the travel guide state should be refreshed; see
            // updateRegionsForBounds.
            if (updateRegionsForBounds(boundingBox)) {
                if (!zoomChanged && navHost != null) {
                    navHost.getNavigationConfig();
                }
            }
        }
    }

    /**
     * Without a list, a valid box starts a regions request whose results arrive in onUpdate or
     * onError, and the result is the inverse of the button's clickability. With a list, the
     * requester is cancelled and dropped, the region cleared, and the clickability returned.
     */
    private boolean updateRegionsForBounds(BoundingBox visibleBoundingBox) {
        if (travelGuideButton == null) {
            return false;
        }
        boolean showRegion = travelGuideButton.isClickable();

        if (!hasListFragment()) {
            if (visibleBoundingBox != null && visibleBoundingBox.isValid()) {
                if (regionsRequester == null) {
                    regionsRequester = new RegionsRequester(getOax().search());
                }
                final RegionsQuery query = RegionsQuery.builder().boundingBox(visibleBoundingBox).build();

                regionsRequester.query(query, regionsQuery ->
                        isQueryCovered(query, regionsQuery), this);
            }
            showRegion = !showRegion;
        } else {
            if (regionsRequester != null) {
                regionsRequester.cancel();
                regionsRequester = null;
            }
            visibleRegion = null;
        }

        return showRegion;
    }

    /**
     * Compares a previous regions query with the new one by bbox diagonals. No previous query,
     * missing boxes or no overlap give true. Otherwise, with intersection diagonal d and previous
     * diagonal D, it returns d >= D or d/D < 0.7; for example, D=10 and d=8 give false, d=6 gives
     * true.
     */
    private static boolean isQueryCovered(@NonNull RegionsQuery currentQuery, @Nullable RegionsQuery regionsQuery) {
        if (regionsQuery == null ||
                regionsQuery.getBoundingBox() == null ||
                currentQuery.getBoundingBox() == null) {
            return true;
        } else {
            BoundingBox common = regionsQuery.getBoundingBox().intersect(currentQuery.getBoundingBox());
            if (common == null) {
                return true; // No part of the current query bounding box is covered
            } else {
                double newQueryArea = GeoDistance.diagonal(BoundingBoxConverter.toMapBounds(common));
                double oldQueryArea = GeoDistance.diagonal(BoundingBoxConverter.toMapBounds(regionsQuery.getBoundingBox()));

                return newQueryArea >= oldQueryArea || newQueryArea / oldQueryArea < 0.7;
            }
        }
    }

    @Override
    public void onError() {
        if (isDetached() || isStateSaved() || getNavigationHost() == null) {
            return;
        }

        visibleRegion = null;
        getNavigationHost().getNavigationConfig();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onUpdate(Object regions) {
        // The requester reports an untyped object, which is cast to a list of regions here.
        setRegions((List<GeoRegion>) regions);
    }

    public void setRegions(List<GeoRegion> foundRegions) {
        if (isDetached() || isStateSaved() || getNavigationHost() == null) {
            return;
        }

        // The first region found wins; a null or empty list clears it.
        if (foundRegions != null && !foundRegions.isEmpty()) {
            visibleRegion = foundRegions.get(0);
        } else {
            visibleRegion = null;
        }

        getNavigationHost().getNavigationConfig();
    }

    @Override
    public void onSearchStateChanged(SearchFragment sender, SearchFragment.SearchEvent state) {
        if (!FragmentExtensionsKt.isFragmentSafe(this)) {
            return;
        }
        switch (state) {
            case EXPANDED:
            case COLLAPSED:
                applyToolbarInsets(!sender.isExpanded() ?
                        sender.getActionMenu() :
                        null);
                break;

            case OPEN:
                // A shown card would lie over the suggestions, so it closes as a new search closes it.
                closeSnippet();
                // Suggestions are reset only while the child back stack is empty, so reopening
                // over an existing entry keeps the earlier suggestions.
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    suggestFragment.resetSuggestions();
                }
                // Showing the panel is pushed under the suggestion tag, so Back hides it and the
                // BackStackListener sees the change.
                getChildFragmentManager().beginTransaction()
                        .show(suggestFragment)
                        .addToBackStack(SUGGEST_FRAGMENT_TAG)
                        .commit();
                hideBottomBar();
                break;
            case CLOSE:
                final OoiDataSource dataSource = getListDataSource();
                // On close, a list that still carries search text while the field is empty is
                // re-run without the text, keeping its other filter settings.
                if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
                    final FilterSource filterSource = (FilterSource) dataSource;
                    if (filterSource.getFilterQuery() != null &&
                            filterSource.getFilterQuery().getQuery() != null &&
                            !searchFragment.hasQuery()) {
                        final FilterQueryX.Builder filterQueryXBuilder = filterSource.getFilterQuery().newBuilder();
                        searchWithoutTranslationPreference(filterQueryXBuilder.query(null)
                                .build(), getNavigationView().getSelectedTag());
                    }
                } else if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
                    final RepositorySnippetSource repositorySnippetSource = (RepositorySnippetSource) dataSource;
                    final RepositoryQuery query = repositorySnippetSource.getQuery();
                    if (query.mFilterQuery != null &&
                            query.mFilterQuery.getQuery() != null &&
                            !searchFragment.hasQuery()) {
                        final FilterQueryX.Builder filterQueryXBuilder = query.mFilterQuery.newBuilder();
                        searchWithRepository(query.newBuilder()
                                .filterQuery(filterQueryXBuilder.query(null).build())
                                .build(), getNavigationView().getSelectedTag());
                    }
                }
                // The panel is hidden in every CLOSE case, and the bottom bar is recomputed.
                hideFragment(suggestFragment, SUGGEST_FRAGMENT_TAG);
                hideBottomBar();
                break;
            case MENU:
                // The menu icon resets navigation for a bottom bar item, closes the module when
                // the back stack is empty, and otherwise pops one entry.
                if (isBottomBarItem()) {
                    final NavigationHost navigationHost = getNavigationHost();
                    if (navigationHost != null) {
                        navigationHost.resetNavigation();
                    }
                } else if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    close();
                } else {
                    getChildFragmentManager().popBackStack();
                }
                break;
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_download_inactive) {
            MembershipGate.observeOfflineStorageOrPro(this, this::showDownloadZoomHint);
            return true;
        } else if (item.getItemId() == R.id.item_download) {
            MembershipGate.observeOfflineStorageOrPro(this, this::onSaveOfflineClicked);
            return true;
        }
        return super.handleMenuItem(item);
    }

    private kotlin.Unit showDownloadZoomHint(Boolean hasOfflineStorage) {
        // Users who can save offline see a zoom hint toast near the top; others see the
        // save-offline help page when the pro upgrade is enabled, and otherwise an error is
        // logged.
        if (hasOfflineStorage || getResources().getBoolean(R.bool.destination_app__enabled)) {
            final Toast toast = Toast.makeText(getContext(), R.string.alert_offline_download_zoom, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.dpToPixelSize(requireContext(), 80.0F));
            toast.show();
        } else {
            if (PurchaseSettings.isProUpgradeEnabled(requireContext())) {
                final KnowledgePageFragment.Config config = new KnowledgePageFragment.Config(NavigationHelper.HelpPage.SAVE_OFFLINE);
                NavigationHelper.showKnowledgePage(this, config);
            } else {
                DebugLog.logError(getClass().getName(), "Users should not have the UI option to download items, please check this!");
            }
        }

        return kotlin.Unit.INSTANCE;
    }

    private kotlin.Unit onSaveOfflineClicked(Boolean hasOfflineStorage) {
        // When the save service is already running, the offline dialog activity opens instead of a
        // new saving screen.
        if (hasOfflineStorage || getResources().getBoolean(R.bool.destination_app__enabled)) { // can save offline maps
            if (!SaveOfflineService.isRunning()) {
                getHostCallbacks().showFragment(MapSavingFragment.onAddNewClick());
            } else if (getContext() != null) {
                getContext().startActivity(IntentFactory.createOfflineDialogIntent(getContext()));
            }
        } else {
            if (PurchaseSettings.isProUpgradeEnabled(requireContext())) {
                final KnowledgePageFragment.Config config = new KnowledgePageFragment.Config(NavigationHelper.HelpPage.SAVE_OFFLINE);
                NavigationHelper.showKnowledgePage(this, config);
            } else {
                DebugLog.logError(getClass().getName(), "Users should not have the UI option to download items, please check this!");
            }
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Puts the text into the current filter or repository query, keeping its other settings and
     * the selected tab. With no list yet, a text-only filter search opens the list tab.
     */
    public void submitQuery(SearchFragment sender, String query) {
        final OoiDataSource dataSource = getListDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER) {
            final FilterSource filterSource = (FilterSource) dataSource;
            final FilterQueryX filterQueryX = filterSource.getFilterQuery().newBuilder().query(query).build();
            searchWithoutTranslationPreference(filterQueryX, getNavigationView().getSelectedTag());
        } else if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            final RepositorySnippetSource repositorySnippetSource = (RepositorySnippetSource) dataSource;
            final RepositoryQuery repositoryQuery = repositorySnippetSource.getQuery();

            final FilterQueryX.Builder filterQueryXBuilder = repositoryQuery.mFilterQuery != null ?
                    repositoryQuery.mFilterQuery.newBuilder() :
                    FilterQueryX.builder();

            searchWithRepository(repositoryQuery.newBuilder()
                    .filterQuery(filterQueryXBuilder.query(query).build())
                    .build(), getNavigationView().getSelectedTag());
        } else {
            searchWithFilter(FilterQueryX.builder().query(query).build(), "item_list", true);
        }
    }

    @Override
    public void onSearchQueryChanged(SearchFragment sender, String query) {
        if (suggestFragment != null) {
            suggestFragment.setQuery(query);
        }
    }

    @Override
    public void onLoadingChanged(SuggestFragment ooiSuggestList, boolean visible) {
        // Progress shows while suggestions load and are visible, or whenever shouldShowSearchBar
        // is true.
        searchFragment.setProgressVisible(visible && !ooiSuggestList.isHidden() || shouldShowSearchBar());
    }

    @Override
    public void onCoordinateSuggestionPicked(SuggestFragment ooiSuggestList, CoordinateSuggestion suggestion) {
        closeSnippet();
        searchFragment.clearSearchText();
        getNavigationView().select("navigation_item_map", true);
        getViewModel().showCoordinateSuggestion(suggestion);
    }

    @Override
    public void onLocationSuggestionPicked(SuggestFragment ooiSuggestList, LocationSuggestion suggestion) {
        closeSnippet();
        searchFragment.clearSearchText();
        getNavigationView().select("navigation_item_map", true);
        getViewModel().showLocationSuggestion(suggestion);
    }

    @Override
    public void onSearchSuggestionPicked(SuggestFragment ooiSuggestList, SearchSuggestion suggestion) {
        closeSnippet();
        submitQuery(searchFragment, suggestion.getTitle());
    }

    @Override
    public void onOoiSuggestionPicked(SuggestFragment ooiSuggestList, OoiSuggestion suggestion) {
        final OoiDataSource dataSource = getListDataSource();

        if (dataSource != null && dataSource.getType() == OoiDataSource.DataSourceType.FILTER && suggestion.getType() == Suggestion.Type.REGION) {
            final SnippetListFragment snippetListFragment = getListFragment();
            final Bundle arguments = snippetListFragment != null ? snippetListFragment.getArguments() : null;
            final SnippetListFragment.SnippetListBuilder snippetListBuilder = arguments != null ?
                    SnippetListFragment.newInstance(arguments) :
                    null;

            if (snippetListBuilder != null) {
                final FilterSource source = (FilterSource) dataSource;

                arguments.putAll(snippetListBuilder.setFilterQuery(source.getFilterQuery().newBuilder()
                                .region(suggestion.getId())
                                .boundingBox(null)
                                .build())
                        .buildArguments());
                snippetListFragment.setArguments(arguments);
                snippetListFragment.reload();
            }
        }

        closeSnippet();
        searchFragment.clearSearchText();
        getNavigationView().select("navigation_item_map", true);
        getViewModel().showOoiSuggestion(suggestion);
    }

    @Override
    public void onEnterCoordinatesSuggestionPicked(SuggestFragment ooiSuggestList, EnterCoordinatesSuggestion suggestion) {
        // The user is observed with the suggestion fragment as owner, and onUserLoaded decides
        // what opens.
        MembershipGate.observeUser(ooiSuggestList, user -> onUserLoaded(ooiSuggestList, user));
    }

    /**
     * Logged-out users get the login screen, pro users get the coordinates screen at the last
     * known location, and everyone else gets the coordinates paywall.
     */
    @Nullable
    private kotlin.Unit onUserLoaded(@NonNull SuggestFragment ooiSuggestList, @Nullable User user) {
        hideKeyboard();
        closeSnippet();
        searchFragment.clearSearchText();

        if (user == null) {
            NavigationHelperKt.showDefaultLogin(ooiSuggestList);
        } else if (user.getMembership() != null && user.getMembership().isProUser()) {
            getHostCallbacks().addFragment(CoordinatesFragment.newInstance(CoordinatesFragment.ActionType.SHOW_ON_MAP, LocationProvider.getLastLocation(requireContext())), null);
        } else {
            showDialog(CoordinatesPaywall.getInstance(), null);
        }

        return null;
    }

    /**
     * Used where the query already carries, or deliberately lacks, the translated-language
     * setting, which applyTranslationPreference would otherwise overwrite.
     */
    private void searchWithoutTranslationPreference(FilterQueryX filterQueryX, String navigationItemTag) {
        searchWithFilter(filterQueryX, navigationItemTag, false);
    }

    /**
     * Keeps the start index and count of the previous source. setQueryText runs after
     * showSnippetList, which clears the text, so the field ends up showing the query.
     */
    private void searchWithFilter(FilterQueryX filterQueryX, String navigationItemTag, boolean applyPreference) {
        if (applyPreference) {
            filterQueryX = applyTranslationPreference(filterQueryX);
        }
        final OoiDataSource old = getListDataSource();
        final OoiDataSource filterSource = new FilterSource(filterQueryX);

        if (old != null) {
            filterSource.setStartIndex(old.getStartIndex());
            filterSource.setCount(old.getCount());
        }

        showSnippetList(filterSource, navigationItemTag);
        searchFragment.setQueryText(filterQueryX.getQuery());
    }

    /**
     * Same flow as searchWithFilter for repository queries, without applying the translation
     * preference.
     */
    private void searchWithRepository(RepositoryQuery repositoryQuery, String navigationItemTag) {
        final OoiDataSource old = getListDataSource();
        final OoiDataSource repoDataSource = new RepositorySnippetSource(repositoryQuery);

        if (old != null) {
            repoDataSource.setStartIndex(old.getStartIndex());
            repoDataSource.setCount(old.getCount());
        }
        showSnippetList(repoDataSource, navigationItemTag);
        searchFragment.setQueryText(repositoryQuery.mFilterQuery != null ? repositoryQuery.mFilterQuery.getQuery() : "");
    }

    /**
     * Without a list fragment, a new one fades in on a new back stack entry. An existing one gets
     * its arguments replaced and reloads, unless its state is already saved. Then the tab is
     * selected, the content layout refreshed and the navigation config requested.
     */
    private void showSnippetList(OoiDataSource dataSource, String navigationItemTag) {
        if (!FragmentExtensionsKt.isFragmentSafe(this)) {
            return;
        }
        searchFragment.clearSearchText();
        searchFragment.requestSearchFocus();

        final SnippetListFragment listFragment = getListFragment();
        if (listFragment == null) {
            final SnippetListFragment newListFragment = SnippetListFragment.builder()
                    .dataSource(dataSource)
                    .createFragment();
            newListFragment.setEnterTransition(new Fade());
            registerListFragment(newListFragment);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_list, newListFragment, "ooi_list_fragment")
                    .addToBackStack(null)
                    .commit();
        } else {
            final Bundle arguments = listFragment.getArguments();
            if (arguments != null && !listFragment.isStateSaved()) {
                arguments.putAll(SnippetListFragment.builder()
                        .dataSource(dataSource)
                        .buildArguments());
                listFragment.setArguments(arguments);
                registerListFragment(listFragment);
                listFragment.reload();
            }
        }

        if (!getNavigationView().isSelected(navigationItemTag)) {
            getNavigationView().select(navigationItemTag, true);
        }
        updateContentLayout(true);
        final NavigationHost navigationHost = getNavigationHost();
        if (navigationHost != null) {
            navigationHost.getNavigationConfig();
        }
    }

    /**
     * Adds a translation filter preference based on the users accountSettings.
     * <p>
     * If the current user has not disabled un-translated items, the filter will return all elements (show all).
     * When the user elects to hide un-translated elements then we avoid to show them by creating a filter string
     * that requires translations matching the current system language.
     * </p>
     *
     * @param filterQueryX the filterQueryX object
     * @return a new filter query with the translation preference applied
     */
    private FilterQueryX applyTranslationPreference(FilterQueryX filterQueryX) {
        final UserProfileLiveData userProfileLiveData = UserProfileLiveData.Companion.getInstance(requireActivity().getApplication());
        final User user = userProfileLiveData.getValue();
        if (user != null && user.getAccountSettings() != null &&
                user.getAccountSettings().getTranslationPreference() == TranslationPreference.HIDE_UNTRANSLATED) {
            // Only HIDE_UNTRANSLATED sets a language, which is read from the
            // app__system_language_code string resource.
            final String systemLanguageAsIso = requireContext().getResources().getString(R.string.app__system_language_code);
            return filterQueryX.newBuilder().fullyTranslatedLanguage(systemLanguageAsIso).build();
        } else {
            // clear existing setting as user has opted-out of filtering
            return filterQueryX.newBuilder().fullyTranslatedLanguage("").build();
        }
    }

    @Override
    public void onSnippetShown(MapSnippetFragment instance, OoiSnippet snippet) {
        // pendingReload stays set until onSnippetShownAnimated clears it; getDefaultMapConfig
        // hides the pro button in the meantime.
        pendingReload = getViewModel().hasSelectedSnippet();
        super.onSnippetShown(instance, snippet);
    }

    @Override
    public void onSnippetChanged(MapSnippetFragment instance, OoiSnippet snippet) {
        pendingReload = getViewModel().hasSelectedSnippet();
        super.onSnippetChanged(instance, snippet);
    }

    @Override
    public void onSnippetShownAnimated(MapSnippetFragment instance, OoiSnippet snippet, boolean shownCompletely) {
        pendingReload = false;
        super.onSnippetShownAnimated(instance, snippet, shownCompletely);
    }

    /**
     * Shared builder for both card buttons, which start transparent and unclickable until
     * getDefaultMapConfig fades them in. Content padding is 0.75dp with an icon and 2dp without,
     * and a stringId of 0 leaves the text unset.
     */
    private CardTextView createTravelGuideButton(int stringId, int cardColorId, int textColorId, int drawableId) {
        final CardTextView button = new CardTextView(getContext());
        button.getTextView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (stringId != 0) {
            button.setText(getString(stringId));
        }
        button.setCardBackgroundColor(ContextCompat.getColor(requireContext(), cardColorId));
        button.setTextColor(ContextCompat.getColor(requireContext(), textColorId));
        button.setUseCompatPadding(true);
        button.setCardElevation(DisplayUtils.dpToPixelSize(requireContext(), 4.0F));
        button.setRadius(DisplayUtils.dpToPixelSize(requireContext(), 16.0F));
        if (drawableId != 0) {
            button.setImageResource(drawableId);
            button.setContentPadding(0, DisplayUtils.dpToPixelSize(requireContext(), 0.75F), 0,
                    DisplayUtils.dpToPixelSize(requireContext(), 0.75F));
        } else {
            button.setContentPadding(0, DisplayUtils.dpToPixelSize(requireContext(), 2.0F), 0,
                    DisplayUtils.dpToPixelSize(requireContext(), 2.0F));
        }
        button.setAlpha(0.0F);
        button.setClickable(false);
        return button;
    }

    /**
     * Wrap-content CoordinatorLayout params with the given gravity; margins are read as left, top,
     * right, bottom, so the array needs four entries.
     */
    private ViewGroup.MarginLayoutParams createLayoutParams(int gravity, int[] margins) {
        final CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;
        layoutParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
        return layoutParams;
    }

}
