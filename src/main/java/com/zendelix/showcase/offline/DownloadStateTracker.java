/*
 * Keeps the current DownloadState of one download and replaces it with changed copies as item
 * details, byte counts and the final result come in, passing each new state to the optional
 * StateListener. Byte counts go through ProgressTracker, which turns them into percentages and
 * calls back onProgress. isCancelled answers for that tracker from the download task.
 * updateDetails resets and starts the estimator for each new item, and onStatusChanged resets it
 * when a result arrives.
 */
package com.zendelix.showcase.offline;

import android.content.Context;

import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.framework.ProgressTracker;

/**
 * Class to track percentages of an offline download and pass them to the callback. Uses a {@link ProgressTracker}
 * instance internally to estimate the remaining time, and registers a {@link ProgressTracker.ProgressListener} to
 * update the states.
 */
class DownloadStateTracker implements ProgressTracker.ProgressListener {

    private final Context context;

    private final ProgressTracker progressEstimator;

    private final OfflineMapDownloadTask download;

    /**
     * Never mutated; every update builds a modified copy through toBuilder and assigns it here.
     */
    private DownloadState currentState;

    /**
     * May stay null; every notification checks it first.
     */
    private OfflineMapDownloadTask.StateListener callback;

    public DownloadStateTracker(Context context, OfflineMapDownloadTask download) {
        this.context = context;
        progressEstimator = new ProgressTracker(this);

        this.download = download;

        // Starts with percent -1, so a listener shows unknown progress together with the preparing
        // texts.
        currentState = DownloadState.builder()
                .setStatus(download.getDownloadType())
                .setTitle(context.getString(R.string.preparing_download))
                .setMessage(context.getString(R.string.preparing))
                .setPercent(-1)
                .build();
    }

    public void setCallback(OfflineMapDownloadTask.StateListener callback) {
        this.callback = callback;
    }

    /**
     * Rounds the estimator's percentage and stores 0 as -1, so 0.4 becomes -1 (unknown) while 37.6
     * becomes 38. The new state is reported through onStarted and also returned.
     */
    public DownloadState updateState() {
        final int currentPercent = (int) Math.round(progressEstimator.getPercent());

        currentState = currentState.toBuilder()
                .setMessage(getPreparingText(currentPercent))
                .setPercent(currentPercent == 0 ? -1 : currentPercent)
                .build();

        if (callback != null) {
            callback.onStarted(currentState);
        }

        return currentState;
    }

    /**
     * Only the id is always replaced, even with null; a null name, title or detail and an
     * estimatedSize of -1 keep the previous values.
     */
    public void updateDetails(String id, String name, long estimatedSize, String title, String detail) {
        final DownloadState.Builder stateBuilder = currentState.toBuilder()
                .setId(id);
        if (name != null) {
            stateBuilder.setName(name);
        }
        if (estimatedSize != -1L) {
            stateBuilder.setEstimatedSize(estimatedSize);
        }
        if (title != null) {
            stateBuilder.setTitle(title);
        }
        if (detail != null) {
            stateBuilder.setDetail(detail);
        }
        currentState = stateBuilder.build();

        progressEstimator.reset();
        progressEstimator.startTicking();
    }

    /**
     * Each handled result sets percent 100 and its own message. DOWNLOAD_FAILED_ALREADY_SAVED
     * shares the failure message and onError. Any other result leaves the state unchanged and
     * sends nothing.
     */
    public void onStatusChanged(OfflineMapDownloadTask.DownloadResult status) {
        progressEstimator.reset();

        switch (status) {
            case DOWNLOAD_SUCCESS:
                currentState = currentState.toBuilder()
                        .setPercent(100)
                        .setMessage(context.getString(R.string.download_finished))
                        .build();

                if (callback != null) {
                    callback.onProgress(currentState);
                }
                break;

            case DOWNLOAD_CANCELLED:
                currentState = currentState.toBuilder()
                        .setPercent(100)
                        .setMessage(context.getString(R.string.message_download_cancelled))
                        .build();

                if (callback != null) {
                    callback.onComplete(currentState);
                }
                break;

            case DOWNLOAD_FAILED_ALREADY_SAVED:
            case DOWNLOAD_FAILED:
                currentState = currentState.toBuilder()
                        .setPercent(100)
                        .setMessage(context.getString(R.string.download_failed))
                        .build();

                if (callback != null) {
                    callback.onError(currentState);
                }
                break;

            default:
                break;
        }
    }

    public void onBytesProgress(long bytes, long current, long max) {
        progressEstimator.update(bytes, current, max);
    }

    /**
     * Returns the preparing text only while the estimator reports remaining time and the percent
     * is still 0 or less. For example, 0 percent with 5000 ms left gives the text, while 12
     * percent gives an empty string, which clears the earlier message.
     */
    private String getPreparingText(int currentPercent) {
        String preparingText = "";
        if (progressEstimator.getRemainingMillis() > 0 && currentPercent <= 0) {
            preparingText = context.getString(R.string.preparing);
        }
        return preparingText;
    }

    @Override
    public boolean isCancelled() {
        return download.isCancelled();
    }

    @Override
    public void onProgress(long bytes, long expectedTotalBytes, double percent) {
        // Same rounding and 0-to-minus-one rule as updateState, but driven by the estimator's own
        // callback.
        final int currentPercent = (int) Math.round(percent);

        currentState = currentState.toBuilder()
                .setMessage(getPreparingText(currentPercent))
                .setPercent(currentPercent == 0 ? -1 : currentPercent)
                .build();

        if (callback != null) {
            callback.onStarted(currentState);
        }
    }

}
