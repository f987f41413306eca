/*
 * Turns the four download broadcast actions into calls of four hooks, handing each one the
 * DownloadState found under the "download_state" extra. The hooks do nothing here, so a subclass
 * overrides only the outcomes it needs.
 */
package com.zendelix.showcase.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base receiver for progress states of the {@link SaveOfflineService}. Intent filter can be created with
 * {@link DownloadProgressReceiver#createIntentFilter()} and registered with
 * {@link androidx.localbroadcastmanager.content.LocalBroadcastManager}.
 */
public class DownloadProgressReceiver extends BroadcastReceiver {

    /**
     * The actions listed here must match the strings in the onReceive switch; an action added to
     * only one of the two is either never delivered or silently dropped.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE");
        filter.addAction("com.zendelix.offline.DOWNLOAD_SUCCESS");
        filter.addAction("com.zendelix.offline.DOWNLOAD_CANCEL");
        filter.addAction("com.zendelix.offline.DOWNLOAD_FAIL");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A switch on a null String throws a NullPointerException, so intents without an action
        // are ignored first.
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE": {
                // The extra is passed on unchecked; getParcelableExtra returns null when it is
                // missing, and the hook then receives null.
                final DownloadState progressState = intent.getParcelableExtra("download_state");
                onProgress(progressState);
                break;
            }

            case "com.zendelix.offline.DOWNLOAD_SUCCESS": {
                final DownloadState progressState = intent.getParcelableExtra("download_state");
                onSuccess(progressState);
                break;
            }

            case "com.zendelix.offline.DOWNLOAD_CANCEL": {
                final DownloadState progressState = intent.getParcelableExtra("download_state");
                onCancelled(progressState);
                break;
            }

            case "com.zendelix.offline.DOWNLOAD_FAIL": {
                final DownloadState progressState = intent.getParcelableExtra("download_state");
                onFailed(progressState);
                break;
            }
        }
    }

    protected void onProgress(DownloadState progressState) {
    }

    protected void onCancelled(DownloadState progressState) {
    }

    protected void onFailed(DownloadState progressState) {
    }

    protected void onSuccess(DownloadState progressState) {
    }

}
