/*
 * Runs the whole offline download of one ooi on a worker thread. It fetches the detailed ooi and,
 * for tours and tracks with navigation enabled, a navigation blob, then runs the resource tasks
 * gathered by DownloadTaskCollector. Listener callbacks are posted to the main thread through a
 * Handler. downloadOoi stores the ooi and its id in fields, and removeDownload deletes whatever is
 * stored under that id, which is how each failure and cancellation path rolls back. A repository
 * sync is requested only after a successful run.
 */
package com.zendelix.showcase.offline;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.zendelix.navigation.NavigationUtils;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.extensions.CategoryTreeExtensionsKt;
import com.zendelix.showcase.framework.extensions.RoutingSourceUtilsKt;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.navigation.NavigationSupport;
import com.zendelix.showcase.offline.OfflineMapDownloadTask.DownloadResult;

import java.util.Queue;

// Performs the download of all resources related to an ooi.
class OfflineDownloader {

    /**
     * Bound to the main looper so listener callbacks run on the UI thread, while downloadOoi runs
     * on a worker.
     */
    private final Handler handler;
    private final RegionDownloadListener<OoiDetailed> listener;
    /**
     * Set by downloadOoi, then read on the main thread by notifyOoiLoaded and by getOoi.
     */
    private OoiDetailed ooi;
    private final OAX oax;
    private final BaseMapSelection mapView;
    /**
     * Id from the latest downloadOoi call; removeDownload deletes by this id, so it is set before
     * any rollback can happen.
     */
    private String ooiId;
    private final OfflineMapsRepository offlineMaps;

    OfflineDownloader(@NonNull OAX oax, @NonNull BaseMapSelection mapView, @NonNull RegionDownloadListener<OoiDetailed> listener) {
        this.oax = oax;
        this.mapView = mapView;
        this.offlineMaps = RepositoryManager.instance(oax.getContext()).getOfflineMaps();
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Blocks on each sync() call, so it must not run on the main thread. Every non-success return
     * first deletes the partly stored ooi.
     */
    @WorkerThread
    @NonNull
    public OfflineMapDownloadTask.DownloadResult downloadOoi(@NonNull String ooiId, boolean downloadOoiImages) {
        this.ooiId = ooiId;

        // Download the ooi detailed object
        this.ooi = offlineMaps.relatedOois().download(this.ooiId).sync();

        // If ooi is null the detailed object could not be downloaded
        if (ooi == null) {
            removeDownload();
            return DownloadResult.DOWNLOAD_FAILED;
        }

        // Navigation data is fetched only for tours and tracks, and only when navigation is
        // enabled; any missing piece aborts the whole download.
        if ((ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK) &&
                NavigationSupport.isNavigationEnabled(oax.getContext())) {

            final CategoryTree categoryTree = oax.routing().loadTree(ooi.getType()).sync();
            if (categoryTree == null) {
                removeDownload();
                return DownloadResult.DOWNLOAD_FAILED;
            }

            // The routing profile and default speed come from the ooi's category in the routing
            // tree; a category without routing settings cannot produce a navigation query.
            final CategoryTree foundCategory = CategoryTreeExtensionsKt.findCategory(categoryTree, ooi.getCategory().getId());
            if (foundCategory == null || foundCategory.getRouting() == null) {
                removeDownload();
                return DownloadResult.DOWNLOAD_FAILED;
            }

            final NavigationQuery.Builder navigationQueryBuilder = NavigationQuery.builder()
                    .sources(RoutingSourceUtilsKt.routingSourcesFor(mapView))
                    .profile(foundCategory.getRouting().getRoutingProfile())
                    .speed(foundCategory.getRouting().getSpeed().getDefault())
                    .fallbackLanguageCode(NavigationUtils.fallbackLanguage(oax.getContext()));

            final FilterQuery.QuantityFormat navigationQuantityFormat = NavigationUtils.navigationQuantityFormat(oax.getContext());
            // The quantity format is optional; when it is null, it is not set on the query.
            if (navigationQuantityFormat != null) {
                navigationQueryBuilder.quantityFormat(navigationQuantityFormat);
            }

            final NavigationQuery navigationQuery = navigationQueryBuilder.build();

            final Boolean success = offlineMaps.relatedOois()
                    .downloadNavigationBlob(ooi.getId(), navigationQuery)
                    .sync();

            // Comparing with Boolean.TRUE treats both false and a null result as failure.
            if (success != Boolean.TRUE) {
                removeDownload();
                return DownloadResult.DOWNLOAD_FAILED;
            }
        }

        // Notify the listener on the main thread
        postOoiLoaded();

        // Gather the tasks for the ooi
        final DownloadTaskCollector taskCollector = new DownloadTaskCollector(oax, offlineMaps);
        // Dispatches to the collector's handle overload for the ooi's concrete type, which fills
        // its queue.
        ooi.apply(taskCollector);
        final Queue<OfflineDownloadTask> tasks = taskCollector.getTasks();

        // If there are no tasks everything is downloaded
        if (!tasks.isEmpty()) {

            // Download only the primary image
            if (!downloadOoiImages) {

                // If there is no thumbnail return with success
                if (taskCollector.getPrimaryTask() != null) {

                    // If listener is cancelled return with cancelled
                    if (listener.isCancelled()) {
                        removeDownload();
                        return DownloadResult.DOWNLOAD_CANCELLED;
                    }

                    // In this mode the rest of the queue is never run; only the primary image task
                    // executes.
                    final OfflineDownloadTask task = taskCollector.getPrimaryTask();
                    // Only the primary image is downloaded in this mode, and it gets a single
                    // attempt. A failure at that attempt deletes the download and returns failed.
                    final DownloadResult result = task != null ? task.executeAndCount() : DownloadResult.DOWNLOAD_SUCCESS;

                    if (result != DownloadResult.DOWNLOAD_SUCCESS) {
                        //Retry logic
                        if (task != null && task.getFailureCount() >= 1) {
                            removeDownload();
                            return DownloadResult.DOWNLOAD_FAILED;
                        } else {
                            tasks.add(task);
                        }
                    }

                    // Reports 1 of 1 once the primary image succeeded. A remaining time
                    // of -1 means no estimate.
                    postProgress(1, 1, -1);
                }

            } else {
                // Fixed at the start, so requeued failures do not raise the total.
                final int totalSize = tasks.size();
                int currentProgress = 0;

                // Go through all tasks
                while (!tasks.isEmpty()) {

                    // If listener is cancelled return with cancelled
                    if (listener.isCancelled()) {
                        removeDownload();
                        return DownloadResult.DOWNLOAD_CANCELLED;
                    }

                    // poll takes from the head and requeued tasks go to the tail, so a failed task
                    // is retried after the others. For example, [A,B,C] with A failing becomes
                    // [B,C,A].
                    final OfflineDownloadTask task = tasks.poll();
                    final DownloadResult result = task != null ? task.executeAndCount() : DownloadResult.DOWNLOAD_SUCCESS;

                    // If the task failed, retry it or exit
                    if (result != DownloadResult.DOWNLOAD_SUCCESS) {
                        //Retry logic
                        if (task != null && task.getFailureCount() <= 1) {
                            tasks.add(task);
                            continue;
                        }

                        removeDownload();
                        return DownloadResult.DOWNLOAD_FAILED;
                    }

                    // Progress counts the tasks no longer in the queue. With 3 tasks, the queue
                    // holds 2 after the first success, so 1 of 3 is reported; a requeued failure
                    // skips this step through continue.
                    currentProgress = totalSize - tasks.size();
                    postProgress(totalSize, currentProgress, -1);
                }
            }
        }

        // Request a sync of the offline maps repository
        RepositoryManager.instance(oax.getContext()).requestSync(Repository.Type.OFFLINE_MAPS);

        return DownloadResult.DOWNLOAD_SUCCESS;
    }

    private void postOoiLoaded() {
        // Only posts the callback, before any resource task starts, so the listener can receive
        // the ooi while its images are still downloading.
        handler.post(this::notifyOoiLoaded);
    }

    @UiThread
    private void notifyOoiLoaded() {
        listener.onComplete(ooi);
    }

    /**
     * Arguments are total, then current, then remaining milliseconds; both callers pass -1 for no
     * estimate.
     */
    private void postProgress(long total, long current, long timeRemaining) {
        handler.post(() -> notifyProgress(total, current, timeRemaining));
    }

    @UiThread
    private void notifyProgress(long total, long current, long millisLeft) {
        listener.onProgress(total, current, millisLeft);
    }

    public OoiDetailed getOoi() {
        return ooi;
    }

    /**
     * Deletes the related ooi stored under ooiId from the offline maps repository; it is public,
     * so it can also be called outside downloadOoi.
     */
    public void removeDownload() {
        offlineMaps.relatedOois().delete(ooiId);
    }
}
