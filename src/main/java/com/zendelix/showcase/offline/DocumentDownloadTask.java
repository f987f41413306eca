/*
 * Downloads one document attached to an ooi through the offline maps repository's related-ooi API,
 * blocking until it finishes, and turns the outcome into a success or failure result.
 */
package com.zendelix.showcase.offline;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.verbose.Document;

// Task to download documents related to an ooi.
class DocumentDownloadTask extends OfflineDownloadTask {

    private final Document document;

    DocumentDownloadTask(@NonNull OAX oax, @NonNull OfflineMapsRepository offlineMaps, @NonNull String ooiId, @NonNull Document document) {
        super(oax, offlineMaps, ooiId);
        this.document = document;
    }

    @Override
    OfflineMapDownloadTask.DownloadResult execute() {
        // A null result from the blocking sync() call is the only failure signal; any non-null
        // document counts as success.
        Document result = repository.relatedOois().downloadDocument(label, document).sync();

        return result != null ?
                OfflineMapDownloadTask.DownloadResult.DOWNLOAD_SUCCESS :
                OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
    }
}
