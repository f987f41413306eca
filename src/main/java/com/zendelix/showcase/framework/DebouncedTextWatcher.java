/*
 * Delivers text to onDebouncedTextChanged only after edits pause for the delay, which is 500 ms
 * unless the constructor gets another value. Each change cancels the queued run in onTextChanged,
 * and afterTextChanged queues it again, so only the last edit of a burst is reported. flush
 * delivers at once, and cancel drops the queued run.
 */
package com.zendelix.showcase.framework;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that runs after n milliseconds of no text changes.
 * <p>
 * Override {@link #onDebouncedTextChanged(Editable)} to get notified.
 */
@SuppressWarnings("unused")
public abstract class DebouncedTextWatcher implements TextWatcher {

    private final long delayMillis;
    private final Handler handler;
    private final Runnable delayedAction;
    private Editable pendingText;

    public DebouncedTextWatcher() {
        this(500L);
    }

    /**
     * @param delayMillis The delay (in milliseconds) to wait after a text change
     */
    public DebouncedTextWatcher(long delayMillis) {
        this.delayMillis = delayMillis;
        this.handler = new Handler();
        this.delayedAction = this::dispatchPending;
    }

    private void dispatchPending() {
        if (pendingText == null) {
            return;
        }

        onDebouncedTextChanged(pendingText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Unused
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        handler.removeCallbacks(delayedAction);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // The Editable reference itself is kept, not a copy of its text.
        pendingText = s;
        handler.postDelayed(delayedAction, delayMillis);
    }

    public void flush() {
        if (pendingText != null) {
            handler.removeCallbacks(delayedAction);
            delayedAction.run();
        }
    }

    public void cancel() {
        // pendingText stays set, so a later flush still delivers the last text.
        handler.removeCallbacks(delayedAction);
    }

    public abstract void onDebouncedTextChanged(Editable text);

}
