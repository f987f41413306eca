/*
 * Creates a Mapbox offline tile region for a base-map selection and records it as an offline map
 * in the repository. download blocks the calling thread until the region is created and its tiles
 * are fetched. A CountDownLatch of two is released once by onCreate and once by the finishing
 * status callback. Error, cancellation and tile-limit paths drain the latch through finish, which
 * also deletes the region and any newly created map record. After success, tile and byte counts
 * from onStatusChanged are written back to the record; the latch cannot be reset, so one instance
 * serves one download.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.geo.LocationNameResolver;
import com.zendelix.showcase.map.offline.BaseMapSelection;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

class OfflineRegionDownloader implements OfflineManager.CreateOfflineRegionCallback, OfflineRegion.OfflineRegionObserver {
    private final Context context;
    private final CountDownLatch latch;
    private final RegionDownloadListener<OfflineRegion> listener;
    /**
     * Main-looper handler used only for the delayed completion, so any callback can cancel that
     * timer.
     */
    private final Handler handler;
    private OfflineMapDownloadTask.DownloadResult result;
    private OfflineRegion region;
    private long downloadedTiles;
    private long downloadedBytes;
    private String offlineMapId;
    /**
     * True unless an existing map was found; it decides between create and update, and whether
     * cleanup deletes the record.
     */
    private boolean isNewMap;

    OfflineRegionDownloader(Context context, RegionDownloadListener<OfflineRegion> listener) {
        this.context = context;
        latch = new CountDownLatch(2);
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());

        downloadedTiles = 0;
        downloadedBytes = 0;
        isNewMap = true;
    }

    public OfflineMapDownloadTask.DownloadResult download(BaseMapSelection selection, LatLngBounds latLngBounds, Integer maxZoomLevel, OfflineMap offlineMap, OoiDetailed ooi) {
        int maxZoom;

        // A null, zero or negative zoom falls back to the app's global maximum; e.g. -1 uses the
        // resource value, while 14 stays 14.
        if (maxZoomLevel == null || maxZoomLevel <= 0) {
            maxZoom = context.getResources().getInteger(R.integer.global_max_zoom_level);
        } else {
            maxZoom = maxZoomLevel;
        }

        String name;

        if (ooi != null) {
            name = ooi.getTitle();
        } else {
            name = LocationNameResolver.resolveName(context, BoundingBoxConverter.toMapBounds(latLngBounds));
        }

        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(selection.getOfflineUrl(),
                latLngBounds, 1.0, maxZoom, context.getResources().getDisplayMetrics().density);

        OfflineMapsRepository repository = RepositoryManager.instance(context).getOfflineMaps();

        Bundle bundle = OfflineUtils.buildMapBundle(selection, name, BoundingBoxConverter.toBoundingBox(latLngBounds), maxZoomLevel,
                ooi != null ? RelatedOoi.builder()
                        .id(ooi.getId())
                        .title(ooi.getTitle())
                        .type(ooi.getType())
                        .category(ooi.getCategory())
                        .build() : null);

        // For an OOI with no map given, an existing map for it is looked up so that map is updated
        // rather than a second one created.
        if (offlineMap == null && ooi != null) {
            offlineMap = repository.findOfflineMapForOoi(ooi.getId()).sync();
        }

        if (offlineMap != null) {
            bundle.putString("id", offlineMap.getId());
        }

        OfflineMap offlineMapData = repository.newItem(bundle);

        if (offlineMapData == null) {
            return OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
        }

        offlineMapId = offlineMapData.getId();
        isNewMap = offlineMap == null;

        BaseRequest<OfflineMap> request = isNewMap ? repository.create(offlineMapData) :
                repository.update(offlineMapData);

        if (request == null) {
            return OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
        }

        OfflineMap savedOfflineMap = request.sync();

        if (savedOfflineMap == null) {
            return OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
        }

        // Adds this device's unique id to the map's device set; because it is a set, a repeated
        // download adds no duplicate.
        Set<String> devices = savedOfflineMap.getDevices();

        devices.add(new OAX(context).util().uniqueDeviceId());

        OfflineMap offlineMapUpdate = savedOfflineMap.newBuilder()
                .devices(devices)
                .build();

        // Region metadata carries the map record plus tile sources, URL patterns and the base
        // map's pro level, serialised below as JSON bytes.
        ObjectNode jsonOfflineRegionData = ObjectMappers.getSharedMapper()
                .createObjectNode()
                .putPOJO("offline_map", offlineMapUpdate)
                .putPOJO("sources", selection.getTileSources())
                .putPOJO("sources_regex", selection.getTileUrls())
                .put("user_pro_level", selection.getBaseMap().getProFeature());

        // Stays failed unless a callback sets another result, so a JSON error ends as a failure;
        // an interrupted wait cancels the download.
        result = OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;

        try {
            byte[] metadata = ObjectMappers.getSharedMapper().writeValueAsBytes(jsonOfflineRegionData);

            OfflineManager.getInstance(context).createOfflineRegion(definition, metadata, this);

            // Blocks until onCreate and a finishing status have each counted down, or until finish
            // drains the latch.
            latch.await();
        } catch (InterruptedException | JsonProcessingException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                cancelDownload();
                Thread.currentThread().interrupt();
            }
        }

        // Only a successful download writes the counts; a null request or reply then turns success
        // into DOWNLOAD_FAILED.
        if (result == OfflineMapDownloadTask.DownloadResult.DOWNLOAD_SUCCESS) {
            BaseRequest<OfflineMap> req = repository.update(offlineMapUpdate.newBuilder()
                    .downloadedTiles(downloadedTiles)
                    .downloadedBytes(downloadedBytes)
                    .build());

            if (req == null) {
                return OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
            }

            OfflineMap map = req.sync();

            if (map == null) {
                return OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
            }

        }
        return result;
    }

    /**
     * Hands the region to the listener, then attaches this observer and sets the region active,
     * which starts fetching tiles; the countdown here covers the creation half of the latch.
     */
    @Override
    public void onCreate(OfflineRegion region) {
        this.region = region;
        listener.onComplete(region);
        this.region.setObserver(this);
        this.region.setDownloadState(OfflineRegion.STATE_ACTIVE);
        latch.countDown();
    }

    /**
     * Region creation failed, so finish drains both latch counts and there is nothing to observe.
     */
    @Override
    public void onError(String error) {
        DebugLog.logError(SaveOfflineService.class.getName(), "Error creating/deleting offline region: " + error);
        finish(OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED);
    }

    @Override
    public void onStatusChanged(OfflineRegionStatus status) {
        // Each status update cancels a pending delayed completion, so the 25-second timer fires
        // only if no further update arrives in that time; e.g. updates every 5 seconds keep
        // postponing it.
        handler.removeCallbacksAndMessages(null);

        // Cancellation is polled on each update; cancelling drains the latch and deletes the
        // region and any new map record.
        if (listener.isCancelled()) {
            cancelDownload();
            return;
        }

        downloadedTiles = status.getCompletedResourceCount();
        downloadedBytes = status.getCompletedResourceSize();

        listener.onProgress(status.getRequiredResourceCount(), status.getCompletedResourceCount(), status.getCompletedResourceSize());

        // Success detaches the observer so later updates cannot change result, and it releases the
        // second latch count; cleanup is not run, so the region stays stored.
        if (status.isComplete()) {
            region.setObserver(null);
            result = OfflineMapDownloadTask.DownloadResult.DOWNLOAD_SUCCESS;
            latch.countDown();
        } else if (OfflineUtils.isDownloadComplete(status) && (status.getDownloadState() ==  OfflineRegion.STATE_ACTIVE)) {
            // Still active although complete: finish the download after 25 seconds
            handler.postDelayed(() -> completeDownload(), 25_000);
        } else if (!status.isComplete() && status.getDownloadState() == OfflineRegion.STATE_INACTIVE && status.getCompletedResourceCount() < status.getRequiredResourceCount()) {
            // An inactive region that still lacks resources has stopped short, so the wait ends as
            // DOWNLOAD_FAILED.
            region.setObserver(null);
            result = OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
            latch.countDown();
        }
    }

    private void completeDownload() {
        region.setObserver(null);
        result = OfflineMapDownloadTask.DownloadResult.DOWNLOAD_SUCCESS;
        latch.countDown();
    }

    /**
     * Only logs; the wait continues until a later status change or another callback releases the
     * latch.
     */
    @Override
    public void onError(OfflineRegionError error) {
        DebugLog.logError(SaveOfflineService.class.getName(), "Error downloading offline region: reason:" + error.getReason());
        DebugLog.logError(SaveOfflineService.class.getName(), "Error downloading offline region: message:" + error.getMessage());
    }

    /**
     * Exceeding the tile limit aborts the download: the latch is drained, and the region and any
     * new map record are deleted.
     */
    @Override
    public void mapboxTileCountLimitExceeded(long maxTileCount) {
        DebugLog.logError(SaveOfflineService.class.getName(), "Mapbox tile count limit exceeded: " + maxTileCount);
        finish(OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED);
    }

    /**
     * The observer is removed first so no status callbacks arrive during deletion; the map record
     * is deleted only if this download created it, and that delete blocks on sync.
     */
    void cleanup() {
        if (region != null) {
            region.setObserver(null);
            region.setDownloadState(OfflineRegion.STATE_INACTIVE);

            region.delete(new OfflineUtils.NoOpDeleteCallback());

            region = null;
        }

        if (isNewMap && offlineMapId != null) {
            RepositoryManager.instance(context).getOfflineMaps().deleteByIds(CollectionUtils.wrap(offlineMapId)).sync();
        }
    }

    private void cancelDownload() {
        finish(OfflineMapDownloadTask.DownloadResult.DOWNLOAD_CANCELLED);
    }

    private void finish(OfflineMapDownloadTask.DownloadResult result) {
        // Drops any pending delayed completion so it cannot overwrite this result later.
        handler.removeCallbacksAndMessages(null);

        this.result = result;

        // Drains whatever counts remain, e.g. two if creation failed or one if it succeeded, so
        // download returns at once.
        while (this.latch.getCount() > 0) {
            this.latch.countDown();
        }

        cleanup();
    }
}
