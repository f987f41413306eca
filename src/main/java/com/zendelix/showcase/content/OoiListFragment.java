/*
 * Shows a paged list of identifiable items in a RecyclerView, with subclasses supplying the view
 * model, the adapter and whether ads may appear. onCreate restores the saved highlight and scroll
 * state and creates the view model. onCreateView builds the list and a fresh adapter, carrying
 * items over from the previous one. onActivityCreated then observes the user for the ad style and
 * the view model's paged data. Each emitted result goes through onPageLoaded, which stores the
 * pager, installs a paging callback, and switches between items, an error state and an empty view
 * or message.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.membership.OaxClientFragment;
import com.zendelix.showcase.map.overlay.PagedResult;
import com.zendelix.showcase.livedata.PagedLiveData;
import com.zendelix.showcase.viewmodel.IdentifiableListViewModel;
import com.zendelix.showcase.viewmodel.UserViewModel3;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;
import com.zendelix.showcase.framework.AdMobVisibility;
import com.zendelix.showcase.framework.adapter.PagingAdapter;
import com.zendelix.showcase.framework.adapter.SelectedItemDecoration;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.List;

public abstract class OoiListFragment<T extends Identifiable, V extends SelectionAdapter<T>> extends OaxClientFragment
        implements Observer<PagedResult<T>> {

    /**
     * Pager from the latest result; the paging callback reads it to decide whether more pages
     * exist.
     */
    private Pager<T> pager;
    private IdentifiableListViewModel<T> dataSource;
    @Nullable
    private V adapter;
    private RecyclerView recyclerView;
    /**
     * Layout manager state, taken from the saved bundle or from the last onSaveInstanceState, and
     * applied once data arrives after a restore.
     */
    @Nullable
    private Parcelable recyclerState;
    /**
     * Root of the inflated layout; addEmptyView and removeEmptyView treat any child beyond its
     * first as an added empty or ad view.
     */
    private FrameLayout container;
    private SelectedItemDecoration highlightController;
    /**
     * True when the view was recreated from saved state and the scroll position has not been
     * restored yet; cleared after the first restore.
     */
    private boolean restoringState;
    /**
     * True from onCreateView until the first result is handled, so the first load never forces a
     * scroll to the top.
     */
    private boolean firstLoad;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing saved index falls back to -1, which this class uses to mean that no item is
        // highlighted.
        highlightController = new SelectedItemDecoration(getContext());
        if (savedInstanceState != null) {
            recyclerState = savedInstanceState.getParcelable("state_recycler_view");
            highlightController.setSelectedPosition(savedInstanceState.getInt("state_highlighted_item_index", -1));
        } else {
            recyclerState = null;
        }

        // The view model is created once per fragment instance here, not once per view, so it
        // outlives view recreation.
        dataSource = createDataSource();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoringState = savedInstanceState != null;
        firstLoad = true;

        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_pager_list, inflater, container);
        recyclerView = (RecyclerView) holder.findView(R.id.pager_list);

        recyclerView.setLayoutManager(createLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(highlightController);
        recyclerView.addItemDecoration(new SelectionAdapter.SelectionDecoration(recyclerView.getContext()));

        // The adapter field outlives a destroyed view, but a new adapter is still built for each
        // view. Copying the old items into it keeps the list filled until the next result arrives.
        if (adapter != null) {
            // An adapter already exists, so keep its current items
            List<T> members = adapter.getItems();

            // Now create the new adapter object
            adapter = createAdapter();

            // ...and set the items that have been assigned before
            adapter.setItems(members);
        } else {
            // Create the instance because it hasn't been created yet
            adapter = createAdapter();
        }

        // Adapter state is restored before the adapter is attached to the RecyclerView.
        if (savedInstanceState != null) {
            // Restore new adapter state
            adapter.restoreState(savedInstanceState);
        }

        recyclerView.setAdapter(adapter);

        this.container = (FrameLayout) holder.getView();
        return this.container;
    }

    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @CheckResult
    protected abstract IdentifiableListViewModel<T> createDataSource();

    protected abstract boolean shouldShowAds();

    @CheckResult
    @NonNull
    protected abstract V createAdapter();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on onCreateView having already created the adapter, which the fragment lifecycle
        // runs before this callback.
        adapter.setOax(getOa());

        DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
        // Item selection is enabled only when developer settings exist and ask for ooi ids to be
        // shown.
        adapter.setSelectionEnabled(developerSettings != null && developerSettings.shouldShowOoiIds());

        UserViewModel3 userViewModel = new ViewModelProvider(this).get(UserViewModel3.class);
        userViewModel.getUser().observe(getLifecycleOwner(), this::updateAdsForUser);

        // When no paged source exists for the arguments, nothing is observed and the adapter is
        // not set to BUSY.
        PagedLiveData<T> dataSource = this.dataSource.getDataSource(getArguments());
        if (dataSource != null) {
            adapter.setLoadingState(LoadingStateView.LoadingState.BUSY);
            dataSource.observe(getLifecycleOwner(), OoiListFragment.this);
        }
    }

    private void updateAdsForUser(User user) {
        // A null user or a null membership counts as not pro, so compact ads are used only for
        // confirmed pro members.
        boolean isPro = (user != null && user.getMembership() != null) && user.getMembership().isProUser();
        adapter.setCompactAds(isPro);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Drops the paging callback, which holds references to this fragment's pager,
            // RecyclerView and view model.
            adapter.setPagingCallback(null);
        }
    }

    @Override
    public void onChanged(@Nullable PagedResult<T> result) {
        onPageLoaded(result);
    }

    public void onPageLoaded(@NonNull PagedResult<T> result) {
        pager = result.getPager();

        if (getArguments() != null) {
            OoiDataSource ooiDataSource = getArguments().getParcelable("ooi_data_source");
            if (ooiDataSource != null) {
                // Stores the current pager back into the arguments, so later reads of
                // ooi_data_source return a source that carries it.
                getArguments().putParcelable("ooi_data_source", ooiDataSource.withPager(pager));
            }
        }

        // A new callback replaces the old one on every result. loadNextPage stops any running
        // scroll before restarting the view model, and does nothing once the pager has no next
        // page.
        adapter.setPagingCallback(new PagingAdapter.PagingCallback() {
            @Override
            public boolean hasMore() {
                return pager.hasNext();
            }

            @Override
            public void loadNextPage() {
                if (pager.hasNext()) {
                    if (recyclerView != null) {
                        recyclerView.stopScroll();
                    }

                    dataSource.start();
                }
            }
        });

        // Captured before setItems, so the scroll restore below can tell whether the adapter was
        // empty before this result.
        int countBefore = adapter.getDataCount();

        // A null current page is treated as a failed load: any empty view is removed and the
        // adapter shows its error state.
        if (result.getCurrentPage() == null) {
            adapter.setLoadingMessage(null);
            removeEmptyView();
            adapter.setLoadingState(LoadingStateView.LoadingState.ERRONEOUS);
        } else if (result.getCurrentPage().isEmpty() && result.getAllElements().isEmpty()) {
            // No results at all: a configured empty view is preferred. When createEmptyView
            // returns null, the adapter shows the empty message instead and an ad view is added to
            // the container.
            adapter.setItems(result.getAllElements());
            removeEmptyView();
            if (!addEmptyView()) {
                adapter.setLoadingMessage(getEmptyMessage());
                adapter.setLoadingState(LoadingStateView.LoadingState.IDLE_MESSAGE);
                showAdView();
            } else {
                adapter.setLoadingState(LoadingStateView.LoadingState.IDLE);
            }
        } else {
            removeEmptyView();

            adapter.setLoadingMessage(null);
            adapter.setItems(result.getAllElements());
            adapter.setLoadingState(LoadingStateView.LoadingState.IDLE);

            // A current page as large as all elements means the result holds only its first page.
            // For example, a reload returning 20 of 20 items scrolls to the top, while a next page
            // giving 20 of 40 keeps the position.
            if (!firstLoad && result.getCurrentPage().size() == result.getAllElements().size() && recyclerView != null) {
                // Start from the top

                if (!restoringState) {
                    recyclerView.scrollToPosition(0);
                }
            }

            // Restore scroll state
            if (countBefore == 0 && restoringState) {
                // Restored only when the adapter was empty before this result, and only once, so
                // later pages never jump back to the saved position.
                restoreScrollState();
                restoringState = false;
            }
        }

        // The subclass hook runs after every result, errors included, and before firstLoad is
        // cleared.
        onResultReceived(result);
        firstLoad = false;
    }

    private void showAdView() {
        // The ad view is a plain extra child of the container with 100 dp padding above and below,
        // so the next removeEmptyView removes it like an empty view.
        if (shouldShowAds()) {
            AdMobView adView = new AdMobView(requireContext());
            int paddingDp = DisplayUtils.dpToPixelSize(requireContext(), 100f);
            adView.setPaddingRelative(0, paddingDp, 0, paddingDp);
            container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            AdMobVisibility.applyToFragment(this, adView);
        }
    }

    protected void onResultReceived(PagedResult<T> result) {
    }

    /**
     * Returns true when an extra child already exists or a new empty view was added; it returns
     * false only when createEmptyView gives null.
     */
    private boolean addEmptyView() {
        boolean isEmpty = container.getChildCount() > 1;
        if (!isEmpty) {
            View emptyView = createEmptyView();
            if (emptyView != null) {
                container.addView(emptyView);
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    public boolean removeEmptyView() {
        // Removes only the last child, and only when more than one child exists, so the
        // container's first child is never removed.
        boolean viewRemoved = container.getChildCount() > 1;
        if (viewRemoved) {
            container.removeViewAt(container.getChildCount() - 1);
        }

        return viewRemoved;
    }

    public void reload() {
        // Does nothing when the view model has no source for the current arguments. The callback
        // is cleared and the items dropped before the old source is detached, so the list starts
        // empty for the new source.
        if (dataSource.hasDataSource(getArguments())) {
            adapter.setPagingCallback(null);
            adapter.clearItems();
            dataSource.detach(getLifecycleOwner());

            PagedLiveData<T> dataSource = this.dataSource.getDataSource(getArguments());
            if (dataSource != null) {
                adapter.setLoadingState(LoadingStateView.LoadingState.BUSY);
                dataSource.observe(getLifecycleOwner(), this);
            }
        }
    }

    public boolean isLoading() {
        return adapter != null && adapter.isBusy();
    }

    public boolean hasData() {
        return adapter != null && adapter.hasData();
    }

    public void scrollToItem(final T t) {
        final RecyclerView drawerView = getRecyclerView();
        if (drawerView != null) {
            V adapter = this.adapter;
            if (adapter != null) {
                // indexOfId gives -1 when the item is not in the adapter, and then no scroll
                // happens.
                int index = adapter.indexOfId(t.getId());
                if (index != -1) {
                    drawerView.scrollToPosition(index);
                }
            }
        }
    }

    public void setHighlightEnabled(boolean value) {
        highlightController.setEnabled(value);
        V adapter = this.adapter;
        if (adapter != null) {
            // Dispatch rebind for selected adapter.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null clears the highlight. The highlight is stored as an adapter position, not an id, so
     * after the items change it marks whatever item sits at that position.
     */
    public void highlightItem(@Nullable T t) {
        int selectedIndex;
        if (t == null) {
            selectedIndex = -1;
        } else {
            V adapter = this.adapter;
            selectedIndex = adapter != null ? adapter.indexOfId(t.getId()) : -1;

            RecyclerView drawerView = recyclerView;
            if (drawerView != null && selectedIndex != -1) {
                drawerView.scrollToPosition(selectedIndex);
            }
        }

        // Stored even when the item was not found, so an unknown item clears the highlight with
        // -1.
        highlightController.setSelectedPosition(selectedIndex);

        V adapter = this.adapter;
        if (adapter != null) {
            // Dispatch rebind for selected adapter.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when the item is in the adapter and its position equals the stored highlighted
     * position.
     */
    public boolean isHighlighted(T t) {
        int index = getAdapter().indexOfId(t.getId());
        return index != -1 && index == highlightController.getSelectedPosition();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_highlighted_item_index", highlightController.getSelectedPosition());
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Also cached in recyclerState, so restoreScrollState can reuse it if the view is
            // rebuilt while this fragment instance survives.
            recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("state_recycler_view", recyclerState);
        }

        // Also save adapter state
        if (adapter != null) {
            adapter.saveState(outState);
        }
    }

    protected void restoreScrollState() {
        // Does nothing unless a view, a saved state and a layout manager all exist.
        if (recyclerView != null && recyclerState != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
        }
    }

    /**
     * A pending scroll restore is applied after the first such call, as in onPageLoaded. Before
     * onCreateView has created an adapter, the call has no effect.
     */
    public void setItems(@NonNull List<T> members) {
        if (adapter != null) {
            adapter.setItems(members);

            if (restoringState) {
                restoreScrollState();
                restoringState = false;
            }
        }
    }

    /**
     * Both getters return the adapter's items, or a new empty list before any adapter exists,
     * never null.
     */
    @NonNull
    public List<T> getItems() {
        if (adapter != null) {
            return adapter.getItems();
        } else {
            return new ArrayList<>();
        }
    }

    @NonNull
    public List<T> getAllItems() {
        if (adapter != null) {
            return adapter.getItems();
        } else {
            return new ArrayList<>();
        }
    }

    @NonNull
    protected String getEmptyMessage() {
        // An empty_message argument overrides the default no_results text; without arguments, or
        // without that key, the default is used.
        String defaultMessage = getString(R.string.no_results);
        String message;
        if (getArguments() != null) {
            message = getArguments().getString("empty_message", defaultMessage);
        } else {
            message = defaultMessage;
        }

        return message;
    }

    /**
     * Reads the EmptyViewConfiguration stored under empty_view_configuration. The RecyclerView's
     * parent only supplies layout params, and addEmptyView attaches the result.
     */
    @Nullable
    protected View createEmptyView() {
        View view = null;
        if (getArguments() != null) {
            // If possible, inflate empty view configuration
            EmptyViewConfiguration configuration = getArguments().getParcelable("empty_view_configuration");
            if (configuration != null) {
                view = EmptyViewConfiguration.createView(this, configuration, (ViewGroup) getRecyclerView().getParent());
            }
        }

        // Null when there are no arguments or no configuration, which makes onPageLoaded fall back
        // to the empty message.
        return view;
    }

    protected IdentifiableListViewModel<T> getDataSource() {
        return dataSource;
    }

    @Nullable
    protected V getAdapter() {
        return adapter;
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected FrameLayout getContainer() {
        return container;
    }
}
