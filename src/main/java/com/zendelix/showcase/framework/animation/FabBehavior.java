/*
 * Scroll-driven behavior for a FloatingActionButton. During vertical touch scrolling, the button
 * shrinks to zero scale and stops taking clicks when content scrolls forward, and grows back and
 * becomes clickable when content scrolls backward. The hidden flag makes each animation start only
 * once per direction change instead of on every scroll event.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabBehavior extends FloatingActionButton.Behavior {

    private boolean hidden;

    @SuppressWarnings("unused")
    public FabBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout container, FloatingActionButton child, View directTarget, View target, int nestedScrollAxes, int type) {
        // Ensure we react to enter AND exit animations
        if (type == ViewCompat.TYPE_TOUCH && (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL)) {
            // Accepting every vertical touch scroll is what makes onNestedPreScroll receive events
            // in both directions.
            return true;
        }
        else {
            return super.onStartNestedScroll(container, child, directTarget, target, nestedScrollAxes, type);
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

        if (type == ViewCompat.TYPE_TOUCH) {
            // Movements under 10 pixels per event are ignored, so small jitter does not toggle the
            // button.
            if (Math.abs(dy) < 10) {
                return;
            }
            if (dy > 0 && !hidden) {
                hidden = true;
                child.animate().scaleX(0).scaleY(0).start();
                child.animate().setListener(null);
                // Clicks stay off while the button is shrunk; the show branch turns them back on.
                child.setClickable(false);
            }
            else if (dy <= 0 && hidden) {
                hidden = false;
                // Cancelling a running shrink first makes the grow animation start from the
                // current scale instead of competing with it.
                child.animate().cancel();
                child.animate().setListener(null);
                child.animate().scaleX(1).scaleY(1).start();
                child.setClickable(true);
            }
        }
    }
}
