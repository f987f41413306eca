package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;


import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.offline.OfflineModeSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

/**
 * Map jobs (B1, B6) from the running app: the main screen's map fragment with the
 * map configuration from the tour API stand-in. The map renderer is a stand-in, so the tests read
 * what the app gives the map (style, layers, camera limits) and the screens it opens.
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
        waitFor(() -> find(mapFragment.getView(), MapView.class) != null);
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
}
