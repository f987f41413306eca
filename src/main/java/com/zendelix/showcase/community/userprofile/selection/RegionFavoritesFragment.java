/*
 * Shows the user's favourite regions as a list, lets them add regions through a region search, and
 * removes a region when its row is tapped. The id list lives in the fragment arguments under
 * ooi_id_list and serves as the current selection. onActivityCreated loads details for it through
 * OoiDetailsViewModel, and every add or removal rewrites that array and starts a new load. Each
 * result arrives in onChanged, which rebuilds the rows and reports the full list to the listener.
 * The add button opens RegionPickerFragment in a sub-container on the back stack, and choosing a
 * region suggestion adds it and pops the picker.
 */
package com.zendelix.showcase.community.userprofile.selection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.showcase.viewmodel.OoiDetailsViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.views.FavoritePlaceView;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.modules.RegionPickerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RegionFavoritesFragment extends ModuleFragment
        implements Observer<List<OoiDetailed>>, RegionPickerFragment.OnSuggestionListener
{
    private OoiDetailsViewModel viewModel;

    private LoadingStateView loadingState;
    private LinearLayout favoritesLayout;

    /**
     * May be unset. It is checked for null before each result is reported.
     */
    @BaseFragment.FragmentDependency
    private RegionSelectionListener listener;

    public interface RegionSelectionListener
    {
        void onRegionsChanged(RegionFavoritesFragment fragment, List<OoiDetailed> regions);
    }

    /**
     * regionIds must not be null, since toArray is called on it. An empty list is stored as an
     * empty array.
     */
    public static RegionFavoritesFragment newInstance(List<String> regionIds)
    {
        final Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.regions);
        args.putStringArray("ooi_id_list", regionIds.toArray(new String[0]));

        RegionFavoritesFragment result = new RegionFavoritesFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initiate the view model
        viewModel = new ViewModelProvider(this).get(OoiDetailsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_favorite_region_module, inflater, container);

        final Toolbar toolbar = (Toolbar) layoutHolder.findView(R.id.toolbar);
        bindToolbar(toolbar);

        ((FloatingActionButton) layoutHolder.findView(R.id.fab_add)).setOnClickListener(this::onAddClick);

        loadingState = (LoadingStateView) layoutHolder.findView(R.id.loading_state);
        favoritesLayout = (LinearLayout) layoutHolder.findView(R.id.favorites_layout);

        final View result = layoutHolder.getView();
        markInsetsApplied(result);
        return result;
    }

    private void onAddClick(View view)
    {
        // The picker is limited to region suggestions. Its results come back through the
        // OnSuggestionListener methods below.
        final RegionPickerFragment fragment = RegionPickerFragment.newInstance(
                SuggestQuery.builder()
                        .type(Suggestion.Type.REGION)
                        .build(),
                getString(R.string.region_search_placeholder),
                true);

        // When isFragmentSafe reports false, the click does nothing.
        if (FragmentExtensionsKt.isFragmentSafe(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The busy state stays until the first result reaches showRegions.
        loadingState.setState(LoadingStateView.LoadingState.BUSY);

        final String[] ooiIdArray = (getArguments() != null) ?
                getArguments().getStringArray("ooi_id_list") :
                null;
        List<String> ooiIds = (ooiIdArray != null) ?
                Arrays.asList(ooiIdArray) :
                new ArrayList<>();
        // Each loadOoiDetails call returns a LiveData observed with this fragment as the Observer.
        // Later selection changes observe a new one the same way.
        viewModel.loadOoiDetails(ooiIds).observe(getLifecycleOwner(), this);
    }

    @Override
    public void onChanged(List<OoiDetailed> ooiDetailed)
    {
        showRegions(ooiDetailed);
    }

    public void showRegions(List<OoiDetailed> ooiDetailed)
    {
        // A null list marks a failed load. The retry path asks the view model to refresh rather
        // than rereading the arguments.
        if (ooiDetailed != null) {
            loadingState.setState(LoadingStateView.LoadingState.IDLE);
            // Rows are rebuilt from scratch for every result, so rows for removed regions do not
            // remain.
            favoritesLayout.removeAllViews();

            for (OoiDetailed entry : ooiDetailed) {
                final FavoritePlaceView item = new FavoritePlaceView(getContext());
                item.setTitle(entry.getTitle());
                item.setSubtitle(entry.getCategory().getTitle());
                item.setCheckbox(true);
                item.setRegionId(entry.getId());

                // Clicking an entry removes the region from the selection.
                item.setOnClickListener(this::onRegionClick);

                favoritesLayout.addView(item);
            }

            // The listener gets every successful result, including the reloads that follow an add
            // or a removal.
            if (listener != null) {
                listener.onRegionsChanged(this, ooiDetailed);
            }
        }
        else {
            loadingState.setState(LoadingStateView.LoadingState.ERRONEOUS);
            loadingState.setMessage(getContext().getString(R.string.action_try_reload));
            loadingState.setOnReloadClickListener(this::onRetryClick);
        }
    }

    private void onRegionClick(View view)
    {
        setRegionSelected(((FavoritePlaceView) view).getRegionId(), false);
    }

    private void onRetryClick(View view)
    {
        loadingState.setState(LoadingStateView.LoadingState.BUSY);
        viewModel.refresh();
    }

    /**
     * Reads the selection from the arguments, applies the change to an insertion-ordered set, and
     * reloads only when the size changed. Example: with ids [a, b], adding b or removing c keeps
     * size 2 and nothing happens. Removing a gives [b], which is written back and loaded.
     */
    private void setRegionSelected(String ooiId, boolean selected)
    {
        final String[] ooiIdArray = (getArguments() != null) ?
                getArguments().getStringArray("ooi_id_list") :
                null;
        List<String> ooiIds = (ooiIdArray != null) ?
                Arrays.asList(ooiIdArray) :
                new ArrayList<>();

        // LinkedHashSet drops duplicate ids while keeping their original order.
        final Set<String> preSelected = new LinkedHashSet<>(ooiIds);
        final Set<String> postSelected = new LinkedHashSet<>(preSelected);
        if (selected) {
            postSelected.add(ooiId);
        }
        else {
            postSelected.remove(ooiId);
        }

        if (postSelected.size() != preSelected.size()) {
            // Clearing the rows at once makes a removed region disappear before the new details
            // arrive.
            favoritesLayout.removeAllViews();

            final List<String> selection = new ArrayList<>(postSelected);
            // Without arguments the new selection is loaded but not stored, so the next change
            // starts again from an empty list.
            if (getArguments() != null) {
                getArguments().putStringArray("ooi_id_list", selection.toArray(new String[0]));
            }
            viewModel.loadOoiDetails(selection).observe(getLifecycleOwner(), this);
        }
    }

    @Override
    public void onOoiSuggestionSelected(RegionPickerFragment fragment, OoiSuggestion suggestion)
    {
        // The region is added before the picker is popped, and the pop is skipped when
        // isFragmentSafe reports false.
        setRegionSelected(suggestion.getId(), true);

        if (FragmentExtensionsKt.isFragmentSafe(this)) {
            getChildFragmentManager().popBackStack();
        }
    }

    /**
     * Only region suggestions are handled. Coordinate and location suggestions are ignored.
     */
    @Override
    public void onCoordinateSuggestionSelected(RegionPickerFragment fragment, CoordinateSuggestion suggestion) { }

    @Override
    public void onLocationSuggestionSelected(RegionPickerFragment fragment, LocationSuggestion suggestion) { }
}
