// Stand-in for the Mapbox SDK 9.2.1 MapView. The real view renders through the native engine
// (libmapbox-gl) and OpenGL, neither of which can run on the JVM. This one is a plain FrameLayout
// that owns a MapboxMap stand-in, hands it to getMapAsync callbacks once created, reports the
// finished style load, keeps the camera across saved state and turns taps and long presses on the
// view into map clicks. It draws no map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates its MapboxMap in onCreate, from the saved camera or else the options, and posts
 * getMapAsync callbacks to the main looper until onDestroy. Taps and long presses become map
 * clicks, and nothing is rendered.
 */
public class MapView extends FrameLayout {

    private static final String STATE_CAMERA = "mapbox_cameraPosition";

    private final MapboxMapOptions options;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final List<OnDidFinishLoadingMapListener> didFinishLoadingMapListeners = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapboxMap mapboxMap;
    private boolean destroyed;

    public MapView(@NonNull Context context) {
        this(context, (MapboxMapOptions) null);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, (MapboxMapOptions) null);
    }

    public MapView(@NonNull Context context, @Nullable MapboxMapOptions options) {
        super(context);
        this.options = options;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mapboxMap != null) {
                    mapboxMap.onTap(new android.graphics.PointF(e.getX(), e.getY()), false);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapboxMap != null) {
                    mapboxMap.onTap(new android.graphics.PointF(e.getX(), e.getY()), true);
                }
            }
        });
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        CameraPosition camera = savedInstanceState != null ? savedInstanceState.getParcelable(STATE_CAMERA) : null;
        if (camera == null && options != null) {
            camera = options.getCamera();
        }
        mapboxMap = new MapboxMap(this, camera);
        handler.post(this::deliverPendingCallbacks);
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (mapboxMap != null) {
            handler.post(this::deliverPendingCallbacks);
        }
    }

    private void deliverPendingCallbacks() {
        if (destroyed || mapboxMap == null) {
            return;
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mapboxMap);
        }
    }

    void runOnMainThread(Runnable action) {
        handler.post(action);
    }

    void onStyleLoaded() {
        for (OnDidFinishLoadingMapListener listener : new ArrayList<>(didFinishLoadingMapListeners)) {
            listener.onDidFinishLoadingMap();
        }
    }

    public void addOnDidFinishLoadingMapListener(@NonNull OnDidFinishLoadingMapListener listener) {
        didFinishLoadingMapListeners.add(listener);
    }

    public void removeOnDidFinishLoadingMapListener(@NonNull OnDidFinishLoadingMapListener listener) {
        didFinishLoadingMapListeners.remove(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * These lifecycle calls, through onLowMemory, do nothing here, while the library passes them
     * on to its map and renderer.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mapboxMap != null) {
            outState.putParcelable(STATE_CAMERA, mapboxMap.getCameraPosition());
        }
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
        didFinishLoadingMapListeners.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Ignored here, since nothing is rendered.
     */
    public void setMaximumFps(int maximumFps) {
    }

    public interface OnDidFinishLoadingMapListener {
        void onDidFinishLoadingMap();
    }
}
