/*
 * Downloads one image of an ooi, capped at a pixel size, through the offline maps repository's
 * related-ooi API, and reports success or failure.
 */
package com.zendelix.showcase.offline;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.verbose.Image;

// Task to download an image related to an ooi.
class ImageDownloadTask extends OfflineDownloadTask {

    /**
     * Size cap passed to downloadImage; the collector sets it to the longer side of the device
     * display.
     */
    private final int maxPixels;
    private final Image image;

    ImageDownloadTask(@NonNull OAX oax,
                      @NonNull OfflineMapsRepository offlineMaps,
                      @NonNull String ooiId,
                      @NonNull Image image,
                      int maxPixels) {
        super(oax, offlineMaps, ooiId);
        this.image = image;
        this.maxPixels = maxPixels;
    }

    @Override
    OfflineMapDownloadTask.DownloadResult execute() {
        // Blocks until the download ends; a null image means failure.
        Image result = repository.relatedOois().downloadImage(label, image, maxPixels).sync();

        return result != null ?
                OfflineMapDownloadTask.DownloadResult.DOWNLOAD_SUCCESS :
                OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
    }
}
