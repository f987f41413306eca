// Stand-in for the Mapbox SDK 9.2.1 LocationComponent. The real component draws the user's
// position with native style layers and animates the camera through the renderer, neither of
// which can run on the JVM. This one keeps the activation, the modes and the last location, and in
// a tracking camera mode moves the map's camera onto each new location.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activation, enabled flag, modes and last location, and moves the map's camera onto
 * each forced location while enabled in a tracking camera mode.
 */
public final class LocationComponent {

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private final List<OnLocationClickListener> clickListeners = new ArrayList<>();
    private boolean activated;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;
    private CompassEngine compassEngine;
    private double[] trackingPadding;

    public LocationComponent(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    /**
     * Only sets the flag, ignoring the options and drawing nothing, where the library builds its
     * location layers and engine from them.
     */
    public void activateLocationComponent(@NonNull LocationComponentActivationOptions options) {
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    /**
     * No activation check here, while the library throws when the component is used before
     * activation.
     */
    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
            listener.onCameraTrackingChanged(cameraMode);
        }
        follow();
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Nullable
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void forceLocationUpdate(@Nullable Location location) {
        lastLocation = location;
        follow();
    }

    private void follow() {
        if (lastLocation == null || !enabled || cameraMode < CameraMode.TRACKING) {
            return;
        }
        CameraPosition.Builder camera = new CameraPosition.Builder()
                .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        if (trackingPadding != null) {
            camera.padding(trackingPadding);
        }
        if (cameraMode == CameraMode.TRACKING_GPS && lastLocation.hasBearing()) {
            camera.bearing(lastLocation.getBearing());
        } else if (cameraMode == CameraMode.TRACKING_COMPASS && compassEngine != null) {
            camera.bearing(compassEngine.getLastHeading());
        }
        // Moves the camera at once; the library animates the change.
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
    }

    public void paddingWhileTracking(double[] padding) {
        trackingPadding = padding;
    }

    public void setCompassEngine(@Nullable CompassEngine compassEngine) {
        this.compassEngine = compassEngine;
    }

    public void addOnCameraTrackingChangedListener(@NonNull OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public void removeOnCameraTrackingChangedListener(@NonNull OnCameraTrackingChangedListener listener) {
        trackingListeners.remove(listener);
    }

    public void addOnLocationClickListener(@NonNull OnLocationClickListener listener) {
        clickListeners.add(listener);
    }
}
