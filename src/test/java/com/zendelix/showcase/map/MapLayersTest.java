/*
 * Starts a real MapView under Robolectric with a style from the assets. It checks what
 * LayerSourceType adds to that style, where FitBoundsCameraUpdate puts the camera, and that
 * StyleColorConverter treats three-digit hex colours like six-digit ones. loadMap runs before each
 * test, so every test gets a freshly loaded map whose style starts with no layers.
 */
package com.zendelix.showcase.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.showcase.map.icon.FitBoundsCameraUpdate;
import com.zendelix.showcase.map.icon.LayerSourceType;
import com.zendelix.showcase.map.offline.StyleColorConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the map shows (job B1): the icon layers the app stacks on the style, the camera fitted
 * to a box of content, and the colours of the dark style.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapLayersTest {

    private MapboxMap map;

    @Before
    public void loadMap() {
        MapView mapView = new MapView(RuntimeEnvironment.getApplication());
        // Laying out at 1000 by 1000 px gives the map a viewport, which the camera fitting and the
        // visible region below depend on.
        mapView.layout(0, 0, 1000, 1000);
        mapView.onCreate(null);
        List<MapboxMap> ready = new ArrayList<>();
        mapView.getMapAsync(mapboxMap -> {
            mapboxMap.setStyle("asset://style.json");
            ready.add(mapboxMap);
        });
        // getMapAsync delivers on the main looper; idling it runs the callback and loads the
        // style, so ready holds the map before any test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        map = ready.get(0);
    }

    private List<String> layerIds(Style style) {
        List<String> ids = new ArrayList<>();
        for (Layer layer : style.getLayers()) {
            ids.add(layer.getId());
        }
        return ids;
    }

    @Test
    public void waypointOverlayIsStackedAboveWaypointsWhicheverComesFirst() {
        Style style = map.getStyle();
        assertTrue(style.isFullyLoaded());

        // The overlay is requested first, yet its layer must end up above the waypoints layer, as
        // the expected order below shows.
        GeoJsonSource overlay = LayerSourceType.GEOJSON_WAYPOINT_ICONS_OVERLAY.getOrCreateSource(style);
        GeoJsonSource waypoints = LayerSourceType.GEOJSON_WAYPOINT_ICONS.getOrCreateSource(style);

        assertNotNull(overlay);
        assertNotNull(waypoints);
        // Style layers are listed from bottom to top, so the overlay listed last is drawn on top.
        assertEquals(List.of("geojson-waypoint-icons", "geojson-waypoint-icons-overlay"), layerIds(style));
        // A second call finds source and layer instead of adding them again.
        assertSame(waypoints, LayerSourceType.GEOJSON_WAYPOINT_ICONS.getOrCreateSource(style));
        assertEquals(2, style.getLayers().size());
        assertEquals(2, style.getSources().size());
    }

    @Test
    public void onlyIconLayersGetASourceAndOnlyOnALoadedStyle() {
        // GEOJSON is not an icon layer, so it gets null even on a loaded style; a null style also
        // gives null, and neither call adds a layer.
        assertNull(LayerSourceType.GEOJSON.getOrCreateSource(map.getStyle()));
        assertNull(LayerSourceType.GEOJSON_NEARBY.getOrCreateSource(null));
        assertTrue(map.getStyle().getLayers().isEmpty());
    }

    @Test
    public void fitBoundsCentresTheBoxAndKeepsTheZoomCap() {
        LatLngBounds box = LatLngBounds.from(50.7, 13.1, 50.5, 12.7);

        // Zero padding on all four sides and a null zoom cap leave the box alone to decide the
        // camera.
        map.moveCamera(new FitBoundsCameraUpdate(box, 0, 0, 0, 0, null));
        CameraPosition fitted = map.getCameraPosition();
        assertEquals(50.6, fitted.target.getLatitude(), 0.01);
        assertEquals(12.9, fitted.target.getLongitude(), 0.01);
        // The whole box is visible.
        LatLngBounds visible = map.getProjection().getVisibleRegion(false).latLngBounds;
        assertTrue(visible.getLatNorth() >= 50.7 - 1e-4 && visible.getLatSouth() <= 50.5 + 1e-4);
        assertTrue(visible.getLonWest() <= 12.7 + 1e-4 && visible.getLonEast() >= 13.1 - 1e-4);
        // ... and fills the width: one zoom level more would cut it off.
        assertEquals(0.4, visible.getLonEast() - visible.getLonWest(), 1e-4);

        // Fitting the 0.4-degree-wide box into 1000 px would need a zoom near 10.8 with 512 px
        // tiles, so a cap of 5.0 holds the zoom at 5.
        map.moveCamera(new FitBoundsCameraUpdate(box, 0, 0, 0, 0, 5.0));
        assertEquals(5.0, map.getCameraPosition().zoom, 1e-9);
    }

    @Test
    public void darkStyleTurnsShortColoursLikeTheirLongForm() throws Exception {
        ObjectNode style = (ObjectNode) ObjectMappers.getSharedMapper().readTree(
                "{\"land\":\"#abc\",\"water\":\"#29c\",\"wood\":\"#4a4\",\"road\":\"#fc8\"}");
        ObjectNode longForm = (ObjectNode) ObjectMappers.getSharedMapper().readTree(
                "{\"land\":\"#aabbcc\",\"water\":\"#2299cc\",\"wood\":\"#44aa44\",\"road\":\"#ffcc88\"}");

        // Each digit of #abc is doubled to give #aabbcc, and all four converted colours are
        // compared together as whole objects.
        assertEquals(StyleColorConverter.convertStyleColors(longForm), StyleColorConverter.convertStyleColors(style));
    }
}
