// Stand-in for the Mapbox SDK 9.2.1 MapboxMap. The real class drives the native renderer
// (libmapbox-gl), which cannot be loaded on the JVM. This one keeps what the app sets on the map:
// the camera (moved at once, without animation), zoom limits, markers, the style with its sources
// and layers, and the listeners, and it answers taps and feature queries from that state. It draws
// nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {

    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings;
    private CameraPosition cameraPosition;
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private LatLngBounds cameraTargetBounds;
    private Style style;
    private LocationComponent locationComponent;
    private boolean debugActive;
    private long nextMarkerId;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnRotateListener> rotateListeners = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;

    MapboxMap(MapView mapView, CameraPosition initialCamera) {
        this.mapView = mapView;
        this.projection = new Projection(this);
        this.uiSettings = new UiSettings(mapView);
        this.cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).bearing(0).tilt(0).padding(0, 0, 0, 0).build();
        if (initialCamera != null) {
            applyCamera(initialCamera);
        }
    }

    float getWidth() {
        return mapView.getWidth();
    }

    float getHeight() {
        return mapView.getHeight();
    }

    // region style

    @Nullable
    public Style getStyle() {
        return style;
    }

    public void setStyle(String uri) {
        setStyle(uri, null);
    }

    /**
     * The style's sources are not fetched: the stand-in has no renderer that would draw them. The
     * style counts as loaded once the main thread has run, as it would after the engine's load.
     */
    public void setStyle(String uri, @Nullable Style.OnStyleLoaded callback) {
        // The new style starts with no sources or layers, unlike the SDK, where the sources and
        // layers of the style document at the uri appear once it loads.
        final Style loading = new Style(uri);
        style = loading;
        mapView.runOnMainThread(() -> {
            if (style != loading || mapView.isDestroyed()) {
                return;
            }
            loading.setFullyLoaded();
            if (callback != null) {
                callback.onStyleLoaded(loading);
            }
            mapView.onStyleLoaded();
        });
    }

    // endregion

    // region camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int[] getPadding() {
        double[] padding = cameraPosition.padding;
        return padding == null ? new int[4]
                : new int[]{(int) padding[0], (int) padding[1], (int) padding[2], (int) padding[3]};
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        applyCamera(cameraPosition);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        applyCamera(cameraPosition);
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public void setLatLngBoundsForCameraTarget(@Nullable LatLngBounds bounds) {
        cameraTargetBounds = bounds;
        applyCamera(cameraPosition);
    }

    /**
     * Only stored: nothing is drawn, so no debug overlay appears, which the SDK would draw over
     * the map.
     */
    public void setDebugActive(boolean debugActive) {
        this.debugActive = debugActive;
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void moveCamera(CameraUpdate update, @Nullable CancelableCallback callback) {
        CameraPosition position = update.getCameraPosition(this);
        if (position != null) {
            for (OnCameraMoveStartedListener listener : new ArrayList<>(cameraMoveStartedListeners)) {
                listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
            applyCamera(position);
            for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
                listener.onCameraMove();
            }
            for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
                listener.onCameraIdle();
            }
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Without a renderer there is no animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update, int durationMs, @Nullable CancelableCallback callback) {
        moveCamera(update, callback);
    }

    /**
     * Empty: every camera change finishes inside moveCamera, so no transition is ever running to
     * stop. In the SDK this halts a running animation.
     */
    public void cancelTransitions() {
    }

    /** Values a camera update leaves unset (null target, negative numbers) keep the current ones. */
    private void applyCamera(CameraPosition position) {
        double zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom < 0 ? cameraPosition.zoom : position.zoom));
        double bearing = position.bearing < 0 ? cameraPosition.bearing : position.bearing;
        double tilt = position.tilt < 0 ? cameraPosition.tilt : position.tilt;
        LatLng target = position.target != null ? position.target : cameraPosition.target;
        if (cameraTargetBounds != null && target != null) {
            target = new LatLng(
                    Math.max(cameraTargetBounds.getLatSouth(), Math.min(cameraTargetBounds.getLatNorth(), target.getLatitude())),
                    Math.max(cameraTargetBounds.getLonWest(), Math.min(cameraTargetBounds.getLonEast(), target.getLongitude())));
        }
        // the native map always has a padding: a position without one keeps the current padding
        double[] padding = position.padding != null ? position.padding : cameraPosition.padding;
        cameraPosition = new CameraPosition.Builder(position).target(target).zoom(zoom).bearing(bearing).tilt(tilt).padding(padding).build();
    }

    @Nullable
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return getCameraForLatLngBounds(bounds, padding, 0, 0);
    }

    /** The zoom at which the bounds fill the view less its padding, centred on the bounds. */
    @Nullable
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        // Bearing and tilt only pass into the result. The zoom is worked out for an unrotated,
        // flat view, while the SDK fits the bounds to the rotated and tilted camera.
        double west = Projection.mercatorX(bounds.getLonWest());
        double east = Projection.mercatorX(bounds.getLonEast());
        double north = Projection.mercatorY(bounds.getLatNorth());
        double south = Projection.mercatorY(bounds.getLatSouth());
        double width = Math.max(1, getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, getHeight() - padding[1] - padding[3]);
        double spanX = Math.max(1e-12, (east - west) * Projection.TILE_SIZE);
        double spanY = Math.max(1e-12, (south - north) * Projection.TILE_SIZE);
        double zoom = Math.log(Math.min(width / spanX, height / spanY)) / Math.log(2);
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition.Builder().target(center).zoom(zoom).bearing(bearing).tilt(tilt).build();
    }

    // endregion

    // region annotations

    public Marker addMarker(@NonNull MarkerOptions options) {
        Marker marker = options.getMarker();
        marker.setId(nextMarkerId++);
        marker.setMapboxMap(this);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(@NonNull Marker marker) {
        markers.remove(marker);
        selectedMarkers.remove(marker);
    }

    /** A marker's setPosition or setIcon calls this: the list holds the marker itself, already moved. */
    public void updateMarker(@NonNull Marker marker) {
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Selecting asks the info window adapter for the marker's window, as the SDK does. */
    public void selectMarker(@NonNull Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        selectedMarkers.clear();
        selectedMarkers.add(marker);
        // The returned view is discarded and nothing is shown, where the SDK opens that view as
        // the marker's info window.
        if (infoWindowAdapter != null) {
            infoWindowAdapter.getInfoWindow(marker);
        }
    }

    public void deselectMarker(@NonNull Marker marker) {
        selectedMarkers.remove(marker);
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(selectedMarkers);
    }

    public void clear() {
        markers.clear();
        selectedMarkers.clear();
    }

    // endregion

    // region features

    /**
     * Features of the style's GeoJSON sources drawn by the given layers whose points, or any vertex
     * of whose lines, fall into the given screen rectangle. Without layers given, those of every
     * GeoJSON source: the stand-in does not load the style document, whose layers draw the sources
     * the app fills.
     */
    @NonNull
    public List<Feature> queryRenderedFeatures(@NonNull RectF coordinates, @Nullable String... layerIds) {
        List<Feature> result = new ArrayList<>();
        if (style == null) {
            return result;
        }
        List<Source> sources = new ArrayList<>();
        if (layerIds == null || layerIds.length == 0) {
            sources.addAll(style.getSources());
        }
        List<String> wanted = layerIds == null ? Arrays.asList() : Arrays.asList(layerIds);
        for (Layer layer : style.getLayers()) {
            if (wanted.contains(layer.getId())) {
                sources.add(style.getSource(layer instanceof SymbolLayer ? ((SymbolLayer) layer).getSourceId()
                        : layer instanceof LineLayer ? ((LineLayer) layer).getSourceId() : ""));
            }
        }
        for (Source source : sources) {
            if (!(source instanceof GeoJsonSource) || ((GeoJsonSource) source).getGeoJson() == null) {
                continue;
            }
            FeatureCollection collection = FeatureCollection.fromJson(((GeoJsonSource) source).getGeoJson());
            if (collection.features() == null) {
                continue;
            }
            for (Feature feature : collection.features()) {
                if (hits(feature.geometry(), coordinates)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    /**
     * Only points and line strings can match: polygons and multi-geometries give false, though the
     * SDK also returns rendered features of those shapes.
     */
    private boolean hits(Geometry geometry, RectF rect) {
        List<Point> points;
        if (geometry instanceof Point) {
            points = Arrays.asList((Point) geometry);
        } else if (geometry instanceof LineString) {
            points = ((LineString) geometry).coordinates();
        } else {
            return false;
        }
        for (Point point : points) {
            PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
            if (rect.contains(screen.x, screen.y)) {
                return true;
            }
        }
        return false;
    }

    // endregion

    public LocationComponent getLocationComponent() {
        if (locationComponent == null) {
            locationComponent = new LocationComponent(this);
        }
        return locationComponent;
    }

    // region listeners

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnRotateListener(OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void removeOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.remove(listener);
    }

    public void setOnMarkerClickListener(@Nullable OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(@Nullable InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(@Nullable OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * A tap on the view: a marker under the point gets the marker click, else the map click
     * listeners are asked in order until one consumes it.
     */
    void onTap(PointF point, boolean longPress) {
        LatLng latLng = projection.fromScreenLocation(point);
        if (!longPress) {
            for (Marker marker : new ArrayList<>(markers)) {
                PointF markerPoint = projection.toScreenLocation(marker.getPosition());
                // A marker is hit within 24 px of its projected position on either axis, whatever
                // the size of its icon, whereas the SDK tests against the icon's bounds.
                if (Math.abs(markerPoint.x - point.x) < 24 && Math.abs(markerPoint.y - point.y) < 24
                        && markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
                    return;
                }
            }
            for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
                if (listener.onMapClick(latLng)) {
                    return;
                }
            }
        } else {
            for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
                if (listener.onMapLongClick(latLng)) {
                    return;
                }
            }
        }
    }

    // endregion

    /** Nothing is drawn, so the snapshot is a blank bitmap of the view's size. */
    public void snapshot(@NonNull SnapshotReadyCallback callback) {
        callback.onSnapshotReady(android.graphics.Bitmap.createBitmap(Math.max(1, mapView.getWidth()),
                Math.max(1, mapView.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(@NonNull android.graphics.Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMoveListener {
        void onMoveBegin(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector);

        void onMove(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector);

        void onMoveEnd(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector);
    }

    public interface OnRotateListener {
        void onRotateBegin(@NonNull com.mapbox.android.gestures.RotateGestureDetector detector);

        void onRotate(@NonNull com.mapbox.android.gestures.RotateGestureDetector detector);

        void onRotateEnd(@NonNull com.mapbox.android.gestures.RotateGestureDetector detector);
    }

    public interface OnMapClickListener {
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(@NonNull LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(@NonNull Marker marker);
    }

    public interface InfoWindowAdapter {
        @Nullable
        android.view.View getInfoWindow(@NonNull Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(@NonNull Marker marker);
    }
}
