/*
 * Lets a region download poll cancellation, report progress and hand over its region.
 */
package com.zendelix.showcase.offline;

public interface RegionDownloadListener<T> {
    boolean isCancelled();
    void onProgress(long total, long downloaded, long estimated);
    void onComplete(T identifier);
}
