/*
 * Shows search suggestions in a vertical list and reports the one the user picks to a host
 * listener. newInstance packs the optional base query and three display flags into the arguments,
 * onCreate copies them into a fragment-scoped SuggestViewModel, and setQuery feeds typed text to
 * that view model. The view model's results and loading flag are observed from onActivityCreated.
 * Results go into the SuggestionAdapter and the header decoration is rebuilt, while loading
 * changes go to the listener. Taps come back from the adapter as onSuggestionSelected overloads.
 * These record analytics, tell the view model, then forward to the listener by suggestion type.
 */
package com.zendelix.showcase.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.viewmodel.SuggestViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.adapter.HeaderItemDecoration;

public class SuggestFragment extends BaseFragment implements SuggestionAdapter.SuggestionClickListener {

    /**
     * Obtained through ViewModelProvider with this fragment as owner, so it outlives configuration
     * changes. The flags and base query are pushed onto it again in every onCreate.
     */
    private SuggestViewModel viewModel;
    private SuggestionAdapter adapter;

    private RecyclerView recyclerView;

    @Nullable
    private HeaderItemDecoration itemDecoration;

    @HostScope
    private SuggestListener listener;

    /**
     * Receives one callback per suggestion type, plus loading changes. Each call passes this
     * fragment as its first argument.
     */
    public interface SuggestListener {

        void onLocationSuggestionPicked(SuggestFragment fragment, LocationSuggestion locationSuggestion);

        void onCoordinateSuggestionPicked(SuggestFragment fragment, CoordinateSuggestion coordinateSuggestion);

        void onSearchSuggestionPicked(SuggestFragment fragment, SearchSuggestion searchSuggestion);

        void onOoiSuggestionPicked(SuggestFragment fragment, OoiSuggestion ooiSuggestion);

        void onEnterCoordinatesSuggestionPicked(SuggestFragment fragment, EnterCoordinatesSuggestion enterCoordinatesSuggestion);

        void onLoadingChanged(SuggestFragment fragment, boolean isLoading);
    }

    /**
     * The argument keys written here must match the ones read in onCreate. A null query is simply
     * not stored, while all three flags are always written.
     */
    public static SuggestFragment newInstance(@Nullable SuggestQuery suggestQuery,
                                              boolean onlyShowDirectSuggestions,
                                              boolean onlyShowTypeAheadSuggestions,
                                              boolean showUserLocation) {
        Bundle args = new Bundle();

        if (suggestQuery != null) {
            BundleUtils.put(args, "base_suggest_query", suggestQuery);
        }

        args.putBoolean("only_show_direct_suggestion", onlyShowDirectSuggestions);
        args.putBoolean("only_show_type_ahead_suggestions", onlyShowTypeAheadSuggestions);
        args.putBoolean("show_user_location_suggestion", showUserLocation);

        SuggestFragment fragment = new SuggestFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        @Nullable
        SuggestQuery baseSuggestQuery = null;
        boolean showUserLocation = false;
        boolean onlyShowDirectSuggestions = false;
        boolean onlyShowTypeAheadSuggestions = false;

        // Without arguments all three flags stay false and the base query stays null. This
        // happens, for example, for a fragment made with the no-arg constructor instead of
        // newInstance.
        if (getArguments() != null) {
            onlyShowDirectSuggestions = getArguments().getBoolean("only_show_direct_suggestion", false);
            onlyShowTypeAheadSuggestions = getArguments().getBoolean("only_show_type_ahead_suggestions", false);
            showUserLocation = getArguments().getBoolean("show_user_location_suggestion", false);
            baseSuggestQuery = BundleUtils.getSuggestQuery(getArguments(), "base_suggest_query");
        }

        // The settings are pushed before any observer is attached in onActivityCreated.
        viewModel = new ViewModelProvider(this).get(SuggestViewModel.class);
        viewModel.setOnlyShowDirectSuggestions(onlyShowDirectSuggestions);
        viewModel.setOnlyShowTypeAheadSuggestions(onlyShowTypeAheadSuggestions);
        viewModel.setShowUserLocation(showUserLocation);
        viewModel.setBaseSuggestQuery(baseSuggestQuery);

        adapter = new SuggestionAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root of the inflated layout is cast straight to RecyclerView, so the layout must
        // have a RecyclerView as its root or this throws ClassCastException.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_suggest_list, container, false);

        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter.setSuggestionClickListener(this);

        recyclerView.setAdapter(adapter);

        // Attaches the first header decoration now that recyclerView exists and holds the adapter.
        refreshItemDecoration();

        return recyclerView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both observers are registered here, after onCreateView, so renderState finds
        // recyclerView already set up with the adapter.
        viewModel.getSuggestions().observe(getLifecycleOwner(), this::renderState);
        viewModel.getLoading().observe(getLifecycleOwner(), this::notifyLoadingChanged);
    }

    /**
     * A null result clears the adapter; otherwise suggestions and their headers are handed over
     * together. In both cases the decoration is recreated from the adapter afterwards.
     */
    private void renderState(@Nullable SuggestViewModel.SearchResults searchResults) {
        if (searchResults == null) {
            adapter.reset();
        } else {
            adapter.updateSuggestions(searchResults.getSuggestions(), searchResults.getHeaders());
        }

        refreshItemDecoration();
    }

    private void notifyLoadingChanged(@Nullable Boolean isLoading) {
        if (listener != null) {
            listener.onLoadingChanged(this, isLoading);
        }
    }

    /**
     * Only forwards the text to the view model; any new results reach the list through
     * renderState.
     */
    public void setQuery(String query) {
        viewModel.setQuery(query);
    }

    @Override
    public void onSuggestionSelected(LocationSuggestion locationSuggestion) {
        // The query is read before selectSuggestion runs, so analytics receives the text that was
        // current when the tap happened.
        AnalyticsFacade.trackSuggestionSelected(viewModel.getCurrentQuery(), locationSuggestion.getTitle());

        viewModel.selectSuggestion(locationSuggestion);

        if (listener != null) {
            listener.onLocationSuggestionPicked(this, locationSuggestion);
        }
    }

    @Override
    public void onSuggestionSelected(CoordinateSuggestion coordinateSuggestion) {
        AnalyticsFacade.trackSuggestionSelected(viewModel.getCurrentQuery(), coordinateSuggestion.getTitle());

        viewModel.selectSuggestion(coordinateSuggestion);

        if (listener != null) {
            listener.onCoordinateSuggestionPicked(this, coordinateSuggestion);
        }
    }

    @Override
    public void onSuggestionSelected(SearchSuggestion searchSuggestion) {
        // Search suggestions go to a separate analytics call from the other suggestion types.
        AnalyticsFacade.trackSearchSuggestionSelected(viewModel.getCurrentQuery(), searchSuggestion.getTitle());

        viewModel.selectSuggestion(searchSuggestion);

        if (listener != null) {
            listener.onSearchSuggestionPicked(this, searchSuggestion);
        }
    }

    @Override
    public void onSuggestionSelected(OoiSuggestion ooiSuggestion) {
        AnalyticsFacade.trackSuggestionSelected(viewModel.getCurrentQuery(), ooiSuggestion.getTitle());

        viewModel.selectSuggestion(ooiSuggestion);

        if (listener != null) {
            listener.onOoiSuggestionPicked(this, ooiSuggestion);
        }
    }

    @Override
    public void onSuggestionSelected(EnterCoordinatesSuggestion suggestion) {
        // Unlike the other overloads, this one records no analytics and does not call
        // selectSuggestion; it only forwards to the listener.
        if (listener != null) {
            listener.onEnterCoordinatesSuggestionPicked(this, suggestion);
        }
    }

    /**
     * Delegates to the view model. The cleared state reaches the adapter through renderState, not
     * directly.
     */
    public void resetSuggestions() {
        viewModel.resetSuggestions();
    }

    /**
     * Returns early when the fragment has no context or the view is not created yet. Otherwise it
     * swaps the decoration: the previous one is removed first, because RecyclerView keeps every
     * decoration added, and a new one is obtained from adapter.createHeaderAdapter.
     */
    private void refreshItemDecoration() {
        if (getContext() == null || recyclerView == null) {
            return;
        }

        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }

        itemDecoration = adapter.createHeaderAdapter(getContext());
        recyclerView.addItemDecoration(itemDecoration);
    }
}
