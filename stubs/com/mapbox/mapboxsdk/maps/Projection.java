// Stand-in for the Mapbox SDK 9.2.1 Projection. The real class asks the native renderer; this one
// computes the same Web Mercator projection (512 px tiles, as Mapbox GL uses) from the camera of
// the map and the size of its view.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    static final double TILE_SIZE = 512;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    /** x in 0..1 across the world. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y in 0..1 from north to south. */
    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        double n = Math.PI - 2 * Math.PI * y;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, map.getCameraPosition().zoom);
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize();
        double dx = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * world;
        double dy = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * world;
        // Tilt and padding are ignored: the camera target always maps to the centre of the view,
        // while the SDK shifts it by the padding and foreshortens a tilted view.
        double angle = Math.toRadians(-camera.bearing);
        double rx = dx * Math.cos(angle) - dy * Math.sin(angle);
        double ry = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new PointF((float) (map.getWidth() / 2.0 + rx), (float) (map.getHeight() / 2.0 + ry));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize();
        double rx = point.x - map.getWidth() / 2.0;
        double ry = point.y - map.getHeight() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        double dx = rx * Math.cos(angle) - ry * Math.sin(angle);
        double dy = rx * Math.sin(angle) + ry * Math.cos(angle);
        double x = mercatorX(camera.target.getLongitude()) + dx / world;
        double y = mercatorY(camera.target.getLatitude()) + dy / world;
        return new LatLng(latitude(y), longitude(x));
    }

    /**
     * ignorePadding is not read, and the corners are always those of the whole view.
     */
    public VisibleRegion getVisibleRegion(boolean ignorePadding) {
        float width = map.getWidth();
        float height = map.getHeight();
        LatLng topLeft = fromScreenLocation(new PointF(0, 0));
        LatLng topRight = fromScreenLocation(new PointF(width, 0));
        LatLng bottomLeft = fromScreenLocation(new PointF(0, height));
        LatLng bottomRight = fromScreenLocation(new PointF(width, height));
        LatLngBounds bounds = LatLngBounds.from(
                Math.max(topLeft.getLatitude(), topRight.getLatitude()),
                Math.max(topRight.getLongitude(), bottomRight.getLongitude()),
                Math.min(bottomLeft.getLatitude(), bottomRight.getLatitude()),
                Math.min(topLeft.getLongitude(), bottomLeft.getLongitude()));
        return new VisibleRegion(topLeft, topRight, bottomLeft, bottomRight, bounds);
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / worldSize();
    }

    public double calculateZoom(float minScale) {
        return map.getCameraPosition().zoom + Math.log(minScale) / Math.log(2);
    }
}
