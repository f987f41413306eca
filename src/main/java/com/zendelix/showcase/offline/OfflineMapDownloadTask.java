/*
 * Runs one offline download on a background thread: either a map area given by bounds, or a single
 * ooi plus the map area around it. The constructor subscribes to the user-maps store and waits,
 * through a one-shot latch, for a map selector. doInBackground blocks on that latch for up to ten
 * seconds, picks a base map, then hands the work to an OfflineDownloader and an
 * OfflineRegionDownloader before running a tile sync. Every progress and detail update goes
 * through a DownloadStateTracker, which also receives the final result from onPostExecute or
 * onCancelled. Fields such as offlineMap, mapName and selectedOoiType are written during the
 * background work and read afterwards for analytics.
 */
package com.zendelix.showcase.offline;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zendelix.converter.ConverterFactory;
import com.zendelix.erzgebirge.R;
import com.zendelix.sync.SyncListener;
import com.zendelix.sync.TileSync;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.livedata.UserMapsLiveData;
import com.zendelix.showcase.map.icon.BoundingBoxes;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.map.offline.OfflineMapSelector;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Takes untyped varargs whose layout depends on downloadType, as read in doInBackground.
 */
public class OfflineMapDownloadTask extends AsyncTask<Object, DownloadState, OfflineMapDownloadTask.DownloadResult> {

    /**
     * Chooses the branch of doInBackground, and so how the varargs are read.
     */
    public enum DownloadType {
        MAP, OOI
    }

    /**
     * DOWNLOAD_FAILED is also the fallback when a null result reaches onPostExecute or
     * onCancelled.
     */
    public enum DownloadResult {
        DOWNLOAD_FAILED,
        DOWNLOAD_CANCELLED,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_FAILED_ALREADY_SAVED
    }

    /**
     * Callback listener to report the state of the current download.
     */
    public interface StateListener {

        void onStarted(DownloadState object);

        void onProgress(DownloadState object);

        void onComplete(DownloadState object);

        void onError(DownloadState object);
    }

    @NonNull
    private final OAX oax;

    @NonNull
    private final DownloadType downloadType;

    @NonNull
    private final DownloadStateTracker notifier;

    @NonNull
    private final UserMapsLiveData mapStyleStore;

    /**
     * Has a count of one. The selector observer releases it, and doInBackground waits on it once.
     */
    @NonNull
    private final CountDownLatch mapReadyLatch;

    /**
     * Written on the main thread by the observer and read on the background thread after the latch
     * wait. It stays null if no selector arrives within the timeout, which makes the download
     * fail.
     */
    @Nullable
    private OfflineMapSelector mapStyleProvider;

    /**
     * Loaded only when doInBackground gets a non-null id. Listener callbacks report its id, or
     * null when it is absent.
     */
    @Nullable
    private OfflineMap offlineMap;

    /**
     * Set only in the MAP branch. Together with selectedOoiType it decides which analytics event
     * is sent at the end.
     */
    @Nullable
    private String mapName = null;

    /**
     * Set when the ooi details arrive. It takes priority over mapName in onPostExecute and
     * onCancelled.
     */
    @Nullable
    private OoiType selectedOoiType = null;

    /**
     * Stamped after the selector wait, so the time measured by getTimeSec excludes that wait. It
     * stays 0 if the task returns earlier.
     */
    private long startTimeMillis = 0;

    public OfflineMapDownloadTask(@NonNull OAX oax, @NonNull DownloadType downloadType) {
        this.oax = oax;
        this.downloadType = downloadType;
        this.notifier = new DownloadStateTracker(oax.getContext(), this);
        Application application = (Application) oax.getContext().getApplicationContext();
        this.mapReadyLatch = new CountDownLatch(1);
        this.mapStyleStore = UserMapsLiveData.Companion.getInstance(application);
        // LiveData only allows observeForever on the main thread, so the task has to be
        // constructed there.
        this.mapStyleStore.observeForever(new Observer<OfflineMapSelector>() {

            @Override
            public void onChanged(OfflineMapSelector offlineMapSelector) {
                onSelectorReady(offlineMapSelector);
            }

            // Unregisters itself on the first selector, so later changes to the store cannot swap
            // the selector during the download. It then opens the latch.
            public void onSelectorReady(OfflineMapSelector offlineMapSelector) {
                mapStyleStore.removeObserver(this);
                mapStyleProvider = offlineMapSelector;
                mapReadyLatch.countDown();
            }
        });
    }

    @NonNull
    public DownloadType getDownloadType() {
        return downloadType;
    }

    /**
     * The listener is held by the tracker, not by this task.
     */
    public void setListener(StateListener listener) {
        notifier.setCallback(listener);
    }

    /**
     * Package-private; the state comes from the tracker.
     */
    @Nullable
    DownloadState getNotificationState() {
        return notifier.updateState();
    }

    /**
     * Downloads an offline map area or an ooi together with the map area around it.
     *
     * @param data The offline map id, followed by the bounds (and an optional Integer) for a map
     *             download, or by the ooi id and the media flag for an ooi download.
     * @return the result of the download
     */
    @Override
    protected DownloadResult doInBackground(Object... data) {
        // data[0] is the offline map id and may be null. In that case no saved map is loaded, and
        // the base map is chosen from the selector alone.
        String offlineMapId = (String) data[0];
        if (offlineMapId != null) {
            RepositoryManager repositoryManager = RepositoryManager.instance(oax.getContext());
            offlineMap = repositoryManager.getOfflineMaps().load(offlineMapId).sync();
            // A saved map without a config cannot name its base map, so the task fails before it
            // waits for the selector.
            if (this.offlineMap == null || this.offlineMap.getMapConfig() == null) {
                return DownloadResult.DOWNLOAD_FAILED;
            }
        }

        try {
            // Whether the wait ended by countdown or by timeout is not checked. After ten seconds
            // without a selector, mapStyleProvider is still null and the code below returns
            // DOWNLOAD_FAILED. An interrupt is only printed.
            mapReadyLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        startTimeMillis = System.currentTimeMillis();

        // The base map is chosen in three steps: the map named in the saved map's config, else the
        // current map when it is usable offline, else the selector's default offline map. For
        // example, with no saved map and a current map that is not available offline, the default
        // is used.
        BaseMapSelection selectedOfflineBaseMap = null;
        if (mapStyleProvider != null) {
            if (this.offlineMap != null && this.offlineMap.getMapConfig() != null) {
                selectedOfflineBaseMap = mapStyleProvider.createOfflineMapByName(
                        oax.getContext(),
                        this.offlineMap.getMapConfig().getName(),
                        this.offlineMap.getMapConfig().getStyle());
            }

            if (selectedOfflineBaseMap == null) {
                selectedOfflineBaseMap = mapStyleProvider.createOfflineMapForCurrent(oax.getContext());
                // A current map that exists but is not offline-capable is replaced, just like a
                // null one.
                if (selectedOfflineBaseMap == null || !selectedOfflineBaseMap.isAvailableForOffline()) {
                    selectedOfflineBaseMap = mapStyleProvider.createOfflineMap(oax.getContext());
                }
            }
        }

        // Reached when the selector never arrived or when every step yielded null.
        if (selectedOfflineBaseMap == null) {
            return DownloadResult.DOWNLOAD_FAILED;
        }

        switch (downloadType) {
            case OOI:
                // In the OOI layout, data[1] is the ooi id and data[2] is the media flag, which is
                // unboxed to boolean.
                final String ooiId = (String) data[1];
                final boolean downloadMedia = (boolean) data[2];

                // A null id is treated as a caller error and throws, rather than returning a
                // failure.
                if (ooiId == null) {
                    throw new IllegalArgumentException("id must not be null");
                }

                // First download the ooi object(s) + media
                OfflineDownloader ooiDownloader = new OfflineDownloader(
                        oax,
                        selectedOfflineBaseMap,
                        new com.zendelix.showcase.offline.RegionDownloadListener<OoiDetailed>() {
                            @Override
                            public void onComplete(@NonNull OoiDetailed details) {
                                // Callbacks that arrive after cancellation are dropped, so the
                                // tracker and the analytics get no updates once the task is
                                // cancelled.
                                if (isCancelled() == false) {
                                    selectedOoiType = details.getType();
                                    AnalyticsFacade.trackOoiType(selectedOoiType);
                                    // Only the status text differs between the two cases. -1 fills
                                    // the position where the region callbacks later pass the
                                    // region id.
                                    if (!downloadMedia) {
                                        notifier.updateDetails(
                                                offlineMap != null ? offlineMap.getId() : null,
                                                details.getId(), -1,
                                                oax.getContext().getString(R.string.download),
                                                oax.getContext().getString(R.string.preparing));
                                    } else {
                                        notifier.updateDetails(
                                                offlineMap != null ? offlineMap.getId() : null,
                                                details.getId(), -1,
                                                oax.getContext().getString(R.string.download),
                                                oax.getContext().getString(R.string.downloading_media));
                                    }
                                }
                            }

                            @Override
                            public void onProgress(long complete, long required, long progress) {
                                if (isCancelled() == false) {
                                    notifier.onBytesProgress(complete, required, progress);
                                }
                            }

                            @Override
                            public boolean isCancelled() {
                                // Delegates to the task, so the downloader sees the task's
                                // cancellation.
                                return OfflineMapDownloadTask.this.isCancelled();
                            }
                        });

                DownloadResult ooiDownload = ooiDownloader.downloadOoi(ooiId, downloadMedia);
                // On any non-success result, removeDownload is called before the result is
                // returned.
                if (ooiDownload != DownloadResult.DOWNLOAD_SUCCESS) {
                    ooiDownloader.removeDownload();
                    return ooiDownload;
                }

                // Find the best fitting bounding box and pass it to the map downloader
                final OoiDetailed ooi = ooiDownloader.getOoi();
                // The box comes from the ooi's snippet. A box with zero span is padded by 1000
                // through the builder, so the region has an area.
                BoundingBox bbox = BoundingBoxes.boundsOfSnippet(ooi);
                if (bbox.isEmptySpan()) {
                    bbox = bbox.newBuilder().padding(1000).build();
                }
                // An invalid box is logged as JSON and the task fails. A serialization error only
                // loses the log text; the failure result still comes back.
                if (!bbox.isValid()) {
                    try {
                        DebugLog.logError(getClass().getName(), "Calculated invalid bbox: " + ObjectMappers.getSharedMapper().writeValueAsString(bbox));
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    return DownloadResult.DOWNLOAD_FAILED;
                }
                final LatLngBounds latLngBounds = BoundingBoxConverter.toLatLngBounds(bbox);

                // Count the tiles before the map download, they are synced after it
                TileSync tileSync = new TileSync(oax.getContext());
                tileSync.addTilesForBounds(
                        latLngBounds.getLatNorth(),
                        latLngBounds.getLonEast(),
                        latLngBounds.getLatSouth(),
                        latLngBounds.getLonWest());
                final int tileCount = tileSync.getTileCount();

                // Holders for the last region totals. The region listener writes them and the
                // tile-sync listener reads them. AtomicLong gives the captured locals a mutable
                // value that stays visible across threads.
                final AtomicLong ooiRegionTotal = new AtomicLong(0);
                final AtomicLong ooiRegionProgress = new AtomicLong(0);
                OfflineRegionDownloader downloader = new OfflineRegionDownloader(
                        oax.getContext(),
                        new com.zendelix.showcase.offline.RegionDownloadListener<OfflineRegion>() {
                            @Override
                            public void onProgress(final long complete, final long required, final long progress) {
                                if (isCancelled() == false) {
                                    // Example: tileCount 40, complete 100 and required 120 report
                                    // (140, 120, progress), and the stored total becomes max(120,
                                    // 100) = 120.
                                    notifier.onBytesProgress(tileCount + complete, required, progress);
                                    ooiRegionTotal.set(Math.max(required, complete));
                                    ooiRegionProgress.set(progress);
                                }
                            }

                            @Override
                            public void onComplete(@Nullable OfflineRegion offlineRegion) {
                                if (isCancelled() == false) {
                                    notifier.updateDetails(
                                            offlineMap != null ? offlineMap.getId() : null,
                                            ooi.getId(),
                                            offlineRegion.getID(),
                                            oax.getContext().getString(R.string.download),
                                            oax.getContext().getString(R.string.downloading_map));
                                }
                            }

                            @Override
                            public boolean isCancelled() {
                                return OfflineMapDownloadTask.this.isCancelled();
                            }
                        });

                // Passes null for the maps count, and passes the ooi where the MAP branch passes
                // null.
                DownloadResult downloadResult = downloader.download(
                        selectedOfflineBaseMap,
                        latLngBounds,
                        null,
                        offlineMap,
                        ooi
                );
                // On failure, the ooi download is removed first and then the region is cleaned up.
                if (downloadResult != DownloadResult.DOWNLOAD_SUCCESS) {
                    ooiDownloader.removeDownload();
                    downloader.cleanup();
                    return downloadResult;
                }

                // The tile sync is skipped on cancellation, but its outcome never changes the
                // result: downloadResult, already a success here, is returned either way.
                if (!isCancelled()) {
                    tileSync.setListener(new SyncListener() {
                        @Override
                        public void onProgress(int progress) {
                            // Example: stored total 120, tileCount 40, stored progress 900 and
                            // sync progress 5 report (160, 125, 900 + 50000).
                            notifier.onBytesProgress(
                                    ooiRegionTotal.get() + tileCount,
                                    ooiRegionTotal.get() + progress,
                                    ooiRegionProgress.get() + progress * 10000);
                        }

                        @Override
                        public boolean isCancelled() {
                            return OfflineMapDownloadTask.this.isCancelled();
                        }

                        // Sync completion and sync errors are not reported; only progress reaches
                        // the tracker.
                        @Override
                        public void onSyncComplete() {
                        }

                        @Override
                        public void onSyncError() {
                        }
                    });
                    tileSync.sync();
                }

                return downloadResult;

            case MAP:
                // In the MAP layout, data[1] is the LatLngBounds and data[2] is an optional maps
                // count.
                final LatLngBounds mapBounds = (LatLngBounds) data[1];
                // An empty span (isEmptySpan()) is rejected like null and thrown instead of returned as a
                // failure.
                if (mapBounds == null || mapBounds.isEmptySpan()) {
                    throw new IllegalArgumentException("latLngBounds must not be null or empty");
                }

                final Integer mapsCount;
                // A missing or non-Integer third element becomes null instead of throwing. For
                // example, execute(id, bounds) and execute(id, bounds, "x") both give null.
                if (data.length <= 2 || !(data[2] instanceof Integer)) {
                    mapsCount = null;
                } else {
                    mapsCount = (Integer) data[2];
                }

                // The base map's name is kept for the score or value event sent at the end.
                mapName = selectedOfflineBaseMap.getBaseMap().getName();
                AnalyticsFacade.trackMapType(mapName);

                // Count the tiles before the map download, they are synced after it
                TileSync tileSync2 = new TileSync(oax.getContext());
                tileSync2.addTilesForBounds(
                        mapBounds.getLatNorth(),
                        mapBounds.getLonEast(),
                        mapBounds.getLatSouth(),
                        mapBounds.getLonWest());
                final int tileCount2 = tileSync2.getTileCount();

                final AtomicLong mapRegionTotal = new AtomicLong(0);
                final AtomicLong mapRegionProgress = new AtomicLong(0);
                OfflineRegionDownloader offlineMapDownloader = new OfflineRegionDownloader(
                        oax.getContext(),
                        new com.zendelix.showcase.offline.RegionDownloadListener<OfflineRegion>() {
                            @Override
                            public void onProgress(final long complete, final long required, final long progress) {
                                if (isCancelled() == false) {
                                    // Uses the same offset as the ooi branch: tileCount2 +
                                    // complete against required, with the larger of required and
                                    // complete kept for the sync phase.
                                    notifier.onBytesProgress(tileCount2 + complete, required, progress);
                                    mapRegionTotal.set(Math.max(required, complete));
                                    mapRegionProgress.set(progress);
                                }
                            }

                            @Override
                            public void onComplete(@Nullable OfflineRegion offlineRegion) {
                                if (isCancelled() == false) {
                                    // The ooi slot is null here. The downloading-map text takes
                                    // the slot that holds the generic download text in the ooi
                                    // branch, and the last slot is null.
                                    notifier.updateDetails(
                                            offlineMap != null ? offlineMap.getId() : null,
                                            null,
                                            offlineRegion.getID(),
                                            oax.getContext().getString(R.string.downloading_map),
                                            null);
                                }
                            }

                            @Override
                            public boolean isCancelled() {
                                return OfflineMapDownloadTask.this.isCancelled();
                            }
                        });

                DownloadResult regionDownloadResult = offlineMapDownloader.download(
                        selectedOfflineBaseMap,
                        mapBounds,
                        mapsCount,
                        offlineMap,
                        null
                );
                // Only the region is cleaned up here, because this branch has no ooi download.
                if (regionDownloadResult != DownloadResult.DOWNLOAD_SUCCESS) {
                    offlineMapDownloader.cleanup();
                    return regionDownloadResult;
                }

                // As in the ooi branch, the tile sync does not affect the returned success.
                if (!isCancelled()) {
                    tileSync2.setListener(new SyncListener() {
                        @Override
                        public void onProgress(int progress) {
                            notifier.onBytesProgress(
                                    mapRegionTotal.get() + tileCount2,
                                    mapRegionTotal.get() + progress,
                                    mapRegionProgress.get() + progress * 10000);
                        }

                        @Override
                        public boolean isCancelled() {
                            return OfflineMapDownloadTask.this.isCancelled();
                        }

                        @Override
                        public void onSyncComplete() {
                        }

                        @Override
                        public void onSyncError() {
                        }
                    });
                    tileSync2.sync();
                }

                return regionDownloadResult;

            // Java requires a return after an enum switch even when every constant has a case.
            // This one maps cancellation to DOWNLOAD_CANCELLED and anything else to
            // DOWNLOAD_FAILED.
            default:
                return isCancelled() ?
                        DownloadResult.DOWNLOAD_CANCELLED :
                        DownloadResult.DOWNLOAD_FAILED;
        }
    }

    /**
     * Sends status to listener to handle the result of a download.
     *
     * @param success download result
     */
    @Override
    protected void onPostExecute(final DownloadResult success) {
        // Score events are sent only on success: for the ooi type if one was set, otherwise for
        // the map name. An ooi download never sets mapName.
        if (success == DownloadResult.DOWNLOAD_SUCCESS) {
            if (selectedOoiType != null) {
                AnalyticsFacade.trackOoiScore(selectedOoiType, getTimeSec());
            } else if (mapName != null) {
                AnalyticsFacade.trackMapScore(mapName, getTimeSec());
            }
        }
        // A null result is reported as DOWNLOAD_FAILED, so the tracker always gets a value.
        notifier.onStatusChanged(
                success == null ? DownloadResult.DOWNLOAD_FAILED : success);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, passing whatever doInBackground
     * returned, which may be null.
     */
    @Override
    protected void onCancelled(@Nullable final DownloadResult status) {
        // A cancelled download sends the value event rather than the score event, with the time
        // elapsed so far.
        if (selectedOoiType != null) {
            AnalyticsFacade.trackOoiValue(selectedOoiType, getTimeSec());
        } else if (mapName != null) {
            AnalyticsFacade.trackMapValue(mapName, getTimeSec());
        }
        notifier.onStatusChanged(
                status == null ? DownloadResult.DOWNLOAD_FAILED : status);
    }

    /**
     * Returns the seconds since startTimeMillis, converted by the shared duration converter. Both
     * callers use it only once a type or name is set, and those are set after the stamp.
     */
    private double getTimeSec() {
        return ConverterFactory.getDurationConverter().
                millisecondsToSeconds(System.currentTimeMillis() - startTimeMillis);
    }
}
