package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;


import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.map.LocationCompassFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.items.MapLayersFragment;
import com.zendelix.showcase.modules.AdditionalMapDataModule;
import com.zendelix.showcase.modules.OfflineModule;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.offline.OfflineModeSettings;
import com.zendelix.showcase.search.SearchFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Map and offline jobs (B1-B6, G1-G3) from the running app: the main screen's map fragment with the
 * map configuration from the tour API stand-in. The map renderer is a stand-in, so the tests read
 * what the app gives the map (style, layers, camera limits) and the screens it opens. A new user is
 * a free user: the Pro-gated jobs (G1, G2) show what a free user gets.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class MapJobsTest {
    @After public void stopStandIn() { StartApp.server.stop(); }

    private MainActivity activity;
    private MapFragment mapFragment;

    /** Starts the app and waits (in real time, as the loads run in the background) for the map view. */
    private MapboxMap startMap() throws Exception {
        activity = (MainActivity) StartApp.launch(null);
        mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        return mapAfter(null);
    }

    /** Waits for a map view other than the given one (the app rebuilds it on setting changes) and its loaded style. */
    private MapboxMap mapAfter(MapView before) {
        waitFor(() -> find(mapFragment.getView(), MapView.class) != null && find(mapFragment.getView(), MapView.class) != before);
        MapboxMap[] map = new MapboxMap[1];
        find(mapFragment.getView(), MapView.class).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getStyle() != null && map[0].getStyle().isFullyLoaded());
        return map[0];
    }

    private static void waitFor(BooleanSupplier done) {
        assertTrue(StartApp.idleUntil(done));
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** B1 and B6. */
    @Test
    public void mainMapShowsTheConfiguredBaseMapAndSwitchesToOfflineMode() throws Exception {
        MapboxMap map = startMap();
        Style style = map.getStyle();
        // B1: the preselected map and style of the map configuration, with the app's icon layers
        assertTrue(style.getUri(), style.getUri().contains("baseMapName=erzgebirge&baseMapStyleName=summer"));
        assertNotNull(style.getLayer("geojson-waypoint-icons"));
        assertNotNull(style.getSource("geojson"));
        // B1: "Start search" (a card at the map's top, tapped) over Seiffen puts its finds (the bike loop and the toy museum) on the map, in view
        LatLng seiffen = new LatLng(50.648, 13.453);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(seiffen, 12));
        waitFor(() -> find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.StartSearch)) != null);
        StartApp.tap(find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.StartSearch)));
        waitFor(() -> featureIds(map).containsAll(Arrays.asList("1005", "2006")));
        assertTrue(map.getProjection().getVisibleRegion(false).latLngBounds.contains(seiffen));
        // B6: the offline mode switch (the map's offline button) is announced and rebuilds the map view
        MapView before = find(mapFragment.getView(), MapView.class);
        new OfflineModeSettings(activity).toggleOfflineMode();
        waitFor(() -> find(mapFragment.getView(), MapView.class) != before);
        assertEquals(activity.getString(R.string.alert_offline_mode_activated), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** B2: a finger on the layers button opens the sheet with the configuration's map and styles; picking a layer shows it on the map. */
    @Test
    public void layersSheetShowsTheConfigurationAndSwitchesALayer() throws Exception {
        startMap();
        StartApp.tap(mapFragment.requireView().findViewById(R.id.button_map_layer_selection));
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        Fragment sheet = module.getChildFragmentManager().findFragmentByTag(MapLayersFragment.class.getName());
        RecyclerView list = sheet.requireView().findViewById(R.id.map_layers_recycler_view);
        // the rows as the list binds them (where the project sells Pro, its offer above the list leaves few rows in view)
        assertEquals("Outdoor map", ((TextView) row(list, 1).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Winter", ((TextView) row(list, 4).itemView.findViewById(R.id.title)).getText().toString());
        // the activity layer "Hiking trails" (row 6)
        RecyclerView.ViewHolder hiking = row(list, 6);
        MapView before = find(mapFragment.getView(), MapView.class);
        hiking.itemView.performClick();
        assertTrue(mapAfter(before).getStyle().getUri().contains("overlays=hiking"));
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row;
    }

    /**
     * B3: a finger on the compass button opens the compass overlay over a fullscreen map, which shows the fix; a finger on the
     * location button has the map follow the user's fix.
     */
    @Test
    public void compassOverlayAndFollowMode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.6);
        fix.setLongitude(12.9);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        MapboxMap map = startMap();

        StartApp.tap(mapFragment.requireView().findViewById(R.id.button_compass));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_overlay) instanceof LocationCompassFragment);
        assertTrue(mapFragment.isFullscreen());
        // the overlay writes the fix with latitude north and longitude east
        TextView coordinates = activity.findViewById(R.id.location_coordinates);
        waitFor(() -> String.valueOf(coordinates.getText()).contains("50.600000N 12.900000E"));
        activity.onBackPressed();
        StartApp.idle();

        StartApp.tap(mapFragment.requireView().findViewById(R.id.button_location));
        waitFor(() -> map.getLocationComponent().getCameraMode() == CameraMode.TRACKING);
        assertEquals(50.6, map.getCameraPosition().target.getLatitude(), 1e-6);
        assertTrue(map.getCameraPosition().zoom >= 15);
    }

    /**
     * B4: a finger on the hut's marker (after "Start search" on the Fichtelberg) shows its snippet card whole above the
     * bottom bar, with the map's layers button beside it under a finger (its sheet opens; the back key closes it); a finger
     * on the empty map closes the card, one on the weather station's marker shows that one's card, and a finger on the
     * card opens its details.
     */
    @Test
    public void tappedMarkerShowsItsCardWhichOpensDetails() throws Exception {
        MapboxMap map = startMap();
        LatLng hut = new LatLng(50.4289, 12.9542);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(hut, 17));
        assertTrue(OoiDetailJobsTest.click(activity.getWindow().getDecorView(), activity.getString(R.string.StartSearch)));
        waitFor(() -> featureIds(map).contains("2001"));
        PointF point = map.getProjection().toScreenLocation(hut);
        MapView view = find(mapFragment.getView(), MapView.class);
        PlanningJobsTest.tap(view, point.x, point.y);
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        View card = module.getChildFragmentManager().findFragmentByTag("map_snippet_fragment").requireView();
        waitFor(() -> hasText(card, "Fichtelberghaus"));
        assertAboveTheBottomBar(find(card, RecyclerView.class).getChildAt(0));
        StartApp.tap(mapFragment.requireView().findViewById(R.id.button_map_layer_selection));
        Dialog sheet = ((DialogFragment) module.getChildFragmentManager().findFragmentByTag(MapLayersFragment.class.getName())).requireDialog();
        sheet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sheet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartApp.idle();
        assertFalse(sheet.isShowing());
        point = map.getProjection().toScreenLocation(hut);
        PlanningJobsTest.tap(view, point.x - 100, point.y);
        assertFalse(card.isShown());
        point = map.getProjection().toScreenLocation(new LatLng(50.4293, 12.9548));
        PlanningJobsTest.tap(view, point.x, point.y);
        waitFor(() -> hasText(card, "Fichtelberg weather station"));
        View shown = find(card, RecyclerView.class).getChildAt(0);
        assertAboveTheBottomBar(shown);
        StartApp.tap(shown);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof OoiDetailFragment);
    }

    /** B4: at the closest zoom a tapped cluster (hut and weather station) lists its snippets in a sheet; tapping one opens its details. */
    @Test
    public void tappedClusterListsItsSnippets() throws Exception {
        MapboxMap map = startMap();
        map.moveCamera(CameraUpdateFactory.zoomTo(map.getMaxZoomLevel()));
        OAX oax = new OAX(activity);
        mapFragment.onMultiSnippetsTapped((MapBoxFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container),
                new LatLng(50.429, 12.954), Arrays.asList(oax.contents().loadOoiSnippet("2001").sync(), oax.contents().loadOoiSnippet("2002").sync()));
        StartApp.idle();
        Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getChildFragmentManager().findFragmentByTag("map_snippet_fragment");
        View sheet = card.getChildFragmentManager().findFragmentByTag("cluster_map_snippet_bottom_sheet").requireView();
        waitFor(() -> hasText(sheet, "Fichtelberghaus") && hasText(sheet, "Fichtelberg weather station"));
        find(sheet, RecyclerView.class).getChildAt(1).performClick();
        StartApp.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof OoiDetailFragment);
    }

    /**
     * B5 where the project offers Pro upgrades: the options dial's My Map (a finger on the map's options button, then on
     * the entry) opens the My Map page, empty for a signed-out user.
     */
    @Test
    public void myMapFromTheOptionsDial() throws Exception {
        startMap();
        tapDialEntry(activity, activity.getString(R.string.map_menu_my_map));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(shown instanceof AdditionalMapDataModule);
        View myMap = shown.getChildFragmentManager().findFragmentByTag("my_map_fragment").requireView();
        waitFor(() -> hasText(myMap, "0 entries") && hasText(myMap, activity.getString(R.string.empty_list)));
    }

    /**
     * G3: the offline maps link (as the download notification sends it) opens the list of saved maps; a new user has none
     * yet. A map saved then (its download leaves it in the store) is listed, and its details' "Open map" shows its area
     * on the map in the map's style.
     */
    @Test
    public void offlineMapsPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                IntentFactory.createOfflineMapsIntent(RuntimeEnvironment.getApplication())).setup();
        activity = controller.get();
        mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        StartApp.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(shown instanceof OfflineModule);
        String none = activity.getString(R.string.message_no_offline_maps_yet);
        waitFor(() -> hasText(shown.requireView(), none));

        OfflineMapsRepository maps = RepositoryManager.instance(activity).getOfflineMaps();
        Bundle saved = new Bundle();
        saved.putString("title", "Greifensteine");
        saved.putSerializable("map_type", BaseMap.MapType.VECTOR);
        saved.putString("map_name", "erzgebirge");
        saved.putSerializable("style_name", BaseMapStyle.Name.SUMMER);
        saved.putParcelableArrayList("bounding_boxes", new ArrayList<>(List.of(new BoundingBoxWrapper(BoundingBox.builder()
                .northEast(new ApiLocation(50.62, 12.98)).southWest(new ApiLocation(50.58, 12.90)).build()))));
        assertNotNull(maps.create(maps.newItem(saved)).sync());
        assertTrue(OoiDetailJobsTest.click(shown.requireView(), "Greifensteine"));
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        MapView before = find(mapFragment.getView(), MapView.class);
        assertTrue(OoiDetailJobsTest.click(details.requireView(), activity.getString(R.string.map_open)));
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        // the map is made anew on the map's base map (the project's one map, in the style a free user has)
        MapboxMap map = mapAfter(before);
        waitFor(() -> Math.abs(map.getCameraPosition().target.getLatitude() - 50.6) < 1e-3
                && Math.abs(map.getCameraPosition().target.getLongitude() - 12.94) < 1e-3);
    }

    /**
     * G1 for a free user where the project sells Pro (the Pro gate stays): the search bar's save-offline action shows
     * the save-offline help page with its Pro offer, and opens no map area screen.
     */
    @Test
    public void saveMapAreaIsGatedForAFreeUser() throws Exception {
        startMap();
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        SearchFragment search = (SearchFragment) module.getChildFragmentManager().findFragmentByTag("search_fragment");
        // the map moves to the region once the splash has closed, and the search bar offers the save action
        waitFor(() -> search.getActionMenu() != null && search.getActionMenu().findItem(R.id.item_download) != null);
        search.getActionMenu().performIdentifierAction(R.id.item_download, 0);
        waitFor(() -> StartApp.showsHelpPage(activity.getSupportFragmentManager(), "Maps and tours offline"));
        assertSame(module, activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));
    }

    /**
     * G2 for a free user where the project sells Pro (the Pro gate stays): a tour's download action shows the
     * save-offline help page with its Pro offer instead of a download.
     */
    @Test
    public void saveContentOfflineIsGatedForAFreeUser() throws Exception {
        activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/1001"));
        OoiDetailFragment page = (OoiDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(OoiDetailJobsTest.click(page.requireView().findViewById(R.id.ooi_action_footer), activity.getString(R.string.download)));
        waitFor(() -> StartApp.showsHelpPage(activity.getSupportFragmentManager(), "Maps and tours offline"));
        assertSame(page, activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));
    }

    /** A finger on the map's options button, then on the card of the dial's entry with this title. */
    static void tapDialEntry(MainActivity activity, String title) {
        StartApp.tap(activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment).requireView()
                .findViewById(R.id.button_additional_map_options));
        View dial = activity.findViewById(R.id.main_fragment_container_overlay);
        waitFor(() -> find(dial, TextView.class, title) != null);
        StartApp.tap((View) find(dial, TextView.class, title).getParent());
    }

    /** The view ends above the bottom bar where the bar shows, else inside the window. */
    static void assertAboveTheBottomBar(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View bar = view.getRootView().findViewById(R.id.bottom_navigation_view);
        int[] barAt = new int[2];
        bar.getLocationInWindow(barAt);
        int limit = bar.isShown() ? Math.min(barAt[1], view.getRootView().getHeight()) : view.getRootView().getHeight();
        assertTrue(view + " ends at " + (at[1] + view.getHeight()) + ", below " + limit, view.isShown() && at[1] + view.getHeight() <= limit);
    }

    /** The features the map's GeoJSON sources hold. */
    static List<Feature> features(MapboxMap map) {
        List<Feature> features = new ArrayList<>();
        for (Source source : map.getStyle().getSources()) {
            String json = source instanceof GeoJsonSource ? ((GeoJsonSource) source).getGeoJson() : null;
            if (json != null) {
                features.addAll(FeatureCollection.fromJson(json).features());
            }
        }
        return features;
    }

    static List<String> featureIds(MapboxMap map) {
        List<String> ids = new ArrayList<>();
        for (Feature feature : features(map)) {
            if (feature.hasProperty("id")) {
                ids.add(feature.getStringProperty("id"));
            }
        }
        return ids;
    }

    static TextView find(View view, Class<TextView> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
