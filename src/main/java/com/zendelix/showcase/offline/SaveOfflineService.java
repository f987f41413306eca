/*
 * Runs at most one OfflineMapDownloadTask at a time as a foreground service and acts as that
 * task's state listener; the extras of each start intent decide what happens. The ongoing
 * notification (id 9) has a cancel action that sends this service an intent with the cancel extra.
 * State callbacks update that notification, post a separate result notification (id 10), send
 * local broadcasts carrying the DownloadState and stop the service. A static flag tells other code
 * whether an instance exists, and a non-null downloadTask marks a download in progress.
 */
package com.zendelix.showcase.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.MainActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SaveOfflineService extends Service implements OfflineMapDownloadTask.StateListener {
    private OfflineMapDownloadTask downloadTask;
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onCreate and cleared in onDestroy; being static, it is shared by all instances and
     * starts false again in a new process.
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;

        notificationManager = NotificationManagerCompat.from(this);

        notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_offline_downloads_id))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.preparing_download))
                .setContentInfo("");
        // The bar starts indeterminate until the task reports a percentage.
        notificationBuilder.setProgress(100, 0, true);
        notificationBuilder.setTicker(getString(R.string.preparing_download));
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 9, IntentFactory.createOfflineDialogIntent(this), PendingIntent.FLAG_UPDATE_CURRENT));
        // The cancel action sends an intent with cancel set to onStartCommand, which cancels the
        // task and stops the service.
        notificationBuilder.addAction(R.drawable.ic_stat_close, getString(R.string.cancel),
                PendingIntent.getService(this, 9, new Intent(this, SaveOfflineService.class).putExtra("cancel", true), PendingIntent.FLAG_UPDATE_CURRENT));

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
    }

    private void stopDownloadService() {
        // stopForeground(true) also removes the ongoing notification; stopSelf then leads to
        // onDestroy, which clears the running flag.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Branches are tried in order, so a cancel request takes precedence over start extras in
        // the same intent.
        if (isDownloading() && intent.getBooleanExtra("broadcast_progress", false)) {
            downloadTask.getNotificationState();
        } else if (intent.getBooleanExtra("cancel", false)) {
            if (isDownloading()) {
                // cancel(false) does not interrupt a running task; downloadTask is cleared so
                // isDownloading turns false at once.
                downloadTask.cancel(false);
                downloadTask = null;
            }

            stopDownloadService();
        } else if (isDownloading() && intent.getBooleanExtra("cancel_if_matching", false)) {
            DownloadState state = downloadTask.getNotificationState();
            // With no state from the task there is nothing to match against, so the request is
            // ignored.
            if (state == null) {
                return Service.START_NOT_STICKY;
            }

            String[] ids = intent.getStringArrayExtra("ooi_id_list");
            long[] regionIds = intent.getLongArrayExtra("region_id");

            if (ids != null) {
                Set<String> idSet = new HashSet<>(Arrays.asList(ids));

                // The OOI id list is matched against the state's name; only a match cancels the
                // task and stops the service.
                if (idSet.contains(state.getName())) {
                    downloadTask.cancel(false);
                    downloadTask = null;

                    stopDownloadService();
                }
            } else if (regionIds != null) {
                Set<Long> idSet = new HashSet<>();

                for (long id : regionIds) {
                    idSet.add(id);
                }

                if (idSet.contains(state.getEstimatedSize())) {
                    downloadTask.cancel(false);
                    downloadTask = null;

                    stopDownloadService();
                }
            }
        } else if (!isDownloading() && intent.hasExtra("lat_lng_bounds")) {
            // A new download first turns offline mode off, then enters the foreground with the
            // preparing notification.
            new OfflineModeSettings(this).setOfflineModeEnabled(false);

            startForeground(9, notificationBuilder.build());

            LatLngBounds latLngBounds = intent.getParcelableExtra("lat_lng_bounds");

            downloadTask = new OfflineMapDownloadTask(new OAX(this), OfflineMapDownloadTask.DownloadType.MAP);
            downloadTask.setListener(this);

            // -1 when the extra is absent; it is passed to the task unchanged.
            int maxZoomLevel = intent.getIntExtra("max_zoom_limit", -1);

            // Runs on the shared thread pool, so this download does not queue behind other
            // AsyncTasks on the default serial executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra("offline_map_id"), latLngBounds, maxZoomLevel);
        } else if (!isDownloading() && intent.hasExtra("ooi_id")) {
            new OfflineModeSettings(this).setOfflineModeEnabled(false);

            startForeground(9, notificationBuilder.build());

            String ooiId = intent.getStringExtra("ooi_id");
            boolean shouldSaveMedia = intent.getBooleanExtra("should_save_media", true);

            downloadTask = new OfflineMapDownloadTask(new OAX(this), OfflineMapDownloadTask.DownloadType.OOI);
            downloadTask.setListener(this);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra("offline_map_id"), ooiId, shouldSaveMedia);
        } else if (isDownloading()) {
            // A start request while busy only shows a toast; the running download continues.
            Toast.makeText(this, R.string.download_in_progress, Toast.LENGTH_LONG).show();
        } else {
            stopDownloadService();
        }

        // START_NOT_STICKY means that if the process is killed the service is not recreated, so an
        // interrupted download is not resumed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isDownloading() {
        return downloadTask != null;
    }

    private void broadcastProgress(DownloadState downloadState) {
        Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE")
                .putExtra("download_state", downloadState);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSuccess(DownloadState downloadState) {
        Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_SUCCESS")
                .putExtra("download_state", downloadState);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastFail(DownloadState downloadState) {
        Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_FAIL")
                .putExtra("download_state", downloadState);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancel(DownloadState downloadState) {
        Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_CANCEL")
                .putExtra("download_state", downloadState);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onStarted(DownloadState downloadState) {
        notificationBuilder.setContentTitle(downloadState.getTitle());

        String detail = "";

        if (downloadState.getDetail() != null) {
            detail = downloadState.getDetail();
        }

        // Subtext is set only for a non-empty detail, so a null or empty detail leaves any earlier
        // subtext on the reused builder.
        if (!detail.isEmpty()) {
            notificationBuilder.setSubText(detail);
        }

        notificationBuilder.setContentText(downloadState.getMessage());

        int percent = downloadState.getPercent();
        // A negative percent means unknown: e.g. -1 shows an indeterminate bar, while 42 shows 42
        // of 100.
        boolean indeterminate = percent < 0;

        notificationBuilder.setProgress(100, indeterminate ? 0 : downloadState.getPercent(), indeterminate);

        // Reusing id 9 updates the foreground notification in place.
        notificationManager.notify(9, notificationBuilder.build());

        broadcastProgress(downloadState);
    }

    @Override
    public void onProgress(DownloadState downloadState) {
        Intent intent;

        // Map downloads open the offline maps screen; other downloads open the OOI screen for the
        // state's name.
        if (downloadState.getStatus() == OfflineMapDownloadTask.DownloadType.MAP) {
            intent = IntentFactory.createOfflineMapsIntent(this);
        } else {
            intent = IntentFactory.createOoiIntent(this, downloadState.getName());
        }

        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity forward
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Id 10 is separate from the ongoing id 9, so this notification stays after
        // stopForeground(true) removes the ongoing one.
        notificationManager.notify(10, new NotificationCompat.Builder(this, getString(R.string.notification_channel_offline_downloads_id))
                .setSmallIcon(R.drawable.ic_stat_maps_cloud_download)
                .setContentTitle(downloadState.getMessage())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());

        // After the success broadcast, an offline-maps sync is requested and the service stops.
        broadcastSuccess(downloadState);

        RepositoryManager.instance(this).requestSync(Repository.Type.OFFLINE_MAPS);

        stopDownloadService();
    }

    @Override
    public void onComplete(DownloadState downloadState) {
        // Sends a cancel broadcast and stops the service without posting a notification.
        broadcastCancel(downloadState);

        stopDownloadService();
    }

    @Override
    public void onError(DownloadState downloadState) {
        Intent intent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The failure notification opens the main screen; it shares id 10 and request code 10 with
        // the success notification, so it replaces that one.
        notificationManager.notify(10, new NotificationCompat.Builder(this, getString(R.string.notification_channel_offline_downloads_id))
                .setSmallIcon(R.drawable.ic_stat_maps_cloud_download)
                .setContentTitle(downloadState.getMessage())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());

        broadcastFail(downloadState);

        stopDownloadService();
    }
}
