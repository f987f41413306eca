/*
 * Estimates remaining time for a long task from progress values fed in through update.
 * startTicking posts a task that runs every second and measures how far current moved since the
 * last tick. The task smooths that rate and reports count, remaining milliseconds and percent to
 * the listener. It resets itself and stops when current equals total or the listener reports
 * cancellation. update, reset and each tick run under the tracker's lock.
 */
package com.zendelix.showcase.framework;

import android.os.Handler;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ProgressTracker {

    private final Handler handler;
    private final ProgressListener listener;

    private long total;
    private long current;
    private long lastCurrent;
    private List<Long> intervals;
    private long count;
    private double averageInterval;
    private long remainingMillis;

    public ProgressTracker(ProgressListener listener) {
        this.handler = new Handler();
        this.listener = listener;

        this.total = 0;
        this.current = -1;
        this.intervals = new ArrayList<>();
        this.count = 0L;
        this.averageInterval = 0.0;
        this.remainingMillis = -1;
    }

    public synchronized void startTicking() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ProgressTracker.this) {
                if (total == current || (listener != null && listener.isCancelled())) {
                    reset();
                    return;
                }

                // Before any update, current is -1 and lastCurrent 0, so the first interval is -1
                // and the filter below drops it.
                long interval = current - lastCurrent;
                lastCurrent = current;

                // Only steps of 1 to 999 units are kept, and only the latest 30 of them.
                if (interval < DateUtils.SECOND_IN_MILLIS && interval > 0) {
                    intervals.add(interval);
                    if (intervals.size() > 30) {
                        intervals.remove(0);
                    }
                }

                if (intervals.size() > 0) {
                    long sum = 0L;

                    for (Long currentInterval : intervals) {
                        sum += currentInterval;
                    }

                    double currentAverage = sum / (intervals.size() * 1.0);
                    // Blends the window mean with the previous value: a mean of 60 after 40 gives
                    // 0.95*60 + 0.05*40 = 59.
                    averageInterval = 0.95 * currentAverage + 0.05 * averageInterval;
                }

                if (averageInterval > 0.0) {
                    double intervalsLeft = (total - current) / averageInterval;
                    double intervalInMilli = 1000;
                    // Example: total 1000, current 400 and an average of 50 per tick leave 12
                    // ticks, reported as 12*1000 + 1000 = 13000 ms.
                    remainingMillis = Math.round(intervalsLeft * intervalInMilli + intervalInMilli);
                }

                if (listener != null) {
                    listener.onProgress(count, remainingMillis, getPercent());
                }

                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        });
    }

    public double getPercent() {
        if (total > 0) {
            return 100.0 * current / total;
        }

        return 0.0;
    }

    public long getRemainingMillis() {
        return remainingMillis;
    }

    public synchronized void reset() {
        handler.removeCallbacksAndMessages(null);
        this.total = 0;
        this.current = -1;
        this.intervals = new ArrayList<>();
        this.count = 0L;
        this.averageInterval = 0.0;
        this.remainingMillis = -1;
    }

    public synchronized void update(long total, long current, long count) {
        this.total = total;
        this.current = current;
        this.count = count;
    }

    public interface ProgressListener {

        void onProgress(long count, long remainingMillis, double percent);

        boolean isCancelled();

    }

}
