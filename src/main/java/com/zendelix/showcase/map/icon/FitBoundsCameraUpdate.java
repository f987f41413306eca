package com.zendelix.showcase.map.icon;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.utils.MathUtils;

/**
 * A camera update that fits LatLngBounds into the viewport, shrunk by its own padding plus the
 * map's current padding, with an optional zoom cap.
 */
public class FitBoundsCameraUpdate implements CameraUpdate {

    private final LatLngBounds bounds;
    private final RectF padding;
    private final Double maxZoom;

    public FitBoundsCameraUpdate(LatLngBounds bounds, RectF padding, Double maxZoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.maxZoom = maxZoom;
    }

    /**
     * The padding array is read in left, top, right, bottom order and must hold at least four
     * entries, otherwise it throws ArrayIndexOutOfBoundsException.
     */
    public FitBoundsCameraUpdate(LatLngBounds bounds, int[] padding, Double maxZoom) {
        this(bounds, new RectF(padding[0], padding[1], padding[2], padding[3]), maxZoom);
    }

    public FitBoundsCameraUpdate(LatLngBounds bounds, int left, int top, int right, int bottom, Double maxZoom) {
        this(bounds, new int[]{left, top, right, bottom}, maxZoom);
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public RectF getPadding() {
        return padding;
    }

    /**
     * Computes the camera position that fits the bounds into the map, taking this
     * update's padding (kept as a RectF) and the map's own padding into account.
     *
     * @param mapboxMap instance of mapbox map
     * @return CameraPosition representation of this update
     */
    @Override
    @Nullable
    public CameraPosition getCameraPosition(@NonNull MapboxMap mapboxMap) {
        Projection projection = mapboxMap.getProjection();
        UiSettings viewport = mapboxMap.getUiSettings();
        //original map padding values
        int[] mapPadding = mapboxMap.getPadding();
        //padding of this update
        RectF padding = getPadding();
        //combined padding to apply
        RectF totalPadding = new RectF(padding.left + mapPadding[0],
            padding.top + mapPadding[1],
            padding.right + mapPadding[2],
            padding.bottom + mapPadding[3]);

        // These start at the opposite extremes so that the first projected corner replaces both. Y
        // is flipped against the viewport height so that "north" grows upward.
        PointF southwest = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        PointF northeast = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
        float paddedViewportHeight = viewport.getHeight();

        // project coordinate bounds
        for (LatLng point : getBounds().toLatLngs()) {
            PointF screenLocation = projection.toScreenLocation(point);
            southwest.x = Math.min(southwest.x, screenLocation.x);
            northeast.x = Math.max(northeast.x, screenLocation.x);
            southwest.y = Math.min(southwest.y, paddedViewportHeight - screenLocation.y);
            northeast.y = Math.max(northeast.y, paddedViewportHeight - screenLocation.y);
        }

        // calculate dimensions
        float width = northeast.x - southwest.x;
        float height = northeast.y - southwest.y;
        float dw = viewport.getWidth() - totalPadding.left - totalPadding.right;
        float dh = viewport.getHeight() - totalPadding.top - totalPadding.bottom;

        // The smaller of the two scale ratios is used so that both width and height fit. For
        // example, 800 px available against 400 px of content gives 2, and 600 against 400 gives
        // 1.5, so 1.5 is chosen. A zero-size box divides by zero and gives an infinite ratio.
        float wr = dw / width;
        float hr = dh / height;
        float ratio = wr < hr ? wr : hr;
        double zoom = MathUtils.clamp(projection.calculateZoom(ratio), mapboxMap.getMinZoomLevel(), mapboxMap.getMaxZoomLevel());

        // A negative maxZoom means no cap, the same as null.
        if (maxZoom != null && maxZoom >= 0) {
            zoom = Math.min(zoom, maxZoom);
        }

        // expand the bounds by this update's padding, which offsets the center if the padding isn't equally distributed
        PointF paddedNortheast = new PointF(northeast.x + padding.right / ratio, northeast.y + padding.top / ratio);
        // Only this update's padding is added here, scaled back into the projected space by ratio.
        // For example, with left 40, right 0 and ratio 2, the box grows 20 units to the left,
        // which moves the centre left so that the content sits right of the padding.
        PointF paddedSouthwest = new PointF(southwest.x - padding.left / ratio, southwest.y - padding.bottom / ratio);

        // convert to Screen Coordinate
        PointF centerPoint = new PointF((paddedNortheast.x + paddedSouthwest.x) / 2, (paddedNortheast.y + paddedSouthwest.y) / 2);
        // This undoes the earlier y flip, so the centre goes back to screen coordinates before it
        // is unprojected.
        centerPoint.y = paddedViewportHeight - centerPoint.y;

        LatLng latLng = projection.fromScreenLocation(centerPoint);

        // build the camera position
        return new CameraPosition.Builder()
            .target(latLng) // center of the padded bounds
            .zoom(zoom)
            .tilt(0.0)
            .bearing(0.0)
            .build();
    }
}
