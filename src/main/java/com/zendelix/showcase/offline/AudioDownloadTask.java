/*
 * Downloads one audio item for an offline map by calling the repository's related-OOI
 * downloadAudio request synchronously, so execute blocks its thread; a null response becomes
 * DOWNLOAD_FAILED and anything else DOWNLOAD_SUCCESS.
 */
package com.zendelix.showcase.offline;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.verbose.Image;

class AudioDownloadTask extends OfflineDownloadTask {
    private final Image audio;

    AudioDownloadTask(OAX oax, OfflineMapsRepository repository, String mapId, Image audio) {
        super(oax, repository, mapId);
        this.audio = audio;
    }

    @Override
    OfflineMapDownloadTask.DownloadResult execute() {
        Image audioResp = repository.relatedOois().downloadAudio(label, audio).sync();

        if (audioResp == null) {
            return OfflineMapDownloadTask.DownloadResult.DOWNLOAD_FAILED;
        }

        return OfflineMapDownloadTask.DownloadResult.DOWNLOAD_SUCCESS;
    }
}
