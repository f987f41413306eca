// Stand-in for the Mapbox SDK 9.2.1 OfflineRegion. In the SDK the native engine downloads the
// region's style resources and tiles; that engine cannot run on the JVM and nothing is fetched here.
// What stays real is the bookkeeping the app observes: the tiles a tile pyramid definition needs
// are counted (Web Mercator grid, every zoom level from min to max), and an active region reports
// them done step by step on the main thread until the status is complete.
package com.mapbox.mapboxsdk.offline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private static final int STEPS = 10;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private byte[] metadata;
    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;
    private long completedCount;
    private final long requiredCount;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.requiredCount = countTiles(definition);
    }

    /** Tiles of the definition's bounds over its zoom levels; other definitions count as one resource. */
    static long countTiles(OfflineRegionDefinition definition) {
        if (!(definition instanceof OfflineTilePyramidRegionDefinition)) {
            return 1;
        }
        OfflineTilePyramidRegionDefinition pyramid = (OfflineTilePyramidRegionDefinition) definition;
        LatLngBounds bounds = pyramid.getBounds();
        int minZoom = (int) Math.floor(pyramid.getMinZoom());
        int maxZoom = (int) Math.ceil(Math.min(pyramid.getMaxZoom(), 22));
        long count = 0;
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            long tiles = 1L << zoom;
            long x0 = tileX(bounds.getLonWest(), tiles);
            long x1 = tileX(bounds.getLonEast(), tiles);
            long y0 = tileY(bounds.getLatNorth(), tiles);
            long y1 = tileY(bounds.getLatSouth(), tiles);
            count += (x1 - x0 + 1) * (y1 - y0 + 1);
        }
        return count;
    }

    private static long tileX(double longitude, long tiles) {
        return Math.min(tiles - 1, Math.max(0, (long) Math.floor((longitude + 180.0) / 360.0 * tiles)));
    }

    private static long tileY(double latitude, long tiles) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
        return Math.min(tiles - 1, Math.max(0, (long) Math.floor(y * tiles)));
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(@Nullable OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        downloadState = state;
        if (state == STATE_ACTIVE) {
            manager.getHandler().post(this::step);
        } else {
            notifyStatus();
        }
    }

    /**
     * No tiles are fetched: each run marks a tenth of the required count done (at least one) and
     * queues the next run. For example, 25 required tiles report 2, 4, … 24, then 25.
     */
    private void step() {
        if (downloadState != STATE_ACTIVE) {
            return;
        }
        completedCount = Math.min(requiredCount, completedCount + Math.max(1, requiredCount / STEPS));
        notifyStatus();
        if (completedCount < requiredCount) {
            manager.getHandler().post(this::step);
        }
    }

    private OfflineRegionStatus status() {
        return new OfflineRegionStatus(downloadState, completedCount, 0, requiredCount);
    }

    private void notifyStatus() {
        if (observer != null) {
            observer.onStatusChanged(status());
        }
    }

    public void getStatus(@NonNull OfflineRegionStatusCallback callback) {
        OfflineRegionStatus status = status();
        manager.getHandler().post(() -> callback.onStatus(status));
    }

    public void delete(@NonNull OfflineRegionDeleteCallback callback) {
        downloadState = STATE_INACTIVE;
        manager.remove(this);
        manager.getHandler().post(callback::onDelete);
    }

    public void updateMetadata(@NonNull byte[] bytes, @NonNull OfflineRegionUpdateMetadataCallback callback) {
        metadata = bytes;
        manager.getHandler().post(() -> callback.onUpdate(bytes));
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);

        void onError(String error);
    }
}
