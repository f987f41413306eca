package com.zendelix.showcase.offline;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;

/**
 * Abstract task used as a base for offline downloads. Keeps track of the main SDK instance and the repository used.
 */
abstract class OfflineDownloadTask {

    final OAX oax;

    final String label;

    final OfflineMapsRepository repository;

    private int failureCount;

    OfflineDownloadTask(OAX oax, OfflineMapsRepository repository, String label) {
        this.oax = oax;
        this.label = label;
        this.repository = repository;
        this.failureCount = 0;
    }

    /**
     * Runs the task and adds one to the failure count unless the result is DOWNLOAD_SUCCESS.
     * Cancelled and already-saved results count as failures too.
     */
    OfflineMapDownloadTask.DownloadResult executeAndCount() {
        final OfflineMapDownloadTask.DownloadResult result = execute();
        if (result != OfflineMapDownloadTask.DownloadResult.DOWNLOAD_SUCCESS) {
            failureCount += 1;
        }
        return result;
    }

    int getFailureCount() {
        return failureCount;
    }

    abstract OfflineMapDownloadTask.DownloadResult execute();

}
