package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;


import android.widget.TextView;

import androidx.fragment.app.Fragment;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.map.LocationCompassFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.items.MapLayersFragment;
import com.zendelix.showcase.modules.AdditionalMapDataModule;
import com.zendelix.showcase.modules.OfflineModule;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.offline.OfflineModeSettings;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.search.SearchFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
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

    private static <T> T find(View view, Class<T> type) {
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
        // B6: the offline mode switch (the map's offline button) is announced and rebuilds the map view
        MapView before = find(mapFragment.getView(), MapView.class);
        new OfflineModeSettings(activity).toggleOfflineMode();
        waitFor(() -> find(mapFragment.getView(), MapView.class) != before);
        assertEquals(activity.getString(R.string.alert_offline_mode_activated), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** B2: the layers button opens the sheet with the configuration's map and styles; picking a layer shows it on the map. */
    @Test
    public void layersSheetShowsTheConfigurationAndSwitchesALayer() throws Exception {
        startMap();
        mapFragment.requireView().findViewById(R.id.button_map_layer_selection).performClick();
        StartApp.idle();
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        Fragment sheet = module.getChildFragmentManager().findFragmentByTag(MapLayersFragment.class.getName());
        RecyclerView list = sheet.requireView().findViewById(R.id.map_layers_recycler_view);
        assertEquals("Outdoor map", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Winter", ((TextView) list.getChildAt(4).findViewById(R.id.title)).getText().toString());
        // the activity layer "Hiking trails" (row 6, below the visible rows)
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder hiking = adapter.createViewHolder(list, adapter.getItemViewType(6));
        adapter.bindViewHolder(hiking, 6);
        MapView before = find(mapFragment.getView(), MapView.class);
        hiking.itemView.performClick();
        assertTrue(mapAfter(before).getStyle().getUri().contains("overlays=hiking"));
    }

    /** B3: the compass button opens the compass overlay over a fullscreen map, which shows the fix; the location button follows the user's fix. */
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

        mapFragment.requireView().findViewById(R.id.button_compass).performClick();
        StartApp.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_overlay) instanceof LocationCompassFragment);
        assertTrue(mapFragment.isFullscreen());
        // the overlay writes the fix with latitude north and longitude east
        TextView coordinates = activity.findViewById(R.id.location_coordinates);
        waitFor(() -> String.valueOf(coordinates.getText()).contains("50.600000N 12.900000E"));
        activity.onBackPressed();
        StartApp.idle();

        mapFragment.requireView().findViewById(R.id.button_location).performClick();
        waitFor(() -> map.getLocationComponent().getCameraMode() == CameraMode.TRACKING);
        assertEquals(50.6, map.getCameraPosition().target.getLatitude(), 1e-6);
        assertTrue(map.getCameraPosition().zoom >= 15);
    }

    /** B4: the map reports a tapped marker (the hut); its snippet card shows the hut, and tapping the card opens its details. */
    @Test
    public void tappedMarkerShowsItsCardWhichOpensDetails() throws Exception {
        startMap();
        OoiSnippet hut = new OAX(activity).contents().loadOoiSnippet("2001").sync();
        mapFragment.onSnippetTapped((MapBoxFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container), hut);
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        View card = module.getChildFragmentManager().findFragmentByTag("map_snippet_fragment").requireView();
        waitFor(() -> hasText(card, "Fichtelberghaus"));
        find(card, RecyclerView.class).getChildAt(0).performClick();
        StartApp.idle();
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
     * B5 with the developer setting that offers Pro upgrades (the stand-in's project offers none, and then a free
     * user's dial has no My Map): the options dial's My Map opens the My Map page, empty for a signed-out user.
     */
    @Test
    public void myMapFromTheOptionsDial() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_app_developer_enable_pro_point_of_sale), true).commit();
        startMap();
        mapFragment.requireView().findViewById(R.id.button_additional_map_options).performClick();
        StartApp.idle();
        View dial = activity.findViewById(R.id.main_fragment_container_overlay);
        ((View) find(dial, TextView.class, activity.getString(R.string.map_menu_my_map)).getParent()).performClick();
        StartApp.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(shown instanceof AdditionalMapDataModule);
        View myMap = shown.getChildFragmentManager().findFragmentByTag("my_map_fragment").requireView();
        waitFor(() -> hasText(myMap, "0 entries") && hasText(myMap, activity.getString(R.string.empty_list)));
    }

    /** G3: the offline maps link (as the download notification sends it) opens the list of saved maps; a new user has none yet. */
    @Test
    public void offlineMapsPage() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, IntentFactory.createOfflineMapsIntent(RuntimeEnvironment.getApplication())).setup().get();
        StartApp.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(shown instanceof OfflineModule);
        String none = activity.getString(R.string.message_no_offline_maps_yet);
        waitFor(() -> hasText(shown.requireView(), none));
    }

    /** G1 for a free user (the Pro gate stays): the search bar's save-offline action opens no map area screen. */
    @Test
    public void saveMapAreaIsGatedForAFreeUser() throws Exception {
        startMap();
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        SearchFragment search = (SearchFragment) module.getChildFragmentManager().findFragmentByTag("search_fragment");
        // the map moves to the region once the splash has closed; by then the point-of-sale settings have usually
        // arrived, and a free user is offered no save action (until they arrive, purchases count as offered)
        waitFor(() -> !PurchaseSettings.isProUpgradeEnabled(activity));
        if (search.getActionMenu2() != null && search.getActionMenu2().findItem(R.id.item_download) != null) {
            search.getActionMenu2().performIdentifierAction(R.id.item_download, 0);
            StartApp.idle();
        }
        assertSame(module, activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));
    }

    /** G2 for a free user (the Pro gate stays): a tour's details offer no download among their actions. */
    @Test
    public void saveContentOfflineIsGatedForAFreeUser() throws Exception {
        activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/1001"));
        OoiDetailFragment page = (OoiDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // the project's point-of-sale settings arrive from the stand-in after the start (until then upgrades count as offered)
        waitFor(() -> page.getDetailed() != null && !PurchaseSettings.isProUpgradeEnabled(activity));
        assertFalse(OoiAction.REQUEST_DOWNLOAD.isActionAvailable(activity, page.getDetailed()));
    }

    private static TextView find(View view, Class<TextView> type, String text) {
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
