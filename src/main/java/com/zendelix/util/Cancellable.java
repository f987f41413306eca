/*
 * Holds a one-way cancelled flag; nothing clears it once cancel() sets it.
 */
package com.zendelix.util;

public class Cancellable {
    private boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

}
