package com.zendelix.showcase.search.filter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.DividerConfig;
import com.zendelix.showcase.framework.adapter.DividerDecoration;
import com.zendelix.showcase.framework.views.ChipView;
import com.zendelix.showcase.map.overlay.PagedResult;
import com.zendelix.units.PlaceholderBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Fragment that displays the filter items of an {@link OoiDataSource} as chips
 * in a horizontal {@link RecyclerView}, together with a header text and a filter button.
 *
 * The titles of selected chips are cached by their query string and kept across
 * saved instance states, so that they are restored when the items are rebuilt.
 */
public class FilterPanelFragment extends BaseFragment implements FilterChipAdapter.FilterChipListener {

    private FilterChipAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Data source the filter items are built from
     */
    private OoiDataSource dataSource;
    private PagedResult<OoiSnippet> ooiResults;

    /**
     * Caches the text result of an OoiDataSource after filters have been
     * activated, to restore the correct state when leaving & re-entering
     * the {@link FilterPanelFragment}.
     */
    private HashMap<String, String> itemTextCache;

    private TextView countView;

    private ChipView filterButton;

    /**
     * Notified of selected and removed chips and of clicks on the filter button.
     */
    @BaseFragment.HostScope
    private FilterPanelListener listener;

    /**
     * Override the string that is displayed above the filter results (which is
     * "N Results" by default).
     */
    private String staticHeaderText;

    private boolean hideFilterButton;

    public interface FilterPanelListener {
        void onFilterSelected(FilterItem item);
        void onFilterButtonClicked();
    }

    /**
     * Create a new FilterPanelFragment.
     *
     * @param hideFilterButton       if true, hides the filter button
     * @param panelCustomHeaderTitle a custom header title to display above the
     *                               filter panel. If this is an empty string, the
     *                               header will be hidden. If this is null, the header
     *                               will contain the count of results.
     */
    public static FilterPanelFragment newInstance(boolean hideFilterButton, String panelCustomHeaderTitle) {
        Bundle args = new Bundle();
        args.putBoolean("hide_filter_button", hideFilterButton);
        args.putString("static_header_text", panelCustomHeaderTitle);

        FilterPanelFragment fragment = new FilterPanelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache only survives recreation through this bundle entry; when there is no saved
        // state it starts empty, and the cast assumes the entry was written by onSaveInstanceState
        // as a HashMap.
        itemTextCache = (savedInstanceState != null) ? (HashMap<String, String>) savedInstanceState.getSerializable("item_text_cache") : new HashMap<>();

        if (getArguments() != null) {
            // A null header text means "show the result count", so null is kept as the default
            // rather than an empty string, which would hide the header.
            staticHeaderText = getArguments().getString("static_header_text", null);
            hideFilterButton = getArguments().getBoolean("hide_filter_button", false);
        } else {
            staticHeaderText = null;
            hideFilterButton = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_filter_panel, inflater, container);

        // Exclude the whole panel area from system gestures.
        // Requires API >= 29 (Android 10).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The exclusion rect is recomputed on every layout change, so it follows the panel's
            // current size rather than its size at inflation.
            layoutHolder.getView().addOnLayoutChangeListener(
                    (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                            updateGestureExclusion(view, left, top, right, bottom, oldLeft, oldTop,
                                    oldRight, oldBottom));
        }

        countView = layoutHolder.findView(R.id.filter_panel_text_count);

        filterButton = layoutHolder.findView(R.id.filter_panel_filter_button);
        filterButton.setOnClickListener(this::onFilterButtonClick);

        filterButton.setVisibility(View.VISIBLE);

        recyclerView = layoutHolder.findView(R.id.filter_panel_recycler_view);

        adapter = new FilterChipAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Max zero for view type 0 means chip views of that type are never reused from the pool,
        // so every bind gets a freshly created chip.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new DividerDecoration(DividerConfig.builder()
                .size(8)
                .build(getContext())));

        // Only a non-null static text is applied here; with null, refreshItems fills in the result
        // count instead.
        if (staticHeaderText != null) {
            if (staticHeaderText.isEmpty()) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setVisibility(View.VISIBLE);
                countView.setText(staticHeaderText);
            }
        }

        if (hideFilterButton) {
            filterButton.setVisibility(View.GONE);
            View containerView = (View) filterButton.getParent();
            // With the filter button gone, the start padding of its container and the start margin
            // of the list are dropped, and the list takes the horizontal activity margin as its
            // own start padding so the chips still line up with the screen edge.
            containerView.setPaddingRelative(0, containerView.getPaddingTop(), containerView.getPaddingEnd(), containerView.getPaddingBottom());
            recyclerView.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), recyclerView.getPaddingTop(), recyclerView.getPaddingEnd(), recyclerView.getPaddingBottom());
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            marginLayoutParams.setMarginStart(0);
            recyclerView.setLayoutParams(marginLayoutParams);
        }

        // Items set through setData before the view existed are shown here, because setData only
        // refreshes once the fragment is added.
        refreshItems();

        return layoutHolder.getView();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void updateGestureExclusion(@NonNull View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The rect is in the view's own coordinates, so it starts at 0,0; a 300x48 layout from
        // left 10 to right 310 gives Rect(0, 0, 300, 48).
        v.setSystemGestureExclusionRects(CollectionUtils.wrap(new Rect(0, 0, right - left, bottom - top)));
    }

    private void onFilterButtonClick(View view) {
        if (listener != null) {
            listener.onFilterButtonClicked();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("item_text_cache", itemTextCache);
    }

    public void setData(OoiDataSource ooiDataSource, PagedResult<OoiSnippet> ooiResults) {
        this.dataSource = ooiDataSource;
        this.ooiResults = ooiResults;
        // Before the fragment is added only the data is stored; onCreateView draws it later.
        if (isAdded()) {
            refreshItems();
        }
    }

    private void refreshItems() {
        final Context context = getContext();
        // Without a context neither the header text nor the filter items can be built, so nothing
        // is updated.
        if (context == null) {
            return;
        }

        // A zero or missing total hides the header instead of showing "0 results".
        if (staticHeaderText == null) {
            if (ooiResults == null) {
                countView.setVisibility(View.GONE);
                countView.setText("");
            } else if (ooiResults.getPager().getTotalCount() == 0) {
                countView.setVisibility(View.GONE);
                countView.setText("");
            } else {
                countView.setVisibility(View.VISIBLE);
                countView.setText(PlaceholderBuilder.ofQuantity(context, R.plurals.results_quantity, ooiResults.getPager().getTotalCount()).getText());
            }
        }

        final OoiDataSource ooiDataSource = this.dataSource;
        if (ooiDataSource != null) {
            final List<FilterItem> filterItems = FilterItemFactory.createItems(context, ooiDataSource, ooiResults);
            // Add back the cached item texts so the new items keep their titles
            pruneItemTexts(filterItems);

            adapter.setItems(filterItems);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // Scrolls so the last inactive chip sits at the start; with no inactive chips the
                // position is clamped to 0.
                layoutManager.scrollToPositionWithOffset(Math.max(0, adapter.countInactive() - 1), 0);
            }
        } else {
            DebugLog.logError(this.getClass().getName(),
                    "FilterPanelFragment#setData() was called with a null OoiDataSource");
        }
    }

    /**
     * Gives each item whose query string matches a cache key the cached title, and drops cache
     * entries whose query no longer matches any item, so the cache never grows beyond the current
     * items.
     */
    private void pruneItemTexts(List<FilterItem> filterItems) {
        Iterator<Map.Entry<String, String>> iterator = itemTextCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();

            boolean found = false;
            for (FilterItem item : filterItems) {
                if (entry.getKey().equals(item.toQueryString())) {
                    found = true;
                    // Replace the filter item's title by its cached one
                    item.setTitle(entry.getValue());
                    break;
                }
            }

            if (!found) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onChipSelected(FilterItem item) {
        if (listener != null) {
            // Selecting a chip collapses the adapter to its inactive chips before the listener
            // rebuilds the data.
            adapter.keepInactiveOnly();

            // Save this filter text including results for later display
            itemTextCache.put(item.toQueryString(), item.getTitle());

            // Forward the selected chip
            listener.onFilterSelected(item);
        }
    }

    @Override
    public void onChipRemoved(FilterItem item) {
        if (listener != null) {
            // A removal is reported through the same callback as a selection; the listener tells
            // them apart by the item's state.
            listener.onFilterSelected(item);
        }
    }

    /**
     * Get the adapter of the filter chips.
     *
     * @return a {@link FilterChipAdapter}
     */
    public FilterChipAdapter getAdapter() {
        return adapter;
    }
}
