package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import com.zendelix.showcase.viewmodel.SnippetViewModel;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetFragment;
import com.zendelix.showcase.map.SpeedDialOptions;
import com.zendelix.showcase.map.icon.MapFeature;
import com.zendelix.showcase.map.icon.OverlayCache;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.erzgebirge.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the module screens that show the main map beside their content (search list, tour
 * planner, track recorder): while started, it hears the map's events through the activity's
 * {@link ModuleFragment.MapHost} and hands fullscreen and download changes to
 * {@link #onMapFullscreenChanged}. It also hears the map snippet pager it hosts: the subclasses
 * follow the snippet it shows. Dialog buttons reach the subclasses, which handle their own dialogs.
 */
public abstract class MapModuleFragment extends ModuleFragment implements MapFragment.MapEventListener,
        MapSnippetFragment.MapInteractionListener, AlertDialogFragment.OnButtonClickListener,
        SnippetListFragment.ItemClickListener {

    /** The snippets this screen puts on the map, with their load state and focus bounds. */
    public SnippetViewModel getMapViewModel() {
        return new ViewModelProvider(this).get(SnippetViewModel.class);
    }

    public SnippetViewModel getViewModel() {
        return getMapViewModel();
    }

    /** Whether a snippet of this screen is selected and shown over the map. */
    public boolean isMapSnippetShown() {
        // The view model needs the fragment attached; a detached screen shows no snippet.
        return isAdded() && getMapViewModel().hasSelectedSnippet();
    }

    public boolean isSnippetShown() {
        return isMapSnippetShown();
    }

    /** Shows the snippet over the map, focusing the map on it when asked. */
    public void showMapSnippet(OoiSnippet snippet, boolean focus) {
        getMapViewModel().addContextualSnippet(snippet, focus);
    }

    /** Drops the selected snippet and closes the card shown over the map. */
    public void hideMapSnippet() {
        getMapViewModel().clearSelectedSnippet();
        MapSnippetFragment card = findMapSnippetFragment();
        if (card != null && card.getView() != null) {
            card.hideSelection();
            card.getView().setVisibility(View.GONE);
        }
    }

    /** Whether the card of a snippet shows over the map. */
    private boolean isCardShown() {
        MapSnippetFragment card = findMapSnippetFragment();
        return card != null && card.getView() != null && card.getView().getVisibility() == View.VISIBLE && card.getSelectedSnippet() != null;
    }

    /** Back closes a shown card first. */
    @Override
    public boolean onBackPressed() {
        if (isAdded() && isCardShown()) {
            hideMapSnippet();
            return true;
        }
        return super.onBackPressed();
    }

    /** A tap on the empty map closes a shown card (the tap that closes the snippet's info window, or a later one). */
    @Override
    public boolean onMapTapped(MapFragment fragment, LatLng point) {
        if (isCardShown()) {
            hideMapSnippet();
            return true;
        }
        return false;
    }

    @Override
    public void onInfoWindowClosed(MapFragment fragment, OoiSnippet snippet) {
        onMapTapped(fragment, null);
    }

    public void closeSnippet() {
        hideMapSnippet();
    }

    public void resetMapSelection() {
        hideMapSnippet();
    }

    /** A snippet shown over the map was closed; subclasses drop their own selection. */
    public void onSnippetClosed(MapSnippetFragment fragment, OoiSnippet snippet) {
    }

    /** A snippet was selected over the map, by the user or by the screen. */
    public void onSnippetSelected(MapSnippetFragment fragment, OoiSnippet snippet, boolean userAction) {
    }

    @Override
    public void onItemClick(SnippetListFragment fragment, OoiSnippet item) {
        onSnippetAction(fragment, item);
    }

    /** A snippet of the screen's list was tapped; by default its details open. */
    public void onSnippetAction(SnippetListFragment fragment, OoiSnippet item) {
        NavigationHelper.showSnippetFragment(fragment, item);
    }

    public void onDarkModeChanged(boolean darkMode) {
    }

    public void onItemListVisibilityChanged(boolean listVisible) {
    }

    /** Index of the snippet the screen's list starts at; subclasses pick their own. */
    protected int getDefaultSnippetIndex() {
        return 0;
    }

    /** The sheet over the map was collapsed or expanded; subclasses restyle their map buttons. */
    protected void onSheetStateChanged(boolean collapsed) {
    }

    /** The map beside the screen's content is shown to the user with its buttons (the track recorder turns both off again). */
    @Override
    public SpeedDialOptions getDefaultMapConfig() {
        return super.getDefaultMapConfig().newBuilder().setEnabled(true).setFabVisible(true).build();
    }

    /**
     * The map shows the view model's snippets, segments and detailed objects (the selected snippet
     * with its card) and moves its camera to the view model's focus requests.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getMapViewModel().getViewState().observe(getLifecycleOwner(), state -> runOnMap(map -> {
            OverlayCache.Builder settings = map.getDataSettings().reset();
            if (state.getSnippets() != null) {
                for (Map.Entry<OoiSnippet, List<MapFeature>> entry : state.getSnippets().entrySet()) {
                    settings.putSnippet(entry.getKey(), entry.getValue());
                }
            }
            if (state.getSegments() != null) {
                for (Map.Entry<Segment, List<MapFeature>> entry : state.getSegments().entrySet()) {
                    settings.putSegment(entry.getKey(), entry.getValue());
                }
            }
            if (state.getDetailedObjects() != null) {
                for (Map.Entry<OoiDetailed, List<MapFeature>> entry : state.getDetailedObjects().entrySet()) {
                    settings.putDetailed(entry.getKey(), entry.getValue());
                }
            }
            map.applyDataSettings(settings);
            OoiSnippet selected = getMapViewModel().getSelectedSnippet();
            if (selected != null) {
                showSnippetCard(selected, false);
            }
        }));
        getMapViewModel().getBounds().observe(getLifecycleOwner(), target -> runOnMap(map -> {
            if (target.getBbox() != null) {
                map.fitBoundingBox(target.getBbox());
            } else if (target.getCenter() != null) {
                map.focusApiLocation(target.getCenter());
            }
        }));
    }

    /**
     * "Show on map" intents: a snippet is selected and focused with its card; bounds are fitted
     * on the named base map. Other intent data goes on to the supers.
     */
    @Override
    public boolean onIntentData(@NonNull Bundle intentData) {
        String action = intentData.getString("intent_action");
        if ("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION".equals(action)) {
            showMapSnippet(BundleUtils.getOoiSnippet(intentData, "ooi_snippet"), true);
            return true;
        }
        if ("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION".equals(action)) {
            LatLngBounds bounds = intentData.getParcelable("lat_lng_bounds");
            String baseMap = intentData.getString("base_map_identifier");
            BaseMapStyle.Name variant = BaseMapStyle.Name.from(intentData.getString("base_map_variant_identifier"));
            // a new base map rebuilds the map view: the bounds are fitted on the map ready then
            runOnMap(map -> {
                map.activateStyle(baseMap, variant);
                runOnMap(shown -> shown.fitBoundingBox(GeoExtensionsKt.toBoundingBox(bounds)));
            });
            return true;
        }
        return super.onIntentData(intentData);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof ModuleFragment.MapHost) {
            ((ModuleFragment.MapHost) getActivity()).addMapListener(this);
        }
    }

    @Override
    public void onStop() {
        if (getActivity() instanceof ModuleFragment.MapHost) {
            ((ModuleFragment.MapHost) getActivity()).removeMapListener(this);
        }
        super.onStop();
    }

    @Override
    public void onMapEvent(MapFragment fragment, MapFragment.FullscreenAction action) {
        onMapFullscreenChanged(fragment, action);
    }

    public void onMapFullscreenChanged(MapFragment fragment, MapFragment.FullscreenAction action) {
    }

    /** A tapped marker shows its snippet card over the map (the host finds the card by its tag). */
    @Override
    public void onSnippetTapped(MapFragment fragment, OoiSnippet snippet) {
        showSnippetCard(snippet, true);
    }

    private void showSnippetCard(OoiSnippet snippet, boolean animated) {
        MapSnippetFragment card = getMapSnippetFragment();
        card.requireView().setVisibility(View.VISIBLE);
        card.showSnippets(Collections.singletonList(snippet));
        card.showSnippet(snippet, animated);
    }

    /** A tapped cluster zooms in or lists its snippets. */
    @Override
    public void onMultiSnippetsTapped(MapFragment fragment, LatLng location, List<OoiSnippet> snippets) {
        MapSnippetFragment card = getMapSnippetFragment();
        card.requireView().setVisibility(View.VISIBLE);
        card.showCluster(snippets);
    }

    /** The card over the map, or null before the first one was shown. */
    private MapSnippetFragment findMapSnippetFragment() {
        return (MapSnippetFragment) getChildFragmentManager().findFragmentByTag("map_snippet_fragment");
    }

    private MapSnippetFragment getMapSnippetFragment() {
        MapSnippetFragment card = findMapSnippetFragment();
        if (card == null) {
            card = MapSnippetFragment.create(SnippetListFragment.builder());
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container_map_snippet, card, "map_snippet_fragment").commitNow();
        }
        return card;
    }

    @Override
    public void onSnippetShown(MapSnippetFragment fragment, OoiSnippet snippet) {
    }

    @Override
    public void onSnippetShownAnimated(MapSnippetFragment fragment, OoiSnippet snippet, boolean animated) {
    }

    @Override
    public void onSnippetChanged(MapSnippetFragment fragment, OoiSnippet snippet) {
    }

    @Override
    public void onButtonClick(@NonNull AlertDialogFragment fragment, int which) {
    }
}
