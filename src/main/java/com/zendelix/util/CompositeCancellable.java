/*
 * Cancellable that also counts as cancelled once all of its added children are cancelled.
 * isCancelled checks its own flag first, then polls the children under the set's lock.
 */
package com.zendelix.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CompositeCancellable extends Cancellable {
    Set<Cancellable> children = new HashSet<Cancellable>();

    public void add(Cancellable ct) {
        synchronized (children) {
            children.add(ct);
        }
    }

    @Override
    public boolean isCancelled() {
        boolean cancelled = super.isCancelled();
        if (cancelled) {
            return true;
        }
        // With no children and no own cancel, the answer is false.
        if (children.isEmpty()) {
            return false;
        }

        // given we have children, super 
        // cannot be our authority. so
        // we infer cancel-ness from 
        // children instead.
        synchronized (children) {
            // Starts at true and drops to false on any uncancelled child; with two children, one
            // of them cancelled, the result is false.
            cancelled = true;
            Iterator<Cancellable> itr = children.iterator();
            while(itr.hasNext()) {
                Cancellable c = itr.next();
                if (!c.isCancelled()) {
                    cancelled = false;
                }
            }
        }

        // if children all cancelled, cancel.
        if (cancelled) {
            // Latches the parent, so later calls return true without polling the children.
            cancel();
        }

        return cancelled;
    }

}
