/*
 * Hosts a Mapbox map view inside a fragment, rebuilds it whenever the map area from MapViewModel
 * or a watched preference changes, and gives callers a MapInteraction object for camera, marker,
 * tracking and offline operations. recreateMapView tears the old view down and drives the new one
 * to the fragment's current lifecycle state. onMapReady then creates the MapInteraction, and once
 * the map finishes loading, loadMapData applies the overlay cache and sets up the location
 * component. Work passed to whenMapReady runs at once when the view, the MapInteraction and the
 * overlay cache exist; otherwise it waits in a FIFO queue that is drained once the cache and
 * MapInteraction are both set. Taps, marker clicks, gestures and camera changes become
 * MapBoxListener calls, and locations from LiveData sources feed the location component and the
 * altitude label.
 */
package com.zendelix.showcase.map;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mapbox.android.telemetry.TelemetryEnabler;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.LocationProvider;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.geo.GeoDistance;
import com.zendelix.location.BalancedLocationLiveData;
import com.zendelix.location.HighAccuracyLocationLiveData;
import com.zendelix.location.LowPowerLocationLiveData;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.MapRegionConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.membership.OaxClientFragment;
import com.zendelix.showcase.map.overlay.OfflineMapOverlay;
import com.zendelix.showcase.map.overlay.OrientationReading;
import com.zendelix.showcase.viewmodel.MapViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ClickHelper;
import com.zendelix.showcase.framework.OverlayReceiver;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.animation.ViewAnimations;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.showcase.framework.extensions.ViewExtensionsKt;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.geo.GeoUtils;
import com.zendelix.showcase.map.icon.BoundingBoxes;
import com.zendelix.showcase.map.icon.FitBoundsCameraUpdate;
import com.zendelix.showcase.map.icon.MarkerFactory;
import com.zendelix.showcase.map.icon.OverlayCache;
import com.zendelix.showcase.map.icon.StyleLoader;
import com.zendelix.showcase.map.icon.TapQueryResult;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.map.offline.MapLayerPreferences;
import com.zendelix.showcase.map.offline.OfflineMapSelector;
import com.zendelix.showcase.modules.WebViewFragment;
import com.zendelix.showcase.offline.OfflineModeSettings;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.splash.SplashScreenReceiver;
import com.zendelix.showcase.map.http.TileRequestHandler;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.units.PlaceholderBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kotlin.Pair;

/**
 * Main map view.
 */
public class MapBoxFragment extends OaxClientFragment implements
        Observer<Location>,
        OnCameraTrackingChangedListener,
        OnMapReadyCallback,
        AlertDialogFragment.OnButtonClickListener {
    /**
     * Tag under which the attribution dialog is shown. onButtonClick compares the dialog's tag
     * with it to know that the clicked item index refers to the attribution links built in
     * showAttribution.
     */
    private static final String FRAGMENT_TAG_MAP_COPYRIGHT_DIALOG = "map_copyright_dialog_fragment";

    // MVVM
    private MapViewModel viewModel;

    // Private data
    private boolean interactive;

    /**
     * Whether the map is in offline mode. MapInteraction.setOfflineMode applies it to the map, and
     * it is written to the saved state only while a MapInteraction exists.
     */
    private boolean offlineMode;

    /**
     * Whether the map is currently shown to the user. It decides whether orientation readings are
     * observed and, while tracking is NONE, whether the balanced or the low-power location source
     * is observed.
     */
    private boolean userVisible;

    /**
     * Saved state from onCreate. Only the first MapView built by recreateMapView receives it, and
     * it is then cleared, so later rebuilt views start without that bundle.
     */
    private Bundle savedState;

    /**
     * Set through MapInteraction.setScaleViewVisible and restored from saved state; when false,
     * the scale and altitude views stay hidden. Defaults to true on a fresh start.
     */
    private boolean showScaleView;

    /**
     * The requested location tracking mode. setTrackingModeInternal stores the new value before it
     * switches location sources and camera mode, and performClick reads it to pick the next mode.
     */
    private LocationTrackingMode trackingMode;

    /**
     * Most recent non-null location from any observed source; used for the altitude label and
     * pushed into a newly activated location component.
     */
    private Location lastLocation;

    /**
     * True until the camera has been moved to the initial position once. It is true only on a
     * fresh start, not after a restore, and the permission result may set it again; the first
     * usable location, or the case where no location can be expected, clears it.
     */
    private boolean needsInitialZoom;

    /**
     * Markers added through MapInteraction, keyed by a caller-chosen key. Each value pairs the
     * Mapbox marker with an optional title string; for the info window anchor marker that string
     * is the snippet id.
     */
    private Map<String, Pair<Marker, String>> markers;

    /**
     * Visible box after the last moveToBoundingBox with asMapFrame, read back from the map when
     * the camera move finished. It is null while such a move is running.
     */
    private BoundingBox visibleBoundingBox;

    /**
     * The box requested by the last map-frame move; returned by getZoomedBoundingBox and written
     * to the saved state.
     */
    private BoundingBox zoomedBoundingBox;

    /**
     * Result of updateInRegion: whether the current view qualifies for offline use. The listener
     * hears about it only when the value flips.
     */
    private boolean inRegion;

    /**
     * Result of updateItemsVisible: whether any offline base map area from the view model
     * intersects the view. Like inRegion, it is reported only on change.
     */
    private boolean itemsVisible;

    /**
     * External location source set by MapInteraction.bindLocationSource. While it is enabled and
     * its LiveData has active observers, onChanged ignores the regular location sources.
     */
    private TrackingSource trackingSource;

    /**
     * Observer for the tracking source's LiveData. It calls onLocationUpdated directly, so those
     * updates bypass the filter in onChanged. Keeping one instance in a field means repeated
     * observe calls pass the same observer.
     */
    private final Observer<Location> trackingSourceObserver = this::onLocationUpdated;

    /**
     * Created lazily and reused, so removeOnDidFinishLoadingMapListener receives the same instance
     * that addOnDidFinishLoadingMapListener was given.
     */
    private com.mapbox.mapboxsdk.maps.MapView.OnDidFinishLoadingMapListener connectionCallback;

    /**
     * Tap listeners created in onMapReady. Only setOfflineMode(false) attaches them to the map,
     * and offline mode leaves them detached.
     */
    private MapboxMap.OnMapClickListener clickListener;

    private MapboxMap.OnMapLongClickListener longClickListener;

    /**
     * Camera at the last idle event. Each rebuilt MapView starts at this position, so a style or
     * preference change keeps the current view; it is null before the first idle event.
     */
    private CameraPosition lastCameraPosition;

    /**
     * Bounds seen by the last onCameraMove that reported a change; used to skip notifications for
     * identical bounds.
     */
    private LatLngBounds lastBounds;

    /**
     * Compass engine handed to the location component; orientation readings are fed to it only
     * while the component is activated.
     */
    private CompassDataDispatcher compassEngine;

    private SplashScreenReceiver splashReceiver;

    private OverlayReceiver overlayReceiver;

    /**
     * Latest map area selection from the view model. recreateMapView builds the style from it and
     * does nothing while it is null.
     */
    private OfflineMapSelector mapConfig;

    /**
     * Current Mapbox view. recreateMapView replaces it and onDestroyView sets it to null; the
     * fragment forwards lifecycle calls to it by hand.
     */
    private com.mapbox.mapboxsdk.maps.MapView mapView;

    private ViewGroup rootLayout;

    private FrameLayout infoLayout;

    private TextView debugTextView;

    private ImageView logoView;

    private TextView copyrightView;

    private TextView altitudeView;

    private MapScaleView scaleView;

    /**
     * Map content insets set by setPadding. They pad the info layout, every camera position moved
     * to through MapInteraction, and the location component while tracking.
     */
    private int paddingStart, paddingTop, paddingEnd, paddingBottom;

    /**
     * Style built from mapConfig for the current preferences; replaced on each recreateMapView.
     */
    private BaseMapSelection mapStyle;

    /**
     * Overlay data from the view model. whenMapReady queues work until it has arrived.
     */
    private OverlayCache mapDataSource;

    /**
     * Location component of the current map. setupLocationComponent creates and activates it once
     * per map, and releaseLocationComponent drops it before the view is destroyed.
     */
    private LocationComponent locationComponent;

    private MapMarkerDragger markerManager;

    /**
     * Operations wrapper for the current map. It is null from the start of recreateMapView until
     * the next onMapReady, and after onDestroyView.
     */
    private MapInteraction mapInteraction;

    // The callback that should be executed if the map or map data is not ready yet
    private final Queue<ResultListener<MapInteraction>> pendingListeners = new LinkedList<>();

    // Add a listener to react on context changes in the map, provided by the map fragment.
    @BaseFragment.Listener
    private MapBoxListener mapListener;

    // Receives the compass readings while the map is user visible
    @BaseFragment.Listener
    private ContentSelectionListener contentSelectionListener;

    /**
     * Stores the interactive flag in the arguments so it survives fragment recreation; onCreate
     * reads it back and treats missing arguments as interactive.
     */
    public static MapBoxFragment newInstance(boolean interactive) {
        MapBoxFragment mapBoxFragment = new MapBoxFragment();
        Bundle args = new Bundle();
        args.putBoolean("interactive", interactive);
        mapBoxFragment.setArguments(args);
        return mapBoxFragment;
    }

    /**
     * @return an interactive MapBox fragment
     */
    public static MapBoxFragment newInteractiveInstance() {
        return newInstance(true);
    }

    /**
     * Required default constructor for fragments.
     */
    public MapBoxFragment() {
    }

    /**
     * Held in a field so that onStop unregisters the same instance that onStart registered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener developerPreferenceListener = this::onDeveloperPreferenceChanged;

    /**
     * Handles developer options. The map information and frame rate keys only refresh debug
     * drawing and the frame cap on the existing map, while the theme key needs a full rebuild of
     * the map view. Callbacks are ignored while the fragment is detached or not added, and for a
     * null key.
     */
    private void onDeveloperPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (isDetached() || (!isAdded()) || (key == null)) {
            return;
        }

        if (key.equals(getString(R.string.preference_key_app_developer_show_map_information)) ||
                key.equals(getString(R.string.preference_key_app_developer_custom_map_view_fps))) {
            onContentUpdated(mapInteraction);
        } else if (key.equals(getString(R.string.preference_key_app_developer_map_theme))) {
            recreateMapView();
        }
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener mapRefreshListener = this::onMapPreferenceChanged;

    /**
     * Any change in the map layer preferences rebuilds the map view with a freshly built style;
     * the same attachment and null-key guard applies.
     */
    private void onMapPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (isDetached() || (!isAdded()) || (key == null)) {
            return;
        }
        recreateMapView();
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener offlinePreferenceListener = this::onOfflinePreferenceChanged;

    /**
     * Shows a toast naming the kind of offline change, then rebuilds the map. The base map switch
     * message wins when isOfflineRegionAvailable(null) activated another base map covering the
     * visible area; otherwise the current offline flag picks activated or deactivated.
     */
    private void onOfflinePreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (isDetached() || (!isAdded()) || (key == null)) {
            return;
        }
        boolean offline = OfflineModeSettings.isOfflineMode(requireContext());
        // Has a side effect: when offline mode is enabled and the current base map does not cover
        // the screen, this call selects another base map through MapLayerPreferences.
        boolean changingMap = mapInteraction != null && mapInteraction.isOfflineRegionAvailable(null);
        int message;
        if (changingMap) {
            message = R.string.alert_offline_map_switch;
        } else if (offline) {
            message = R.string.alert_offline_mode_activated;
        } else {
            message = R.string.alert_offline_mode_deactivated;
        }
        Toast toast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPixelSize(requireContext(), 125.0f));
        toast.show();
        recreateMapView();
    }

    /**
     * Restores state that does not depend on the view. After a restore, needsInitialZoom is false,
     * so the rebuilt MapView keeps its restored camera instead of jumping to the initial position;
     * a fresh start uses defaults and asks for the initial zoom.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        viewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        interactive = getArguments() == null || getArguments().getBoolean("interactive", true);
        if (savedInstanceState != null) {
            userVisible = savedInstanceState.getBoolean(STATE_MAP_USER_VISIBLE, true);
            paddingStart = savedInstanceState.getInt(STATE_PADDING_START);
            paddingTop = savedInstanceState.getInt(STATE_PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(STATE_PADDING_END);
            paddingBottom = savedInstanceState.getInt(STATE_PADDING_BOTTOM);
            showScaleView = savedInstanceState.getBoolean(STATE_SHOW_SCALE, true);
            offlineMode = savedInstanceState.getBoolean(STATE_OFFLINE_MODE);
            trackingMode = (LocationTrackingMode) savedInstanceState.getSerializable(STATE_TRACKING_MODE);
            needsInitialZoom = false;
            BoundingBoxWrapper visibleBbox = savedInstanceState.getParcelable(STATE_INITIAL_VISIBLE_BBOX);
            if (visibleBbox != null) {
                visibleBoundingBox = visibleBbox.value();
            }
            BoundingBoxWrapper zoomedBbox = savedInstanceState.getParcelable(STATE_INITIAL_ZOOMED_BBOX);
            if (zoomedBbox != null) {
                zoomedBoundingBox = zoomedBbox.value();
            }
        } else {
            userVisible = true;
            needsInitialZoom = true;
            paddingStart = paddingTop = paddingBottom = paddingEnd = 0;
            showScaleView = true;
            offlineMode = false;
            trackingMode = LocationTrackingMode.NONE;
            visibleBoundingBox = null;
            zoomedBoundingBox = null;
        }

        // Markers are not part of the saved state; every fragment instance starts with an empty
        // registry.
        markers = new HashMap<>();

        // Once the splash screen is dismissed, location permission is requested and the initial
        // camera logic runs, unless an overlay still covers the map. onMapReady skips this step
        // while the splash is visible, so this receiver performs it later.
        splashReceiver = new SplashScreenReceiver() {
            @Override
            public void onDismissSplash() {
                if (!getHostCallbacks().isOverlayVisible()) {
                    refreshLocationState(true);
                }
            }
        };

        // Same handling for dismissed overlay fragments: only the dismissal that leaves no overlay
        // visible triggers the location request.
        overlayReceiver = new OverlayReceiver() {
            @Override
            public void onDismissOverlay(Class<? extends BaseFragment> clazz) {
                if (!getHostCallbacks().isOverlayVisible()) {
                    refreshLocationState(true);
                }
            }
        };

        compassEngine = new CompassDataDispatcher();
    }

    /**
     * Entry point for location setup. For an interactive map without permission or an enabled
     * provider, no location will arrive to trigger the initial zoom, so the initial camera is
     * applied now, or queued until the map is ready. forceRequest also asks for permission. The
     * last known location is then fed through onChanged, which may itself trigger the initial
     * zoom.
     */
    private void refreshLocationState(boolean forceRequest) {
        boolean permitted = LocationProvider.hasLocationPermission(requireContext());
        boolean providerActive = LocationProvider.isLocationEnabled(requireContext());
        if (interactive && needsInitialZoom && (!permitted || !providerActive)) {
            // no location to wait for, zoom now
            whenMapReady(MapInteraction::moveToInitialCamera);
            needsInitialZoom = false;
        }

        if (forceRequest) {
            LocationProvider.requestLocationPermission(this);
        }

        onChanged(LocationProvider.getLastKnownLocation(requireContext()));
    }

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_SHOW_SCALE = "show_map_scale_view";

    private static final String STATE_TRACKING_MODE = "tracking_mode";

    private static final String STATE_OFFLINE_MODE = "save_offline_mode";

    private static final String STATE_PADDING_START = "state_padding_start";

    private static final String STATE_PADDING_TOP = "state_padding_top";

    private static final String STATE_PADDING_END = "state_padding_end";

    private static final String STATE_PADDING_BOTTOM = "state_padding_bottom";

    private static final String STATE_MAP_USER_VISIBLE = "state_map_user_visible_hint";

    private static final String STATE_INITIAL_VISIBLE_BBOX = "state_initial_visible_bbox";

    private static final String STATE_INITIAL_ZOOMED_BBOX = "state_initial_zoomed_bbox";

    private com.mapbox.mapboxsdk.maps.MapView.OnDidFinishLoadingMapListener getConnectionCallback() {
        if (connectionCallback == null) {
            connectionCallback = this::initMapInteraction;
        }
        return connectionCallback;
    }

    /**
     * Runs when the map finished loading. In offline mode Mapbox is forced offline; otherwise the
     * SDK decides connectivity. Loading the overlay data is then queued until the overlay cache
     * exists.
     */
    private void initMapInteraction() {
        if (OfflineModeSettings.isOfflineMode(requireContext())) {
            Mapbox.setConnected(false);
        } else {
            Mapbox.setConnected(null); // let the SDK determine the connection state
        }

        whenMapReady(this::loadMapData);
    }

    /**
     * Can run later from the queue, so it returns early when the fragment or view is already going
     * away. Applies the overlay cache in LOAD mode, the overlay preferences and the style's ready
     * hook, then sets up the location component, which needs the loaded style.
     */
    private void loadMapData(MapInteraction mapInteraction) {
        if (isDetached() || isRemoving() || mapView.isDestroyed()) {
            return; // already invalid
        }
        mapDataSource.applyToMap(this, mapStyle, mapInteraction.mapboxMap, StyleLoader.LoadMode.LOAD);
        mapStyle.applyOverlayPreferences((Application) requireContext().getApplicationContext(), mapInteraction.mapboxMap);
        mapStyle.onMapReady(mapInteraction.mapboxMap, getContext());
        mapInteraction.setupLocationComponent();
    }

    /**
     * Replaces the current MapView with one for the current style. The old view is driven down
     * from the fragment's lifecycle state (paused and stopped as needed) before onDestroy, and the
     * new one is driven up to the same state, because the fragment only forwards later lifecycle
     * calls. Does nothing before a map config exists or while the fragment is being removed.
     */
    private void recreateMapView() {
        if (mapConfig == null || isRemoving()) {
            return;
        }

        mapStyle = mapConfig.createOfflineMapForCurrent(requireContext());
        updateCopyright();
        applyTextColors();

        // Telemetry is enabled only for the HYBRID style name and disabled for every other style.
        TelemetryEnabler.updateTelemetryState(mapStyle.getStyleName() != BaseMapStyle.Name.HYBRID ? TelemetryEnabler.State.DISABLED : TelemetryEnabler.State.ENABLED);

        // Handle potential lifecycle issues for the MapBox SDK
        releaseLocationComponent();
        // The finish-loading listener is detached before teardown, so the old view does not call
        // initMapInteraction any more.
        if (mapView != null) {
            mapView.removeOnDidFinishLoadingMapListener(getConnectionCallback());
            // Other states, such as CREATED, need no calls besides onDestroy.
            switch (getLifecycleRegistry().getCurrentState()) {
                case STARTED:
                    // Stop
                    mapView.onStop();
                    break;
                case RESUMED:
                    // Pause and stop
                    mapView.onPause();
                    mapView.onStop();
                    break;
            }
            mapView.onDestroy();
            rootLayout.removeView(mapView);
            mapView = null;
        }
        // Cleared so whenMapReady queues work until onMapReady runs for the new view.
        mapInteraction = null;

        // Create a new map view
        MapboxMapOptions options = new MapboxMapOptions()
                .compassEnabled(false)
                .camera(lastCameraPosition)
                .attributionEnabled(false)
                .logoEnabled(false);
        mapView = new com.mapbox.mapboxsdk.maps.MapView(requireContext(), options);
        mapView.addOnDidFinishLoadingMapListener(getConnectionCallback());

        // Index 0 places the map below the other views of the root layout.
        rootLayout.addView(mapView, 0);
        // The style is loaded through its own async callback, with Mapbox marked connected at that
        // moment; initMapInteraction sets the real connection state once loading finished.
        mapView.getMapAsync(this::applyMapStyle);
        mapView.onCreate(savedState);
        savedState = null; // only the first time
        // This fragment's onMapReady then builds the MapInteraction and wires all listeners.
        mapView.getMapAsync(this);

        // Restore to current lifecycle state
        switch (getLifecycleRegistry().getCurrentState()) {
            case STARTED:
                // Start
                mapView.onStart();
                break;
            case RESUMED:
                // Start and resume
                mapView.onStart();
                mapView.onResume();
                break;
        }

        // The listener learns about the new style right away, before the map is ready.
        if (mapListener != null && mapStyle != null) {
            mapListener.onMapStyleChanged(this, mapStyle);
        }

        // Queued until the new map and the overlay data are ready: runs the region checks for the
        // starting camera and sets the maximum zoom.
        whenMapReady(this::applyInitialCamera);
        // Only when the watch resource flag is set is the local style URL sent to
        // TileRequestHandler.
        if (mapStyle != null && getResources().getBoolean(R.bool.watch__enabled)) {
            TileRequestHandler.sendStyleUrl(requireContext(), mapStyle.getLocalUrl(requireContext()));
        }
    }

    /**
     * Called from getMapAsync; loads the style from the local URL of mapStyle.
     */
    private void applyMapStyle(MapboxMap mapboxMap) {
        Mapbox.setConnected(true);
        mapboxMap.setStyle(mapStyle.getLocalUrl(requireContext()));
    }

    private void reapplyMapStyle(MapboxMap mapboxMap) {
        Mapbox.setConnected(true);
        mapboxMap.setStyle(mapStyle.getLocalUrl(requireContext()));
    }

    /**
     * Runs the region and visible-items checks for the starting camera, then caps zoom: 18 for
     * styles with custom sources, otherwise the global maximum from resources, which replaces the
     * value set in onMapReady.
     */
    private void applyInitialCamera(MapInteraction mapInteraction) {
        onCameraChanged(mapInteraction.mapboxMap.getCameraPosition(),
                mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);
        if (mapStyle.hasCustomSources()) {
            mapInteraction.mapboxMap.setMaxZoomPreference(18.0);
        } else {
            mapInteraction.mapboxMap.setMaxZoomPreference(getResources().getInteger(R.integer.global_max_zoom_level));
        }
    }

    /**
     * Inflates the layout and keeps references to its views. Scale and altitude views start
     * hidden; camera and location updates show them. The info layout takes the current top and
     * bottom padding, which may come from saved state.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LayoutHolder h = LayoutHolder.inflate(R.layout.fragment_map_box, inflater, container);

        rootLayout = h.findView(R.id.root_layout);

        infoLayout = h.findView(R.id.map_info_layout);
        infoLayout.setPadding(
                infoLayout.getPaddingStart(), paddingTop,
                infoLayout.getPaddingEnd(), paddingBottom);

        scaleView = h.findView(R.id.map_scale_view);
        scaleView.setVisibility(View.GONE);

        altitudeView = h.findView(R.id.map_altitude_view);
        altitudeView.setVisibility(View.GONE);
        ViewExtensionsKt.setMediumTypeface(altitudeView);

        copyrightView = h.findView(R.id.map_copyright_view);
        copyrightView.setOnClickListener(this::showAttribution);
        // Original bottom padding, restored whenever the layout is not drawn behind the navigation
        // bar.
        int basePaddingBottom = copyrightView.getPaddingBottom();
        copyrightView.setOnApplyWindowInsetsListener((view, insets) -> {
            if (getActivity() != null) {
                int flags = getActivity().getWindow().getDecorView().getWindowSystemUiVisibility();
                if ((flags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                            insets.getSystemWindowInsetBottom());
                } else {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                            basePaddingBottom);
                }
            }
            return insets;
        });

        logoView = h.findView(R.id.map_box_logo);
        debugTextView = h.findView(R.id.map_debug_text_view);

        return h.getView();
    }

    private void showAttribution(View sender) {
        if (mapStyle != null) {
            Set<AttributionEntry> attributions = mapStyle.getAttributions();
            if (attributions != null) {
                List<String> titles = new ArrayList<>();
                List<String> links = new ArrayList<>();
                for (AttributionEntry attributionEntry : attributions) {
                    titles.add(attributionEntry.getShort());
                    links.add(attributionEntry.getLink());
                }
                titles.add(getString(R.string.map_attribution_report_error));
                links.add(getOa().projectX().portalPageUrl(
                        ProjectModuleX.PortalPage.MAP_COPYRIGHT));
                showDialog(AlertDialogFragment.builder()
                                .title(getString(R.string.map_attribution_popup_title))
                                .cancelable(true)
                                .dismissOnItemClick(true)
                                .items(titles)
                                .itemValues(links)
                                .build(),
                        FRAGMENT_TAG_MAP_COPYRIGHT_DIALOG);
            }
        }
    }

    /**
     * Observes map area and overlay data for the lifecycle owner. Orientation readings are
     * observed only while the map is user visible; setUserVisible adds or removes that observer
     * later.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel.getMapArea().observe(getLifecycleOwner(), this::onMapConfigChanged);
        viewModel.getMapData().observe(getLifecycleOwner(), this::onMapDataReady);
        if (userVisible) {
            viewModel.getCollection().observe(getLifecycleOwner(), createObserver());
        }
    }

    /**
     * Every new map area selection rebuilds the map view.
     */
    private void onMapConfigChanged(OfflineMapSelector offlineMapSelector) {
        mapConfig = offlineMapSelector;
        recreateMapView();
    }

    /**
     * The overlay cache is one of the two conditions for draining the queue. whenMapReady either
     * runs the data update at once or appends it behind earlier queued items, and the flush then
     * drains the queue if a MapInteraction exists.
     */
    private void onMapDataReady(OverlayCache overlayCache) {
        mapDataSource = overlayCache;
        whenMapReady(this::updateMapData); // update the map
        flushPendingListeners(); // process queued events
    }

    /**
     * UPDATE mode refreshes overlays on the already loaded style, unlike the LOAD mode used by
     * loadMapData.
     */
    private void updateMapData(MapInteraction mapInteraction) {
        mapDataSource.applyToMap(this, mapStyle, mapInteraction.mapboxMap, StyleLoader.LoadMode.UPDATE);
    }

    /**
     * Forwards start to the map view and subscribes to preference changes and local broadcasts for
     * the started period; onStop removes each of these registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        MapLayerPreferences.registerListener(requireContext(), mapRefreshListener);
        OfflineModeSettings.registerListener(requireContext(), offlinePreferenceListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(developerPreferenceListener);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(splashReceiver, SplashScreenReceiver.getReceiverFilter());
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(overlayReceiver, OverlayReceiver.createFilter());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Stores the camera so that getInitialCameraPosition can fall back to it on a later start
     * without a usable location. Then stops the view and removes the listeners and receivers added
     * in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mapInteraction != null) {
            CameraPositionStore store = new CameraPositionStore(requireContext());
            store.saveCameraPosition(mapInteraction.getCameraPosition());
        }

        if (mapView != null) {
            mapView.onStop();
        }

        MapLayerPreferences.unregisterListener(requireContext(), mapRefreshListener);
        OfflineModeSettings.unregisterListener(requireContext(), offlinePreferenceListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(developerPreferenceListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(splashReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(overlayReceiver);
    }

    /**
     * The map view writes its own state first. Padding, offline mode and tracking mode are saved
     * only while a MapInteraction exists; otherwise zero padding, online and NONE are written.
     * Both bounding boxes are always wrapped and written, even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onSaveInstanceState(outState);
        }

        if (mapInteraction != null) {
            outState.putInt(STATE_PADDING_START, paddingStart);
            outState.putInt(STATE_PADDING_TOP, paddingTop);
            outState.putInt(STATE_PADDING_END, paddingEnd);
            outState.putInt(STATE_PADDING_BOTTOM, paddingBottom);
            outState.putBoolean(STATE_OFFLINE_MODE, offlineMode);
            outState.putSerializable(STATE_TRACKING_MODE, trackingMode);
        } else {
            outState.putInt(STATE_PADDING_START, 0);
            outState.putInt(STATE_PADDING_TOP, 0);
            outState.putInt(STATE_PADDING_END, 0);
            outState.putInt(STATE_PADDING_BOTTOM, 0);
            outState.putBoolean(STATE_OFFLINE_MODE, false);
            outState.putSerializable(STATE_TRACKING_MODE, LocationTrackingMode.NONE);
        }

        outState.putBoolean(STATE_MAP_USER_VISIBLE, userVisible);
        outState.putBoolean(STATE_SHOW_SCALE, showScaleView);
        outState.putParcelable(STATE_INITIAL_VISIBLE_BBOX, new BoundingBoxWrapper(visibleBoundingBox));
        outState.putParcelable(STATE_INITIAL_ZOOMED_BBOX, new BoundingBoxWrapper(zoomedBoundingBox));

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onLowMemory();
        }
    }

    /**
     * Tears the map down with the fragment's view: the location component is released before the
     * map view is destroyed, and the queue of waiting work is emptied so a new view starts with no
     * pending calls.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseLocationComponent();
        if (mapView != null) {
            mapView.removeOnDidFinishLoadingMapListener(getConnectionCallback());
            mapView.onDestroy();
        }
        pendingListeners.clear();
        mapView = null;
        mapInteraction = null;
    }

    /**
     * handlePermissionResult decides whether the initial zoom is still needed;
     * refreshLocationState then applies it or waits for a location, without asking for permission
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        needsInitialZoom = LocationProvider.handlePermissionResult(requireContext(), requestCode, permissions, grantResults);
        refreshLocationState(false);
    }

    /**
     * {@link Observer#onChanged(Object)}
     *
     * @param location the new location
     */
    @Override
    public void onChanged(Location location) {
        // Regular location sources are ignored while a bound tracking source is enabled and
        // observed, because that source delivers its own updates through trackingSourceObserver.
        if (trackingSource == null || (!trackingSource.isTrackingEnabled()) ||
                (!trackingSource.getLocationLiveData().hasActiveObservers())) {
            onLocationUpdated(location);
        }
    }

    /**
     * Disconnects the compass engine and disables an activated component before dropping the
     * reference; recreateMapView and onDestroyView both call it before the map view is destroyed.
     */
    private void releaseLocationComponent() {
        if (locationComponent != null) {
            if (locationComponent.isLocationComponentActivated()) {
                locationComponent.setCompassEngine((com.mapbox.mapboxsdk.location.CompassEngine) null);
                locationComponent.setLocationComponentEnabled(false);
            }
            locationComponent = null;
        }
    }

    /**
     * Pushes each location into the location component, which is activated without its own
     * location engine. On the first location for an interactive map that still needs it, the
     * initial camera move is queued. The altitude label is then recomputed against the map's
     * visible region.
     */
    private void onLocationUpdated(Location location) {
        if (locationComponent != null && location != null) {
            locationComponent.forceLocationUpdate(location);
        }
        if (location != null) {
            if (interactive && needsInitialZoom) {
                whenMapReady(MapInteraction::moveToInitialCamera);
                needsInitialZoom = false;
            }

            lastLocation = location;
            updateAltitudeView(null);
        }
    }

    // Called when the location component stops tracking the camera
    @Override
    public void onCameraTrackingDismissed() {
        // Drops the mode to NONE so the stored mode, location sources and listener callbacks match
        // a camera that no longer follows the location.
        if (trackingMode != LocationTrackingMode.NONE) {
            mapInteraction.setTrackingMode(LocationTrackingMode.NONE);
        }
    }

    @Override
    public void onCameraTrackingChanged(int currentMode) {
        // Re-applies the content padding whenever the component's camera mode changes, because
        // applyLocationPadding only passes it on while the camera mode is not NONE.
        applyLocationPadding();
    }

    private Observer<OrientationReading> createObserver() {
        return this::onOrientationChanged;
    }

    /**
     * Applies developer settings. Map debug drawing and the debug text view follow the
     * show-information flag, and a custom frame rate is applied only within 20 to 100. Example: 60
     * sets the cap, while 120, or the -1 used when settings are missing, leaves the current cap
     * untouched.
     */
    private void onContentUpdated(MapInteraction mapInteraction) {
        DeveloperSettings settings = OAApplication.getDeveloperSettings(getContext());
        boolean debug = settings != null && settings.isShowMapInformation();
        if (mapInteraction != null) {
            mapInteraction.mapboxMap.setDebugActive(debug);
        }

        if (debugTextView != null) {
            debugTextView.setVisibility(debug ? View.VISIBLE : View.GONE);
        }

        int maxFps = settings != null ? settings.getCustomMapViewFps() : -1;
        if (mapView != null && maxFps >= 20 && maxFps <= 100) {
            mapView.setMaximumFps(maxFps);
        }
    }

    /**
     * Receive device orientation events.
     */
    private void onOrientationChanged(OrientationReading orientationReading) {
        if (orientationReading == null) {
            return;
        }
        // Compass data reaches the engine only while the location component is activated, whereas
        // the listener receives every non-null reading.
        if (locationComponent != null && locationComponent.isLocationComponentActivated()) {
            compassEngine.updateCompass(orientationReading);
        }

        if (contentSelectionListener != null) {
            contentSelectionListener.onCompassChanged(this, orientationReading);
        }
    }

    /**
     * Wraps the new map and wires all listeners. The tap listeners are only created here;
     * setOfflineMode attaches them later. Queued work is drained once the MapInteraction exists,
     * then the region checks run for the starting camera. Location setup waits while a splash
     * screen is enabled and visible; the splash receiver performs it once the splash is dismissed.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mapInteraction = new MapInteraction(mapboxMap);
        longClickListener = this::onMapLongPress;
        clickListener = this::onMapClick;
        // Starts with the global maximum zoom; applyInitialCamera may set 18 instead for styles
        // with custom sources.
        mapInteraction.mapboxMap.setMaxZoomPreference(getResources().getInteger(R.integer.global_max_zoom_level));
        onContentUpdated(mapInteraction);
        // The scale bar reflects the starting camera before any gesture happens.
        scaleView.updateScale(getMetersPerPixel(mapInteraction.mapboxMap.getProjection()));
        mapInteraction.mapboxMap.addOnCameraMoveListener(this::onCameraMove);
        // Move gestures update scale, altitude and region state continuously and report begin,
        // move and end to the listener, but only while the fragment is resumed.
        mapInteraction.mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(com.mapbox.android.gestures.MoveGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onMoveBegin(MapBoxFragment.this);
                }
            }

            @Override
            public void onMove(com.mapbox.android.gestures.MoveGestureDetector detector) {
                if (isResumed()) {
                    com.mapbox.mapboxsdk.maps.Projection projection = mapInteraction.mapboxMap.getProjection();
                    scaleView.updateScale(getMetersPerPixel(projection));
                    LatLngBounds boundsNow = projection.getVisibleRegion(false).latLngBounds;
                    updateAltitudeView(boundsNow);
                    onCameraChanged(mapInteraction.mapboxMap.getCameraPosition(), boundsNow);
                    if (mapListener != null) {
                        mapListener.onMove(MapBoxFragment.this);
                    }
                }
            }

            @Override
            public void onMoveEnd(com.mapbox.android.gestures.MoveGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onMoveEnd(MapBoxFragment.this);
                }
            }
        });
        // The idle handler does the heavier updates once the camera has stopped.
        mapInteraction.mapboxMap.addOnCameraIdleListener(this::onCameraIdle);
        // Rotation gestures are reported to the listener as generic gesture begin, gesture and
        // gesture end events, again only while resumed.
        mapInteraction.mapboxMap.addOnRotateListener(new MapboxMap.OnRotateListener() {
            @Override
            public void onRotateBegin(com.mapbox.android.gestures.RotateGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onGestureBegin(MapBoxFragment.this);
                }
            }

            @Override
            public void onRotate(com.mapbox.android.gestures.RotateGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onGesture(MapBoxFragment.this);
                }
            }

            @Override
            public void onRotateEnd(com.mapbox.android.gestures.RotateGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onGestureEnd(MapBoxFragment.this);
                }
            }
        });
        mapInteraction.mapboxMap.setOnMarkerClickListener(this::onMarkerClick);
        mapInteraction.mapboxMap.setInfoWindowAdapter(this::createInfoWindow);
        mapInteraction.mapboxMap.setOnInfoWindowClickListener(this::onInfoWindowClick);
        // Tilt gestures are always off; a non-interactive map turns off every gesture.
        mapInteraction.mapboxMap.getUiSettings().setTiltGesturesEnabled(false);
        if (!interactive) {
            mapInteraction.mapboxMap.getUiSettings().setAllGesturesEnabled(false);
        }
        // Marker dragging: before a drop the info window is closed and the listener may refuse the
        // drop through onSnippetClicked; without a listener every drop is allowed. Completed drops
        // are reported with old and new position.
        markerManager = new MapMarkerDragger(requireContext(), mapInteraction.mapboxMap, mapView, mapInteraction,
                new MapMarkerDragger.DragListener() {
                    @Override
                    public boolean isDropAllowed(OoiSnippet snippet, LatLng latLng) {
                        if (mapInteraction != null) {
                            mapInteraction.clearInfoWindow();
                        }
                        return mapListener == null || mapListener.onSnippetClicked(MapBoxFragment.this, snippet, latLng);
                    }

                    @Override
                    public void onSnippetDropped(OoiSnippet snippet, LatLng oldPosition, LatLng newPosition) {
                        if (mapListener != null) {
                            mapListener.onSnippetMoved(MapBoxFragment.this, snippet, oldPosition, newPosition);
                        }
                    }
                });
        flushPendingListeners();
        onCameraChanged(mapInteraction.mapboxMap.getCameraPosition(), mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);
        if (!getResources().getBoolean(R.bool.splash__enabled) || !getHostCallbacks().isSplashVisible()) {
            refreshLocationState(true);
        }
    }

    private boolean onMapLongPress(LatLng latLng) {
        return handleMapTap(latLng, false);
    }

    private boolean onMapClick(LatLng latLng) {
        return handleMapTap(latLng, true);
    }

    /**
     * Reports changed visible bounds to the listener and the view model.
     */
    private void onCameraMove() {
        LatLngBounds boundsNow = mapInteraction.mapboxMap.getProjection()
                .getVisibleRegion(false).latLngBounds;

        // Reports only when the bounds differ from the last reported ones, so repeated callbacks
        // for the same region send nothing. The zoom and bounds also go to the view model.
        if (isResumed() && mapInteraction != null && mapInteraction.mapboxMap != null && (lastBounds == null || (!lastBounds.equals(boundsNow)))) {
            lastBounds = boundsNow;

            if (mapListener != null) {
                mapListener.onVisibleBoundsChanged(this);
            }

            CameraPosition cameraPosition = mapInteraction.mapboxMap.getCameraPosition();
            viewModel.updateZoom(cameraPosition.zoom, boundsNow);
        }
    }

    /**
     * Updates the debug information, scale, altitude and region state once the camera stopped.
     */
    private void onCameraIdle() {
        // Runs only while resumed. Stores the camera for the next rebuild and, when the debug view
        // is visible, writes camera, bounds, the diagonal distance of the bounds and meters per
        // pixel as multi-line text.
        if (isResumed() && mapInteraction != null && mapInteraction.mapboxMap != null) {
            com.mapbox.mapboxsdk.maps.Projection projection = mapInteraction.mapboxMap.getProjection();
            CameraPosition cameraPosition = mapInteraction.mapboxMap.getCameraPosition();
            lastCameraPosition = cameraPosition;

            final LatLngBounds boundsNow = projection.getVisibleRegion(false).latLngBounds;

            if (debugTextView.getVisibility() == View.VISIBLE) {
                // Diagonal distance across the visible bounds, formatted with the elevation
                // formatter.
                double areaInMeters = GeoDistance.diagonal(BoundingBoxConverter.toMapBounds(boundsNow));
                String label = FormatterFactory
                        .fromContext(requireContext())
                        .createElevationFormatter()
                        .formatAltitudeDefault(areaInMeters);
                // Turns the toString output of camera and bounds into one value per line by
                // replacing the separators with line breaks.
                String cameraText = "Camera:\n" + cameraPosition.toString()
                        .replaceAll("\\[", "[\n")
                        .replaceAll(", ", "\n")
                        .replaceAll(",", "\n");
                String boundsText = "\n\nBounds:\n" + boundsNow.toString()
                        .replaceAll("; ", "\n")
                        .replaceAll(";", "\n");
                String areaText = "\n\nArea:" + label;
                String zoomText = "\n\nMetersPerPixel:" + projection.getMetersPerPixelAtLatitude(cameraPosition.target.getLatitude());
                debugTextView.setText(cameraText + boundsText + areaText + zoomText);
            }

            if (mapListener != null) {
                mapListener.onCameraPositionChanged(this, cameraPosition, boundsNow);
            }

            scaleView.updateScale(getMetersPerPixel(projection));

            // The scale bar is hidden below zoom 5 and while disabled.
            mapInteraction.updateScaleVisibility(cameraPosition);

            updateAltitudeView(boundsNow);

            onCameraChanged(cameraPosition, boundsNow);
        }
    }

    /**
     * The info window anchor marker stores the snippet id as its title, so a click on it is
     * treated as a click on that snippet's info window; a snippet missing from the cache is
     * ignored. Other markers are reported by key, which is null for markers not added through
     * MapInteraction. Returning true stops the SDK's default click handling.
     */
    private boolean onMarkerClick(Marker marker) {
        String markerKey = mapInteraction.findMarkerKey(marker);
        if (MapInteraction.INFO_WINDOW_DUMMY_MARKER.equals(markerKey)) {
            String snippetId = mapInteraction.getMarkerTitle(markerKey);
            OoiSnippet snippet = mapDataSource != null ? mapDataSource.findSnippet(snippetId) : null;
            if (snippet != null) {
                if (mapListener != null) {
                    mapListener.onInfoWindowClicked(this, snippet);
                }
            }
        } else {
            if (mapListener != null) {
                mapListener.onMarkerTapped(this, markerKey, marker);
            }
        }
        return true; // remove default behaviour
    }

    /**
     * The listener gets the first chance to supply the view: a snippet view for the anchor marker,
     * a marker view for every other marker. Without a listener, a snippet or a returned view, an
     * empty FrameLayout is used.
     */
    private View createInfoWindow(Marker marker) {
        if (mapListener != null) {
            String markerKey = mapInteraction.findMarkerKey(marker);
            if (MapInteraction.INFO_WINDOW_DUMMY_MARKER.equals(markerKey)) {
                String snippetId = mapInteraction.getMarkerTitle(markerKey);
                OoiSnippet snippet = mapDataSource != null ? mapDataSource.findSnippet(snippetId) : null;
                if (snippet != null) {
                    View snippetInfoWindow = mapListener.createSnippetInfoWindow(this, snippet);
                    if (snippetInfoWindow != null) {
                        return snippetInfoWindow;
                    }
                }
            } else {
                View markerInfoWindow = mapListener.createMarkerInfoWindow(this, mapInteraction.findMarkerKey(marker), marker);
                if (markerInfoWindow != null) {
                    return markerInfoWindow;
                }
            }
        }
        return new FrameLayout(requireContext());
    }

    /**
     * The info window is closed first. If the anchor marker was selected, it has now been removed
     * from the registry, so its key lookup yields null and onMarkerSelected is skipped.
     */
    private boolean onInfoWindowClick(Marker marker) {
        mapInteraction.clearInfoWindow();

        if (mapListener != null) {
            String markerKey = mapInteraction.findMarkerKey(marker);
            if (markerKey != null && !markerKey.equals(MapInteraction.INFO_WINDOW_DUMMY_MARKER)) {
                mapListener.onMarkerSelected(this, mapInteraction.findMarkerKey(marker), marker);
            }
        }

        return true;
    }

    boolean isUserVisible() {
        return userVisible;
    }

    /**
     * Drains the queue in FIFO order, only when both overlay cache and MapInteraction exist; each
     * listener is called only while mapInteraction is still set.
     */
    private void flushPendingListeners() {
        if (mapDataSource != null && mapInteraction != null) {
            while (!pendingListeners.isEmpty()) {
                ResultListener<MapInteraction> listener = pendingListeners.poll();
                if (listener != null && mapInteraction != null) {
                    listener.onResult(mapInteraction);
                }
            }
        }
    }

    /**
     * Handles single and double click on button; setting tracking mode to none, follow, follow
     * with heading/bearing.
     *
     * @param clickType click type (single or double)
     */
    void handleMapClick(ClickHelper.ClickType clickType) {
        // Acts only when permission is granted, which ensureLocationPermission may request, and
        // location is enabled. A last known position outside the project region shows a toast and
        // leaves tracking unchanged.
        if (LocationProvider.ensureLocationPermission(this) && LocationProvider.isLocationEnabled(requireContext())) {
            Location current = LocationProvider.getLastKnownLocation(getContext());
            if (current != null && GeoUtils.isOutsideRegion(getContext(), GeoExtensionsKt.toApiLocation(current))) {
                Toast.makeText(getContext(), R.string.alert_not_in_project_region, Toast.LENGTH_LONG).show();
                return;
            }

            // The tracking-changed listener is detached before the mode switch, except for a
            // double click while tracking, which performClick ignores anyway;
            // setTrackingModeInternal adds it back when it applies a new mode.
            if (locationComponent != null && (clickType != ClickHelper.ClickType.DOUBLE_CLICK || trackingMode == LocationTrackingMode.NONE)) {
                locationComponent.removeOnCameraTrackingChangedListener(this);
            }

            whenMapReady(map -> performClick(clickType, map));
        }
    }

    /**
     * A single click steps the mode once with nextMode. A double click is honoured only from NONE
     * and steps twice, so NONE becomes NONE.nextMode().nextMode(). When a tracking mode moves on
     * to FOLLOW, the camera first animates to bearing 0 and the mode is set in the finish
     * callback, so FOLLOW starts facing north.
     */
    private static void performClick(ClickHelper.ClickType clickType, MapInteraction map) {
        LocationTrackingMode currentMode = map.getTrackingMode();
        if (clickType == ClickHelper.ClickType.DOUBLE_CLICK && currentMode != LocationTrackingMode.NONE) {
            return;
        }

        LocationTrackingMode nextMode = (clickType == ClickHelper.ClickType.SINGLE_CLICK) ?
                currentMode.nextMode() :
                currentMode.nextMode().nextMode();

        if (currentMode != LocationTrackingMode.NONE && nextMode == LocationTrackingMode.FOLLOW) {
            map.animateCameraWithCallback(
                    new CameraPosition.Builder(map.mapboxMap.getCameraPosition()).bearing(0.0).build(),
                    new FinishCallback() {
                        @Override
                        public void onFinish(MapInteraction mapInteraction, boolean canceled) {
                            mapInteraction.setTrackingMode(nextMode);
                        }
                    });
        } else {
            map.setTrackingMode(nextMode);
        }
    }

    /**
     * Process something on the map if this is already constructed or queue it as soon as the
     * map is ready to process.
     */
    public void whenMapReady(ResultListener<MapInteraction> listener) {
        // All three must be set: the view, the wrapper from onMapReady and the overlay cache.
        // Otherwise the listener is queued and runs on a later flush, in the order it was added.
        if (mapView == null || mapInteraction == null || mapDataSource == null) {
            pendingListeners.add(listener);
        } else {
            listener.onResult(mapInteraction);
        }
    }

    public BoundingBox getZoomedBoundingBox() {
        return zoomedBoundingBox;
    }

    /**
     * While hidden, tracking is set to NONE and orientation readings are no longer observed; when
     * shown, setTrackingMode is called with the stored mode and orientation is observed again.
     * Without a MapInteraction only the flag changes.
     */
    protected void setUserVisible(boolean visible) {
        userVisible = visible;

        if (mapInteraction != null) {
            if (!visible) {
                mapInteraction.setTrackingMode(LocationTrackingMode.NONE);
                viewModel.getCollection().removeObservers(getLifecycleOwner());
            } else {
                mapInteraction.setTrackingMode(trackingMode);
                viewModel.getCollection().observe(getLifecycleOwner(), createObserver());
            }
        }
    }

    /**
     * A value of -1 keeps that side, and other negatives become 0. Example: setPadding(-1, 80, -5,
     * -1) keeps start and bottom, sets top to 80 and end to 0. The info layout animates to the new
     * values and the tracking padding follows.
     */
    protected void setPadding(int left, int top, int right, int bottom) {
        paddingStart = left != -1 ? Math.max(left, 0) : paddingStart;
        paddingTop = top != -1 ? Math.max(top, 0) : paddingTop;
        paddingEnd = right != -1 ? Math.max(right, 0) : paddingEnd;
        paddingBottom = bottom != -1 ? Math.max(bottom, 0) : paddingBottom;

        if (infoLayout != null) {
            ViewAnimations.animatePadding(infoLayout, paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        applyLocationPadding();
    }

    /**
     * Padding is passed to the component only while it moves the camera; onCameraTrackingChanged
     * calls this again when tracking starts.
     */
    private void applyLocationPadding() {
        if (locationComponent != null && locationComponent.getCameraMode() != CameraMode.NONE) {
            locationComponent.paddingWhileTracking(new double[]{
                    paddingStart, paddingTop,
                    paddingEnd, paddingBottom
            });
        }
    }

    private void onTrackingModeTarget() {
    }

    /**
     * Resolves a tap (tap true) or a long press. A tap is first offered to the marker dragger.
     * Closing an open info window or deselecting a marker consumes the gesture when no feature was
     * hit. A hit is dispatched by priority: single snippet, then segment, then cluster snippets.
     * Only when nothing was closed and nothing matched does the listener get the plain map event,
     * and its answer is returned.
     */
    private boolean handleMapTap(LatLng latLng, boolean tap) {
        if (mapInteraction == null) {
            return false;
        }
        if (tap) {
            if (markerManager != null && markerManager.addSnippetMarker(mapDataSource, latLng)) {
                return true;
            }
        }

        // Features under the point, or null without overlay data.
        TapQueryResult result = mapDataSource != null ? mapDataSource.findAtPosition(mapInteraction.mapboxMap, latLng) : null;

        boolean handled;
        // Taking the info window snippet also removes its anchor marker from the map.
        Pair<String, OoiSnippet> infoWindow = mapInteraction.takeInfoWindowSnippet();
        if (infoWindow != null) {
            if (mapListener != null) {
                mapListener.onInfoWindowClosed(this, infoWindow.getSecond());
            }
            if (result == null || result.hasNoFeature()) {
                return true;
            }
            handled = true;
        } else {
            handled = false;
        }

        Pair<String, Marker> selectedMarker = mapInteraction.takeSelectedMarker();
        if (selectedMarker != null) {
            if (mapListener != null) {
                mapListener.onMarkerDeselected(this, selectedMarker.getFirst(), selectedMarker.getSecond());
            }
            if (result == null || result.hasNoFeature()) {
                return true;
            }
            handled = true;
        }

        if (result != null && !result.hasNoFeature()) {
            OoiSnippet snippet = result.getMatchedSnippet();
            if (snippet != null) {
                if (tap) {
                    if (mapListener != null) {
                        mapListener.onSnippetTapped(this, snippet);
                    }
                } else {
                    if (mapListener != null) {
                        mapListener.onSnippetLongPressed(this, snippet);
                    }
                }
                return true;
            }

            Segment segment = result.getMatchedSegment();
            if (segment != null) {
                if (tap) {
                    if (mapListener != null) {
                        mapListener.onSegmentTapped(this, segment, latLng);
                    }
                } else {
                    if (mapListener != null) {
                        mapListener.onSegmentLongPressed(this, segment, latLng);
                    }
                }
                return true;
            }

            List<OoiSnippet> snippets = result.getClusterSnippets();
            if (snippets != null) {
                if (tap) {
                    if (mapListener != null) {
                        mapListener.onMultiSnippetsTapped(this, latLng, snippets);
                    }
                } else {
                    if (mapListener != null) {
                        mapListener.onMultiSnippetsLongPressed(this, latLng, snippets);
                    }
                }
                return true;
            }
        }

        // Example: a tap on empty map while a marker is selected, and the dragger does not take
        // it, deselects the marker and returns true without calling onMapTapped.
        if (!handled) {
            if (mapListener != null) {
                if (tap) {
                    return mapListener.onMapTapped(this, latLng);
                }
                return mapListener.onMapLongPressed(this, latLng);
            }
        }
        return false;
    }

    /**
     * Meters per pixel at the latitude found under the scale view's screen position, so the scale
     * bar matches the latitude where it is drawn rather than the camera center.
     */
    private double getMetersPerPixel(com.mapbox.mapboxsdk.maps.Projection projection) {
        int[] location = new int[2];
        scaleView.getLocationOnScreen(location);
        return projection.getMetersPerPixelAtLatitude(projection.fromScreenLocation(new PointF(location[0], location[1])).getLatitude());
    }

    /**
     * Picks the start camera in order: the last known location inside the project region at zoom
     * at least 13 (current 10 gives 13, current 16 stays 16); else the camera stored in onStop;
     * else the region's default location at the configured zoom; else a fixed coordinate at that
     * zoom.
     */
    private CameraPosition getInitialCameraPosition() {
        Location location = LocationProvider.getLastKnownLocation(getContext());
        double zoom = Math.max(mapInteraction != null ? mapInteraction.mapboxMap.getCameraPosition().zoom : 0.0, 13.0);
        if (location != null && !GeoUtils.isOutsideRegion(getContext(), GeoExtensionsKt.toApiLocation(location))) {
            return new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .zoom(zoom)
                    .build();
        }

        CameraPosition storedPosition = new CameraPositionStore(requireContext()).loadCameraPosition();
        if (storedPosition != null) {
            return storedPosition;
        }

        MapRegionConfig regionConfig = OAApplication.getAppState(getContext());
        if (regionConfig != null) {
            ApiLocation center = regionConfig.getDefaultLocation();
            return new CameraPosition.Builder()
                    .target(new LatLng(center.getLatitude(), center.getLongitude()))
                    .zoom(getResources().getInteger(R.integer.map__zoom))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
        }

        return new CameraPosition.Builder()
                .target(new LatLng(47.5675, 10.245))
                .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                .zoom(getResources().getInteger(R.integer.map__zoom))
                .build();
    }

    /**
     * Minimum zoom outside offline mode: 7 when the destination app flag is set, otherwise 1.
     */
    private int getMinZoomLevel() {
        return getResources().getBoolean(R.bool.destination_app__enabled) ? 7 : 1;
    }

    /**
     * Handles only the attribution dialog: the clicked index selects the matching link from the
     * parallel list, which opens in a WebViewFragment.
     */
    @Override
    public void onButtonClick(AlertDialogFragment dialog, int which) {
        if (FRAGMENT_TAG_MAP_COPYRIGHT_DIALOG.equals(dialog.getTag())) {
            String[] links = dialog.getItemValues();
            if (links != null && which >= 0 && which <= links.length) {
                getHostCallbacks().showFragment(WebViewFragment.create(links[which]), null);
            }
        }
    }

    /**
     * Dark styles get white text and scale paint, others gray, so the labels contrast with the
     * map.
     */
    private void applyTextColors() {
        int colorRes = mapStyle.usesDarkStyle(requireContext()) ? R.color.oa_white : R.color.oa_gray_4b;
        int color = ContextCompat.getColor(requireContext(), colorRes);
        copyrightView.setTextColor(color);
        scaleView.setPaintColor(color);
        altitudeView.setTextColor(color);
    }

    private void updateCopyright() {
        Context context = getContext();
        if (context != null && mapStyle != null) {
            StringBuilder builder = new StringBuilder();
            if (mapStyle.getTitle() != null) {
                builder.append(PlaceholderBuilder.ofResource(context, R.string.map_copyright_with_name)
                        .replacePlaceholder("{map_name}", mapStyle.getTitle())
                        .getText());
            } else {
                Set<AttributionEntry> attributions = CollectionUtils.safeCopy(mapStyle.getAttributions());
                logoView.setVisibility(View.GONE);
                copyrightView.setText(R.string.map_copyright_with_name);
                for (AttributionEntry attributionEntry : attributions) {
                    builder.append(builder.length() == 0 ? "" : ", ");
                    builder.append(attributionEntry.getShort());
                    if (attributionEntry.getShort().equals("\u00a9 Mapbox")) {
                        logoView.setVisibility(View.VISIBLE);
                    }
                }
            }
            copyrightView.setText(builder.toString());
            // leave room for the Mapbox logo if it is shown
            int startPadding = DisplayUtils.dpToPixelSize(context, logoView.getVisibility() == View.VISIBLE ? 92.0f : 5.0f);
            copyrightView.setPaddingRelative(startPadding, copyrightView.getPaddingTop(),
                    copyrightView.getPaddingEnd(), copyrightView.getPaddingBottom());
        }
    }

    /**
     * Minimum zoom for offline use and the region checks. With an app bounding box it is 1;
     * otherwise it comes from resources, split by raster (custom sources) versus vector style and
     * by tablet versus phone layout.
     */
    private int getOfflineMinZoom() {
        BoundingBox appBoundingBox = getAppBoundingBox();
        if (appBoundingBox != null) {
            return 1;
        }
        FragmentActivity activity = getActivity();
        boolean tablet = activity != null && LayoutBuilder.isTablet(activity);
        if (mapStyle.hasCustomSources()) {
            if (tablet) {
                return getResources().getInteger(R.integer.save_offline_min_zoom_level_raster_tablet);
            }
            return getResources().getInteger(R.integer.save_offline_min_zoom_level_raster_phone);
        }
        if (tablet) {
            return getResources().getInteger(R.integer.save_offline_min_zoom_level_vector_tablet);
        }
        return getResources().getInteger(R.integer.save_offline_min_zoom_level_vector_phone);
    }

    private BoundingBox getAppBoundingBox() {
        MapRegionConfig regionConfig = OAApplication.getAppState(getContext());
        return regionConfig != null ? regionConfig.getBoundingBox() : null;
    }

    /**
     * Recomputes both flags for a camera and notifies the listener only on change. The in-region
     * check runs in the membership callback, which passes whether offline storage or pro is
     * allowed; the items-visible check runs right away.
     */
    private void onCameraChanged(CameraPosition position, LatLngBounds bounds) {
        MembershipGate.observeOfflineStorageOrPro(this, (allowed) -> {
            if (updateInRegion(position, bounds, allowed)) {
                if (mapListener != null) {
                    mapListener.onInRegionChanged(this, inRegion);
                }
            }

            return null;
        });

        if (updateItemsVisible(position, bounds)) {
            if (mapListener != null) {
                mapListener.onItemsVisibleChanged(this, itemsVisible);
            }
        }
    }

    /**
     * Set up the meter above sea level
     *
     * @param visibleBoundsIfKnown the known visible bounds or {@code null}
     */
    private void updateAltitudeView(LatLngBounds visibleBoundsIfKnown) {
        boolean shown = false;
        // Shown only for an interactive map with the scale enabled, a last location with a
        // non-zero altitude, and that location inside the given bounds or, failing that, inside
        // the map's current visible region. Every other case hides the label.
        if (interactive && showScaleView && lastLocation != null && lastLocation.hasAltitude() &&
                lastLocation.getAltitude() != 0 && mapInteraction != null &&
                (visibleBoundsIfKnown != null && visibleBoundsIfKnown.contains(GeoExtensionsKt.toLatLng(lastLocation)) ||
                        mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds.contains(GeoExtensionsKt.toLatLng(lastLocation)))) {
            altitudeView.setText(PlaceholderBuilder.ofResource(requireContext(), R.string.meter_above_sealevel)
                    .putValue(FormatterFactory.fromContext(requireContext())
                            .createElevationFormatter()
                            .formatAltitudeDefault(lastLocation.getAltitude()))
                    .getText());
            shown = true;
        }

        altitudeView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Offline use needs an offline-capable style plus one of: the destination app flag, pro
     * upgrade enabled, or the membership allowance. With an app bounding box the view must
     * intersect it; without one the zoom must reach getOfflineMinZoom, so zoom 11 against a
     * minimum of 12 is out. Returns whether the value changed.
     */
    private boolean updateInRegion(CameraPosition cameraPosition, LatLngBounds latLngBounds, boolean allowed) {
        boolean oldInRegion = inRegion;

        if (mapStyle != null && mapStyle.isAvailableForOffline() && (getResources().getBoolean(R.bool.destination_app__enabled) || PurchaseSettings.isProUpgradeEnabled(requireContext()) || allowed)) {
            BoundingBox boundingBox = getAppBoundingBox();
            if (boundingBox != null) {
                // Converts the visible bounds into the API box type for the intersection test.
                BoundingBox mapPosition = BoundingBox.builder()
                        .southWest(ApiLocation.builder()
                                .longitude(latLngBounds.getLonWest())
                                .latitude(latLngBounds.getLatSouth())
                                .build())
                        .northEast(ApiLocation.builder()
                                .latitude(latLngBounds.getLatNorth())
                                .longitude(latLngBounds.getLonEast())
                                .build())
                        .build();
                inRegion = boundingBox.intersects(mapPosition);
            } else {
                inRegion = (cameraPosition.zoom >= getOfflineMinZoom());
            }
        } else {
            inRegion = false;
        }

        return oldInRegion != inRegion;
    }

    /**
     * Checks whether one of the offline map regions is visible.
     *
     * @param cameraPosition the new camera position
     * @param latLngBounds   the latLng bounds
     * @return {@code true} if the visibility changed
     */
    private boolean updateItemsVisible(CameraPosition cameraPosition, LatLngBounds latLngBounds) {
        // Starts false on each call and becomes true once any base map area from the view model
        // intersects the visible bounds, provided a named base map is active and the zoom reaches
        // the offline minimum.
        boolean oldValue = itemsVisible;
        itemsVisible = false;
        List<OfflineMapOverlay.BaseMapDescriptor> usedBaseMaps = viewModel.getRoutes();
        if (!usedBaseMaps.isEmpty() && latLngBounds != null
                && (mapStyle != null) && (mapStyle.getBaseMap() != null) && (mapStyle.getBaseMap().getName() != null)
                && (cameraPosition.zoom >= getOfflineMinZoom())) {

            BoundingBox mapPosition = GeoExtensionsKt.toBoundingBox(latLngBounds);
            for (OfflineMapOverlay.BaseMapDescriptor usedBaseMap : usedBaseMaps) {
                if (mapPosition.intersects(usedBaseMap
                        .getBbox())) {
                    itemsVisible = true;
                    break;
                }
            }
        }

        return oldValue != itemsVisible;
    }

    /**
     * Exposes high level operations on the map.
     */
    public class MapInteraction {

        /**
         * Map this wrapper operates on. Markers, tracking mode, padding and offline state live in
         * the fragment, so every wrapper created for the same map shares them.
         */
        private final MapboxMap mapboxMap;

        /**
         * Created by onMapReady and by camera callbacks, which wrap the same map again.
         */
        private MapInteraction(MapboxMap mapboxMap) {
            this.mapboxMap = mapboxMap;
        }

        /** Takes a picture of the map as it is drawn now. */
        public void takeSnapshot(ResultListener<Bitmap> listener) {
            mapboxMap.snapshot(listener::onResult);
        }

        /**
         * Returns null when there is no finish callback. Otherwise finish and cancel are both
         * forwarded with a new wrapper for this map and the canceled flag, and dropped when the
         * fragment is detached or being removed.
         */
        private MapboxMap.CancelableCallback createCallback(final FinishCallback finishCallback) {
            return finishCallback == null ? null : new MapboxMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    if (!isDetached() && !isRemoving() && mapboxMap != null) {
                        finishCallback.onFinish(new MapInteraction(mapboxMap), true);
                    }
                }

                @Override
                public void onFinish() {
                    if (!isDetached() && !isRemoving() && mapboxMap != null) {
                        finishCallback.onFinish(new MapInteraction(mapboxMap), false);
                    }
                }
            };
        }

        /**
         * Limits the map to the app bounding box. The minimum zoom is one below the zoom that fits
         * the box, but not below getMinZoomLevel: a fit of 8.4 gives 7.4, while a fit of 6.5 with
         * the destination flag gives 7. The box then goes through its builder's padding with each
         * side's padding multiplied by meters per pixel at the camera latitude, and the camera
         * target is confined to the result.
         */
        private void fitMapToProject() {
            BoundingBox boundingBox = getAppBoundingBox();
            if (boundingBox != null) {
                LatLngBounds latLngBounds = new LatLngBounds.Builder()
                        .include(GeoExtensionsKt.toLatLng(boundingBox.getNorthEast()))
                        .include(GeoExtensionsKt.toLatLng(boundingBox.getSouthWest()))
                        .build();
                CameraPosition cameraPosition = mapboxMap.getCameraForLatLngBounds(
                        latLngBounds, new int[]{0, 0, 0, 0});
                if (cameraPosition != null) {
                    double zoom = cameraPosition.zoom;
                    mapboxMap.setMinZoomPreference(Math.max(zoom - 1, getMinZoomLevel()));
                }
                double scale = mapboxMap.getProjection().getMetersPerPixelAtLatitude(mapboxMap.getCameraPosition().target.getLatitude());
                long paddingStartPixels = Math.round(paddingStart * scale);
                long paddingTopPixels = Math.round(paddingTop * scale);
                long paddingEndPixels = Math.round(paddingEnd * scale);
                long paddingBottomPixels = Math.round(scale * paddingBottom);
                BoundingBox padded = boundingBox

                        .newBuilder().padding(new long[]{paddingStartPixels, paddingTopPixels, paddingEndPixels, paddingBottomPixels}).build();
                latLngBounds = new LatLngBounds.Builder()
                        .include(GeoExtensionsKt.toLatLng(padded != null ? padded.getNorthEast() : boundingBox.getNorthEast()))
                        .include(GeoExtensionsKt.toLatLng(padded != null ? padded.getSouthWest() : boundingBox.getSouthWest()))
                        .build();
                mapboxMap.setLatLngBoundsForCameraTarget(latLngBounds);
            }
        }

        // region Marker

        /**
         * Key of the invisible marker that anchors the snippet info window.
         */
        private static final String INFO_WINDOW_DUMMY_MARKER = "info_window_dummy_marker";

        public Marker addMarker(String key, com.mapbox.mapboxsdk.annotations.MarkerOptions options) {
            return addMarkerWithTitle(key, null, options);
        }

        /**
         * Returns null and adds nothing when the key is null or already in use; an existing marker
         * is never replaced.
         */
        public Marker addMarkerWithTitle(String key, String title, com.mapbox.mapboxsdk.annotations.MarkerOptions options) {
            if (key != null && (!markers.containsKey(key))) {
                Marker marker = mapboxMap.addMarker(options);
                markers.put(key, new Pair<>(marker, title));
                return marker;
            } else {
                return null;
            }
        }

        public Marker getMarker(String key) {
            Pair<Marker, String> pair = markers.get(key);
            return pair != null ? pair.getFirst() : null;
        }

        /**
         * Removes both the registry entry and the marker on the map; returns the removed marker,
         * or null for an unknown key.
         */
        public Marker removeMarker(String key) {
            Pair<Marker, String> pair = markers.remove(key);
            if (pair != null) {
                Marker marker = pair.getFirst();
                if (marker != null) {
                    mapboxMap.removeMarker(marker);
                }
                return marker;
            }
            return null;
        }

        /**
         * Linear search over the registry comparing marker ids; null for a null marker or one not
         * added through this wrapper.
         */
        private String findMarkerKey(Marker marker) {
            if (marker == null) {
                return null;
            }

            for (Map.Entry<String, Pair<Marker, String>> entry : markers.entrySet()) {
                Marker compare = (entry.getValue() != null) ? entry.getValue().getFirst() : null;
                if (compare != null && compare.getId() == marker.getId()) {
                    return entry.getKey();
                }
            }
            return null;
        }

        /**
         * Second element of the registry pair; for the info window anchor this is the snippet id.
         */
        private String getMarkerTitle(String markerKey) {
            if (markerKey == null) {
                return null;
            }

            Pair<Marker, String> pair = markers.get(markerKey);
            return pair != null ? pair.getSecond() : null;
        }

        /**
         * Moves the map to the preferred location (current, saved or project).
         */
        public void moveToInitialCamera() {
            moveCameraWithCallback(getInitialCameraPosition(), null);
        }

        public void moveCamera(CameraPosition cameraPosition) {
            moveCameraWithCallback(cameraPosition, null);
        }

        /**
         * Null positions are ignored. The fragment padding is applied, the move happens without
         * animation, and the scale bar is updated right after the move.
         */
        public void moveCameraWithCallback(CameraPosition cameraPosition, FinishCallback callback) {
            if (cameraPosition == null) {
                return;
            }

            mapboxMap.moveCamera(
                    com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(padCameraPosition(cameraPosition)),
                    createCallback(callback));

            scaleView.updateScale(getMetersPerPixel(mapInteraction.mapboxMap.getProjection()));
        }

        public void animateCamera(CameraPosition cameraPosition) {
            animateCameraWithCallback(cameraPosition, null);
        }

        /**
         * Animates over 700 ms to the padded position; the callback runs on finish or cancel.
         */
        public void animateCameraWithCallback(CameraPosition cameraPosition, FinishCallback callback) {
            if (cameraPosition == null) {
                return;
            }

            mapboxMap.animateCamera(
                    com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(padCameraPosition(cameraPosition)),
                    700, createCallback(callback));
        }

        /**
         * Replaces any padding on the given position with the fragment's current padding.
         */
        private CameraPosition padCameraPosition(CameraPosition cameraPosition) {
            CameraPosition updatedCameraPosition = new CameraPosition.Builder(cameraPosition)
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
            return updatedCameraPosition;
        }

        public LocationTrackingMode getTrackingMode() {
            return trackingMode;
        }

        /**
         * A request for the mode that is already set is ignored.
         */
        public void setTrackingMode(LocationTrackingMode mode) {
            setTrackingModeInternal(mode, true);
        }

        /**
         * Activates and manages the tracking mode.
         */
        private void setTrackingModeInternal(LocationTrackingMode mode, boolean checkChange) {
            // checkChange false forces a full re-apply, which setupLocationComponent uses after
            // activation.
            if ((getContext() == null) || (checkChange && (mode == trackingMode))) {
                return;
            }

            LocationTrackingMode oldTrackingMode = trackingMode;
            trackingMode = mode;

            if (locationComponent != null) {
                locationComponent.removeOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            int cameraMode;
            int renderMode = RenderMode.GPS;

            // Each tracking mode observes the high-accuracy source and removes the other two; NONE
            // drops high accuracy and observes the balanced source while user visible, the
            // low-power source otherwise. Tracking modes keep the screen on if the preference
            // allows. FOLLOW_WITH_HEADING renders as GPS, every other mode as COMPASS.
            switch (mode) {
                case FOLLOW_WITH_HEADING:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    BalancedLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    LowPowerLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = CameraMode.TRACKING_GPS;
                    setKeepScreenOn(true);
                    break;
                case FOLLOW_WITH_BEARING:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    BalancedLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    LowPowerLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = CameraMode.TRACKING_COMPASS;
                    setKeepScreenOn(true);
                    renderMode = RenderMode.COMPASS;
                    break;
                case FOLLOW:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    BalancedLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    LowPowerLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = CameraMode.TRACKING;
                    setKeepScreenOn(true);
                    renderMode = RenderMode.COMPASS;
                    break;
                default:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    if (userVisible) {
                        BalancedLocationLiveData.Companion.getInstance(getContext())
                                .observe(getLifecycleOwner(), MapBoxFragment.this);
                        LowPowerLocationLiveData.Companion.getInstance(getContext())
                                .removeObserver(MapBoxFragment.this);
                    } else {
                        LowPowerLocationLiveData.Companion.getInstance(requireContext())
                                .observe(getLifecycleOwner(), MapBoxFragment.this);
                        BalancedLocationLiveData.Companion.getInstance(getContext())
                                .removeObserver(MapBoxFragment.this);
                    }
                    setKeepScreenOn(false);
                    cameraMode = CameraMode.NONE;
                    renderMode = RenderMode.COMPASS;
                    break;
            }

            // A bound tracking source is observed in every mode.
            if (trackingSource != null) {
                LiveData<Location> liveData = trackingSource.getLocationLiveData();
                liveData.observe(getLifecycleOwner(), trackingSourceObserver);
            }

            if (locationComponent != null && locationComponent.getRenderMode() != renderMode) {
                locationComponent.setRenderMode(renderMode);
            }

            // Entering tracking from NONE with a location inside the region: below zoom 15 the
            // camera first animates to the location at zoom 15 (12 becomes 15, 17 stays 17), and
            // the tracking listener, location and camera mode are applied in the finish callback;
            // otherwise they are applied at once.
            Location location = LocationProvider.getLastKnownLocation(requireContext());
            if (location != null && oldTrackingMode == LocationTrackingMode.NONE && trackingMode != LocationTrackingMode.NONE &&
                    !GeoUtils.isOutsideRegion(MapBoxFragment.this.getContext(), GeoExtensionsKt.toApiLocation(location)) &&
                    locationComponent != null) {
                double zoom = Math.max(mapboxMap.getCameraPosition().zoom, 15.0);
                if (zoom != mapboxMap.getCameraPosition().zoom) {
                    final int finalCameraMode = cameraMode;
                    animateCameraWithCallback(new CameraPosition.Builder()
                                    .zoom(zoom)
                                    .target(GeoExtensionsKt.toLatLng(location))
                                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                                    .bearing(mapboxMap.getCameraPosition().bearing)
                                    .tilt(mapboxMap.getCameraPosition().tilt)
                                    .build(),
                            new FinishCallback() {
                                @Override
                                public void onFinish(MapInteraction mapInteraction, boolean canceled) {
                                    if (locationComponent != null) {
                                        locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                                    }
                                    onChanged(location);
                                    if (locationComponent != null && locationComponent.getCameraMode() != finalCameraMode) {
                                        locationComponent.setCameraMode(finalCameraMode);
                                    }
                                }
                            });
                } else {
                    if (locationComponent != null) {
                        locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                    }
                    onChanged(location);
                    if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                        locationComponent.setCameraMode(cameraMode);
                    }
                }
            } else {
                // Every other case applies listener, location and camera mode immediately.
                if (locationComponent != null) {
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }
                onChanged(location);
                if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                    locationComponent.setCameraMode(cameraMode);
                }
            }

            // Reported after every applied change, including forced re-applies.
            if (mapListener != null) {
                mapListener.onTrackingModeChanged(MapBoxFragment.this, trackingMode);
            }
        }

        /**
         * Adds the keep-screen-on window flag only when asked and the tracking preference, default
         * true, allows it; in every other case the flag is cleared.
         */
        private void setKeepScreenOn(boolean keepScreenOn) {
            Window window = getActivity() != null ? getActivity().getWindow() : null;
            if (window == null || getContext() == null) {
                return;
            }

            boolean applyKeepScreenOnPreference = PreferenceManager
                    .getDefaultSharedPreferences(getContext())
                    .getBoolean(getContext()
                            .getString(R.string.preference_key_app_tracking_and_gps_keep_screen_on), true);
            if (keepScreenOn && applyKeepScreenOnPreference) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        /**
         * Removes every annotation from the map and the registry, then resets the overlay data
         * asynchronously and asks the view model to refresh.
         */
        public void clearMarkers() {
            mapboxMap.clear();
            markers.clear();

            if (mapDataSource != null) {
                mapDataSource.newBuilder().reset()
                        .applyAsync(getContext(), "MapBoxFragment#MapInteraction#clear()");
                viewModel.refreshMap();
            }
        }

        /**
         * Shows the snippet's info window by placing an invisible anchor marker at its point and
         * selecting it. The anchor replaces any previous one and records the snippet id as
         * registry title, which onMarkerClick, createInfoWindow and takeInfoWindowSnippet read
         * back. A snippet without a point only closes the current window.
         */
        public void showInfoWindow(OoiSnippet selectedOoi) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            clearInfoWindow();

            // snippet can contain null point
            if (selectedOoi != null && selectedOoi.getPoint() != null) {
                int anchorOffset = MarkerFactory.getIconOffset(context, selectedOoi);
                // Transparent ALPHA_8 bitmap, 20 dp wide and as tall as the snippet's icon offset,
                // so the info window opens that far above the point.
                Bitmap anchor = Bitmap.createBitmap(DisplayUtils.dpToPixelSize(context, 20.0f),
                        anchorOffset,
                        Bitmap.Config.ALPHA_8);
                removeMarker(INFO_WINDOW_DUMMY_MARKER);
                Marker marker = addMarkerWithTitle(INFO_WINDOW_DUMMY_MARKER, selectedOoi.getId(), new com.mapbox.mapboxsdk.annotations.MarkerOptions()
                        .position(new LatLng(selectedOoi.getPoint().getLatitude(), selectedOoi.getPoint().getLongitude()))
                        .icon(com.mapbox.mapboxsdk.annotations.IconFactory.getInstance(context).fromBitmap(anchor))
                        .title(selectedOoi.getTitle()));
                mapboxMap.selectMarker(marker);
            }
        }

        /**
         * Closes the anchor info window and deselects any other marker; both results are
         * discarded.
         */
        public void clearInfoWindow() {
            takeInfoWindowSnippet();
            takeSelectedMarker();
        }

        /**
         * Returns the selected info window marker and removes it.
         *
         * @return a pair of markerId and the snippet connected or {@code null}
         */
        private Pair<String, OoiSnippet> takeInfoWindowSnippet() {
            // Only the first selected marker is checked. If it is the anchor, it is removed and
            // returned with the snippet looked up by id, which may be null; any other selection
            // gives null.
            List<Marker> selectedMarkers = mapboxMap.getSelectedMarkers();
            if (!selectedMarkers.isEmpty()) {
                String markerKey = findMarkerKey(selectedMarkers.get(0));
                if (INFO_WINDOW_DUMMY_MARKER.equals(markerKey)) {
                    String snippetId = getMarkerTitle(markerKey);
                    removeMarker(INFO_WINDOW_DUMMY_MARKER);
                    OoiSnippet snippet = mapDataSource != null ? mapDataSource.findSnippet(snippetId) : null;
                    return new Pair<>(markerKey, snippet);
                } else {
                    return null;
                }
            }

            return null;
        }

        /**
         * Returns the selected marker and deselects it.
         *
         * @return a pair of markerId and the marker or {@code null}
         */
        private Pair<String, Marker> takeSelectedMarker() {
            // Counterpart of takeInfoWindowSnippet: the anchor is left alone, any other
            // first-selected marker is deselected and returned with its key.
            List<Marker> selectedMarkers = mapboxMap.getSelectedMarkers();
            if (!selectedMarkers.isEmpty()) {
                Marker marker = selectedMarkers.get(0);
                String markerKey = findMarkerKey(marker);
                if (INFO_WINDOW_DUMMY_MARKER.equals(markerKey)) {
                    return null;
                } else {
                    mapboxMap.deselectMarker(marker);
                    return new Pair<>(markerKey, marker);
                }
            }

            return null;
        }

        /**
         * Sets or updates the offline mode
         *
         * @param offline {@code true} if the app is offline and stuff needs to be done
         */
        public void setOfflineMode(boolean offline) {
            offlineMode = offline;

            // Click listeners
            mapboxMap.removeOnMapLongClickListener(longClickListener);
            mapboxMap.removeOnMapClickListener(clickListener);
            if (offline) {
                CameraPosition offlineCameraPosition = new CameraPosition.Builder(mapboxMap.getCameraPosition())
                        .bearing(0.0) // disable rotation in offline mode
                        .tilt(0.0) // disable tilting in offline mode
                        .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                        .build();
                animateCamera(offlineCameraPosition);
            } else {
                mapboxMap.addOnMapLongClickListener(longClickListener);
                mapboxMap.addOnMapClickListener(clickListener);
            }

            // Zoom
            mapboxMap.getUiSettings().setZoomGesturesEnabled(!offline);
            mapboxMap.getUiSettings().setDoubleTapGesturesEnabled(!offline);
            mapboxMap.setMinZoomPreference(offline ? getOfflineMinZoom() : getMinZoomLevel());

            scaleView.setVisibility((offline || (!showScaleView)) ? View.GONE : View.VISIBLE);
            altitudeView.setVisibility((offline || (!showScaleView)) ? View.GONE : View.VISIBLE);

            copyrightView.setVisibility(offline ? View.GONE : View.VISIBLE);
        }

        // endregion

        public OverlayCache.Builder getDataSettings() {
            // Builder over the current overlay cache; changes take effect through
            // applyDataSettings.
            return mapDataSource.newBuilder();
        }

        /**
         * Applies the builder asynchronously and asks the view model to refresh.
         */
        public void applyDataSettings(OverlayCache.Builder builder) {
            builder
                    .applyAsync(getContext(), "MapBoxFragment#MapInteraction#apply()");
            viewModel.refreshMap();
        }

        /**
         * Move the visible and zoomed bounding box.
         *
         * @param boundingBox the new bounding box
         * @param animated    whether to animate the bounding box
         * @param minimumZoom the zoom to apply
         * @param asMapFrame  whether or not to set the bounds as map frame bounds
         */
        public void moveToBoundingBox(BoundingBox boundingBox, boolean animated, double minimumZoom, boolean asMapFrame) {
            // As a map frame, both stored boxes are cleared before the move and set in the finish
            // callback, which also runs on cancel and, without moving, for a box outside the
            // region; the visible box is read from the map at that point. If no camera can be
            // computed, the callback never runs and both stay null.
            if (asMapFrame) {
                visibleBoundingBox = null;
                zoomedBoundingBox = null;
            }
            moveToBoundingBoxWithPadding(boundingBox, animated, minimumZoom, new FinishCallback() {
                @Override
                public void onFinish(MapInteraction mapInteraction, boolean canceled) {
                    if (asMapFrame) {
                        visibleBoundingBox = mapInteraction.getVisibleBoundingBox();
                        zoomedBoundingBox = boundingBox;
                    }
                }
            });
        }

        public void zoomToBoundingBox(BoundingBox boundingBox, boolean animated, double minimumZoom) {
            moveToBoundingBox(boundingBox, animated, minimumZoom, true);
        }

        public void fitBoundingBox(BoundingBox boundingBox) {
            // Fits the box as a map frame, passing the map's maximum zoom as the zoom argument.
            fitBoundingBoxWithZoom(boundingBox, mapboxMap.getMaxZoomLevel());
        }

        public void fitBoundingBoxWithZoom(BoundingBox boundingBox, double maxZoomLevel) {
            zoomToBoundingBox(boundingBox, true, maxZoomLevel);
        }

        public void focusSnippet(OoiSnippet snippet, boolean animated, FinishCallback finishCallback) {
            focusSnippetAtZoom(snippet, animated, 13.0, finishCallback);
        }

        public void focusSnippetAtZoom(OoiSnippet snippet, boolean animated, double zoom, FinishCallback finishCallback) {
            moveToBoundingBoxWithPadding(BoundingBoxes.boundsOfSnippet(snippet), animated, zoom, finishCallback);
        }

        public void focusDetailed(OoiDetailed ooi, boolean animated) {
            focusDetailedAtZoom(ooi, animated, 13.0);
        }

        public void focusDetailedAtZoom(OoiDetailed ooi, boolean animated, double zoom) {
            focusDetailedAtZoomWithCallback(ooi, animated, zoom, null);
        }

        public void focusDetailedWithCallback(OoiDetailed ooi, boolean animated, FinishCallback finishCallback) {
            focusDetailedAtZoomWithCallback(ooi, animated, 13.0, finishCallback);
        }

        public void focusDetailedAtZoomWithCallback(OoiDetailed ooi, boolean animated, double zoom, FinishCallback finishCallback) {
            moveToBoundingBoxWithPadding(BoundingBoxes.boundsOfSnippet(ooi), animated, zoom, finishCallback);
        }

        /**
         * Suggestions are converted to boxes and moved to without a finish callback; the focus
         * overloads default to zoom 13.
         */
        public void focusCoordinate(CoordinateSuggestion suggestion, boolean animated) {
            focusCoordinateAtZoom(suggestion, animated, 13.0);
        }

        public void focusCoordinateAtZoom(CoordinateSuggestion suggestion, boolean animated, double zoom) {
            moveToBoundingBoxWithPadding(BoundingBoxes.boundsOfCoordinateSuggestion(suggestion), animated, zoom, null);
        }

        public void focusLocation(LocationSuggestion suggestion, boolean animated) {
            focusLocationAtZoom(suggestion, animated, 13.0);
        }

        public void focusLocationAtZoom(LocationSuggestion suggestion, boolean animated, double zoom) {
            moveToBoundingBoxWithPadding(BoundingBoxes.boundsOfSuggestion(suggestion), animated, zoom, null);
        }

        /**
         * Adds 40 dp of padding on every side of the box.
         */
        public void moveToBoundingBoxWithPadding(BoundingBox bounds, boolean animated, double zoom, FinishCallback finishCallback) {
            int paddingAddition = DisplayUtils.dpToPixelSize(requireContext(), 40.0f);
            int[] padding = new int[]{paddingAddition, paddingAddition, paddingAddition, paddingAddition};
            fitBoundingBoxInsetsAtZoom(bounds, animated, padding, zoom, finishCallback);
        }

        public void fitBoundingBoxInsets(BoundingBox bounds, boolean animated, int[] padding, FinishCallback finishCallback) {
            double currentZoom = mapboxMap.getMaxZoomLevel();
            fitBoundingBoxInsetsAtZoom(bounds, animated, padding, currentZoom, finishCallback);
        }

        /**
         * A box outside the project region only shows a toast and reports finish with canceled
         * false. A null or invalid box gives no camera and returns without calling the callback.
         * Otherwise tracking is set to NONE first, so the location component stops moving the
         * camera, then the camera moves or animates.
         */
        public void fitBoundingBoxInsetsAtZoom(BoundingBox bounds, boolean animated, int[] padding, double zoom, FinishCallback finishCallback) {
            if (GeoUtils.isBoxOutsideRegion(MapBoxFragment.this.getContext(), bounds)) {
                Toast.makeText(MapBoxFragment.this.getContext(),
                        R.string.alert_content_not_in_project_region,
                        Toast.LENGTH_LONG).show();
                if (finishCallback != null) {
                    finishCallback.onFinish(MapInteraction.this, false);
                }
            } else {
                CameraPosition cameraPosition = getCameraPositionForBox(bounds, padding, zoom);
                if (cameraPosition == null) {
                    return;
                }
                setTrackingMode(LocationTrackingMode.NONE);

                if (animated) {
                    animateCameraWithCallback(cameraPosition, finishCallback);
                } else {
                    moveCameraWithCallback(cameraPosition, finishCallback);
                }
            }
        }

        public CameraPosition getCameraForBoundingBox(BoundingBox bounds) {
            double currentZoom = mapboxMap.getMaxZoomLevel();
            return getCameraForBoundingBoxAtZoom(bounds, currentZoom);
        }

        public CameraPosition getCameraForBoundingBoxAtZoom(BoundingBox bounds, double zoom) {
            int paddingAddition = DisplayUtils.dpToPixelSize(requireContext(), 40.0f);
            int[] padding = new int[]{paddingAddition, paddingAddition, paddingAddition, paddingAddition};
            return getCameraPositionForBox(bounds, padding, zoom);
        }

        public CameraPosition getCameraPositionForBox(BoundingBox bounds, int[] padding, double zoom) {
            com.mapbox.mapboxsdk.camera.CameraUpdate cameraUpdate = createCameraUpdate(bounds, padding, zoom);
            // Resolves the update against this map into a concrete position, or null without an
            // update.
            return cameraUpdate != null ? cameraUpdate.getCameraPosition(mapboxMap) : null;
        }

        /**
         * A box with zero span is a single point: the camera centers on its north-east corner, at
         * the requested zoom raised to the current zoom when the point is already visible, so
         * requested 13 with current 15 gives 15 if visible and 13 if not. Other boxes are fitted
         * with the given padding and zoom through FitBoundsCameraUpdate.
         */
        private com.mapbox.mapboxsdk.camera.CameraUpdate createCameraUpdate(BoundingBox bounds, int[] padding, double zoom) {
            if ((bounds == null) || (!bounds.isValid())) {
                return null;
            }

            com.mapbox.mapboxsdk.camera.CameraUpdate cameraUpdate;
            if (bounds.isEmptySpan()) {
                final ApiLocation northEast = bounds.getNorthEast();
                CameraPosition cameraPosition = mapboxMap != null ? mapboxMap.getCameraPosition() : null;

                BoundingBox boundingBox = getVisibleBoundingBox();
                final double currentZoom = boundingBox != null && boundingBox.contains(northEast) ?
                        Math.max(zoom, (cameraPosition != null) ? cameraPosition.zoom : zoom) : zoom;
                cameraUpdate = com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(
                        new LatLng(northEast.getLatitude(), northEast.getLongitude()),
                        currentZoom);
            } else {
                cameraUpdate = new FitBoundsCameraUpdate(GeoExtensionsKt.toLatLngBounds(bounds),
                        padding[0], padding[1], padding[2], padding[3],
                        zoom);
            }
            return cameraUpdate;
        }

        public void focusApiLocation(ApiLocation apiLocation) {
            focusApiLocationAnimated(apiLocation, true);
        }

        /**
         * Keeps zoom, bearing and tilt and changes only the target; invalid locations or a missing
         * camera do nothing.
         */
        public void focusApiLocationAnimated(ApiLocation apiLocation, boolean animated) {
            CameraPosition cameraPosition = null;
            if (mapboxMap != null) {
                cameraPosition = mapboxMap.getCameraPosition();
            }

            if (apiLocation != null && apiLocation.isValid() && cameraPosition != null) {
                CameraPosition position = new CameraPosition.Builder(cameraPosition)
                        .target(new LatLng(apiLocation.getLatitude(), apiLocation.getLongitude()))
                        .build();
                if (animated) {
                    animateCamera(position);
                } else {
                    moveCamera(position);
                }
            }
        }

        /**
         * FOLLOW_WITH_BEARING drops to FOLLOW first, since that mode's camera follows the compass
         * bearing. Running transitions are cancelled before animating to bearing 0.
         */
        public void resetBearing() {
            if (mapInteraction == null) {
                return;
            }

            if (trackingMode == LocationTrackingMode.FOLLOW_WITH_BEARING) {
                setTrackingMode(LocationTrackingMode.FOLLOW);
            }

            mapInteraction.mapboxMap.cancelTransitions();
            animateCamera(new CameraPosition.Builder(mapboxMap.getCameraPosition()).bearing(0.0).build());
        }

        public BoundingBox getVisibleBoundingBox() {
            BoundingBox visibleBoundingBox;
            try {
                visibleBoundingBox = BoundingBoxConverter
                        .toBoundingBox(mapboxMap
                                .getProjection()
                                .getVisibleRegion(false).latLngBounds);
            } catch (NullPointerException e) {
                // fall back to the visible region computed with the other flag
                visibleBoundingBox = BoundingBoxConverter
                        .toBoundingBox(mapboxMap
                                .getProjection()
                                .getVisibleRegion(true).latLngBounds);
            }
            return visibleBoundingBox;
        }

        public LatLng getCenter() {
            return mapboxMap.getCameraPosition().target;
        }

        public double getZoom() {
            return mapboxMap.getCameraPosition().zoom;
        }

        private CameraPosition getCameraPosition() {
            return mapboxMap.getCameraPosition();
        }

        public double getCurrentMinZoom() {
            return mapboxMap.getMaxZoomLevel();
        }

        public BaseMapSelection getMapStyle() {
            return mapStyle;
        }

        /**
         * Converts a screen rectangle to geographic bounds from its top-left and bottom-right
         * corners; null without a map.
         */
        public LatLngBounds getBoundsInRect(Rect rect) {
            if (mapboxMap == null) {
                return null;
            }

            final com.mapbox.mapboxsdk.maps.Projection projection = mapboxMap.getProjection();
            LatLng topLeft = projection.fromScreenLocation(new PointF(rect.left, rect.top));
            LatLng bottomRight = projection.fromScreenLocation(new PointF(rect.right, rect.bottom));
            LatLngBounds latLngBounds = new LatLngBounds.Builder()
                    .include(topLeft)
                    .include(bottomRight)
                    .build();
            return latLngBounds;
        }

        /**
         * Meters per pixel at the given latitude, or 1.0 without a map.
         */
        public double getScaleFactor(double latitude) {
            return mapboxMap != null ? mapboxMap.getProjection().getMetersPerPixelAtLatitude(latitude) : 1.0;
        }

        /**
         * The altitude view is shown on the flag alone; updateAltitudeView hides it again on the
         * next camera or location update when no altitude qualifies.
         */
        public void setScaleViewVisible(boolean visible) {
            showScaleView = visible;
            updateScaleVisibility(mapboxMap.getCameraPosition());
            altitudeView.setVisibility(showScaleView ? View.VISIBLE : View.GONE);
        }

        /**
         * Hidden when disabled or below zoom 5, so zoom 4.9 hides it and 5.0 shows it.
         */
        private void updateScaleVisibility(CameraPosition cameraPosition) {
            scaleView.setVisibility(!showScaleView || (cameraPosition.zoom < 5.0) ? View.GONE : View.VISIBLE);
        }

        /**
         * Sets up the location component once the style is loaded and applies the tracking mode.
         */
        private void setupLocationComponent() {
            // Only for an interactive map whose style is fully loaded; loadMapData calls it after
            // loading finished. The first call for a map activates the component without its
            // default location engine, so positions come only from forceLocationUpdate. Offline
            // mode, project bounds, compass and listeners are applied once; every call then
            // re-applies the tracking mode without the change check.
            if (interactive && mapboxMap.getStyle() != null && mapboxMap.getStyle().isFullyLoaded()) {
                // Initialize tracking
                if (locationComponent == null) {
                    locationComponent = mapboxMap.getLocationComponent();
                    // The puck turns stale after 3 s without an update; gestures break tracking
                    // only after moving 50 dp, or 75 dp with several fingers.
                    locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(requireContext(), mapboxMap.getStyle())
                            .useDefaultLocationEngine(false)
                            .locationComponentOptions(LocationComponentOptions.builder(requireContext())
                                    .foregroundDrawable(R.drawable.tracking_marker)
                                    .enableStaleState(true)
                                    .trackingGesturesManagement(true)
                                    .trackingInitialMoveThreshold(DisplayUtils.dpToPx(requireContext(), 50.0f))
                                    .trackingMultiFingerMoveThreshold(DisplayUtils.dpToPx(requireContext(), 75.0f))
                                    .staleStateTimeout(3000L)
                                    .build()
                            )
                            .build());

                    // setOfflineMode is what attaches the tap listeners, so map taps are handled
                    // only after this point.
                    mapInteraction.setOfflineMode(offlineMode);
                    mapInteraction.fitMapToProject();

                    locationComponent.setCompassEngine(compassEngine);

                    locationComponent.setLocationComponentEnabled(true);
                    if (lastLocation != null) {
                        locationComponent.forceLocationUpdate(lastLocation);
                    }

                    locationComponent.addOnLocationClickListener(this::notifyLocationUpdate);
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }
                setTrackingModeInternal(trackingMode, false);
            }
        }

        /**
         * Called when the user clicks the location puck; reports the component's last location to
         * the listener if both exist.
         */
        private void notifyLocationUpdate() {
            Location location = locationComponent.getLastKnownLocation();
            if (mapListener != null && location != null) {
                mapListener.onTrackedLocationChanged(MapBoxFragment.this, location);
            }
        }

        public boolean isInRegion() {
            return inRegion;
        }

        /**
         * True when a style exists and can be used offline.
         */
        public boolean hasMapStyleLoaded() {
            return (mapStyle != null) && (mapStyle.isAvailableForOffline());
        }

        /**
         * Selects the base map with the given map code and style name.
         *
         * @param mapCode the map code
         * @param name    the base map style name
         * @return the result of the base map selection, {@code false} without map code or context
         */
        public boolean activateStyle(String mapCode, BaseMapStyle.Name name) {
            Context context = getContext();
            if (context == null || mapConfig == null || mapCode == null) {
                return false;
            }

            // Only records the choice in MapLayerPreferences; this method does not change the map
            // itself.
            return MapLayerPreferences.getInstance(context)
                    .selectBaseMap(mapConfig, mapCode, name);
        }

        public void setOverlayEnabled(BaseMapOverlay.Name overlayName, boolean active) {
            Context context = getContext();
            if (context == null || mapConfig == null || overlayName == null) {
                return;
            }

            MapLayerPreferences.getInstance(context)
                    .setOverlayActive(mapConfig, overlayName, active);
        }

        /**
         * Change the way of tracking, so use the callback of owner during the lifetime of owner.
         *
         * @param owner  the binding owner
         * @param source the source of location, e.g. navigation framework
         */
        public void bindLocationSource(LifecycleOwner owner, TrackingSource source) {
            trackingSource = source;

            // The source is cleared when the owner is destroyed, so the regular location sources
            // pass through onChanged again.
            owner.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void onDestroy() {
                    trackingSource = null;
                    setTrackingMode(trackingMode);
                }
            });

            setTrackingMode(trackingMode);
        }

        /**
         * Forwarded only when a map exists.
         */
        public void addMapListener(MapboxMap.OnCameraMoveStartedListener listener) {
            if (mapboxMap != null) {
                mapboxMap.addOnCameraMoveStartedListener(listener);
            }
        }

        public boolean isTrackingAvailable() {
            return mapStyle != null && mapStyle.usesDarkStyle(requireContext());
        }

        /**
         * Check if an offline map is available with the current settings to be downloaded.
         *
         * @param region the preferred region for the offline map or {@code null} for the current screen
         * @return whether another base map covering the region was activated
         */
        public boolean isOfflineRegionAvailable(BoundingBox region) {
            OfflineModeSettings offlineModeSettings = new OfflineModeSettings(requireContext());
            if (!offlineModeSettings.isOfflineModeEnabled()) {
                return false;
            }

            List<OfflineMapOverlay.BaseMapDescriptor> routes = viewModel.getRoutes();
            String baseMapStyleName = mapStyle != null && mapStyle.getBaseMap() != null ?
                    mapStyle.getBaseMap().getName() : null;
            BoundingBox visible = region != null ?
                    region :
                    mapInteraction != null ? mapInteraction.getVisibleBoundingBox() : null;
            // If any area of the current base map intersects the region, nothing changes and false
            // is returned. Otherwise the first area that intersects, of any base map, has its base
            // map activated and that result is returned. Returns false when offline mode is off or
            // routes, style name or region are missing.
            if (!routes.isEmpty() && baseMapStyleName != null && visible != null) {
                boolean inDefaultRegion = false;
                for (OfflineMapOverlay.BaseMapDescriptor route : routes) {
                    if (baseMapStyleName.equals(route.getBaseMapName()) && visible.intersects(route.getBbox())) {
                        inDefaultRegion = true;
                        break;
                    }
                }

                if (!inDefaultRegion) {
                    for (OfflineMapOverlay.BaseMapDescriptor route : routes) {
                        if (visible.intersects(route.getBbox())) {
                            return mapInteraction.activateStyle(route.getBaseMapName(), route.getBaseMapStyleName());
                        }
                    }
                }
            }


            return false;
        }
    }

    /**
     * External location provider whose updates replace the regular sources while it is enabled and
     * its LiveData is observed.
     */
    public interface TrackingSource {

        LiveData<Location> getLocationLiveData();

        boolean isTrackingEnabled();
    }

    /**
     * Receives each non-null orientation reading while the map observes orientation.
     */
    public interface ContentSelectionListener {
        void onCompassChanged(MapBoxFragment mapFragment, OrientationReading reading);
    }

    /**
     * Callbacks for map events. The boolean methods decide whether a tap or long press counts as
     * handled, or whether a snippet drop is allowed; the view factories may return null to get an
     * empty window.
     */
    public interface MapBoxListener {

        void onVisibleBoundsChanged(MapBoxFragment fragment);

        void onTrackedLocationChanged(MapBoxFragment mapBoxFragment, Location location);

        void onCameraPositionChanged(MapBoxFragment fragment, CameraPosition cameraPosition, LatLngBounds bounds);

        void onMultiSnippetsLongPressed(MapBoxFragment mapBoxFragment, LatLng latLng, List<OoiSnippet> multiSelection);

        void onSegmentLongPressed(MapBoxFragment mapBoxFragment, Segment segment, LatLng position);

        void onSnippetLongPressed(MapBoxFragment mapBoxFragment, OoiSnippet selectedOoi);

        void onSnippetMoved(MapBoxFragment mapBoxFragment, OoiSnippet snippet, LatLng oldPosition, LatLng newPosition);

        void onMapStyleChanged(MapBoxFragment mapBoxFragment, BaseMapSelection mapStyle);

        void onTrackingModeChanged(MapBoxFragment mapBoxFragment, LocationTrackingMode trackingMode);

        void onMarkerSelected(MapBoxFragment fragment, String markerId, Marker marker);

        void onInRegionChanged(MapBoxFragment fragment, boolean inRegion);

        boolean onMapLongPressed(MapBoxFragment mapBoxFragment, LatLng latLng);

        /**
         * Also decides whether a dragged snippet may be dropped.
         */
        boolean onSnippetClicked(MapBoxFragment mapBoxFragment, OoiSnippet snippet, LatLng position);

        View createMarkerInfoWindow(MapBoxFragment mapBoxFragment, String key, Marker marker);

        void onGestureBegin(MapBoxFragment fragment);

        void onMultiSnippetsTapped(MapBoxFragment mapBoxFragment, LatLng latLng, List<OoiSnippet> multiSelection);

        void onSegmentTapped(MapBoxFragment mapBoxFragment, Segment segment, LatLng position);

        void onSnippetTapped(MapBoxFragment mapBoxFragment, OoiSnippet selectedOoi);

        void onItemsVisibleChanged(MapBoxFragment fragment, boolean showingItems);

        boolean onMapTapped(MapBoxFragment mapBoxFragment, LatLng latLng);

        View createSnippetInfoWindow(MapBoxFragment mapBoxFragment, OoiSnippet selectedOoi);

        void onGesture(MapBoxFragment fragment);

        void onMarkerTapped(MapBoxFragment fragment, String key, Marker marker);

        void onGestureEnd(MapBoxFragment fragment);

        void onInfoWindowClicked(MapBoxFragment mapBoxFragment, OoiSnippet selectedOoi);

        void onMarkerDeselected(MapBoxFragment fragment, String markerId, Marker marker);

        void onMoveBegin(MapBoxFragment fragment);

        void onInfoWindowClosed(MapBoxFragment mapBoxFragment, OoiSnippet selectedOoi);

        void onMove(MapBoxFragment fragment);

        void onMoveEnd(MapBoxFragment fragment);
    }

    /**
     * canceled is true when the camera animation was cancelled; fitBoundingBoxInsetsAtZoom also
     * calls it with false without moving when the box lies outside the region.
     */
    public interface FinishCallback {
        void onFinish(MapInteraction mapInteraction, boolean canceled);
    }
}
