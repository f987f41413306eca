/*
 * Shrinks any view to zero scale and disables its clicks when vertical touch scrolling moves
 * content forward by at least 10 pixels per event. It grows the view back and re-enables clicks
 * when scrolling goes backward. The scaled flag makes each animation start once per direction
 * change. resetScale restores full size immediately, with no animation.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class ScaleBehavior extends CoordinatorLayout.Behavior<View> {

    private boolean scaled;

    @SuppressWarnings("unused")
    public ScaleBehavior() {
    }

    @SuppressWarnings("unused")
    public ScaleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout container, View child, View directTarget, View target, int nestedScrollAxes, int type) {
        // Ensure we react to enter AND exit animations
        if (type == ViewCompat.TYPE_TOUCH && (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL)) {
            // Returning true for vertical touch scrolls makes this behavior receive pre-scroll
            // events. Any other scroll type or axis is left to the base behavior.
            return true;
        }
        else {
            return super.onStartNestedScroll(container, child, directTarget, target, nestedScrollAxes, type);
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

        if (type == ViewCompat.TYPE_TOUCH) {
            if (Math.abs(dy) < 10) {
                return;
            }
            // A positive dy means the content is being scrolled toward its end.
            if (dy > 0 && !scaled) {
                scaled = true;
                child.animate().scaleX(0).scaleY(0).start();
                child.animate().setListener(null);
                child.setClickable(false);
            }
            else if (dy <= 0 && scaled) {
                scaled = false;
                // Cancelling a running shrink first makes the grow start from the current scale.
                child.animate().cancel();
                child.animate().setListener(null);
                child.animate().scaleX(1).scaleY(1).start();
                child.setClickable(true);
            }
        }
    }

    /**
     * Clears scaled so the next forward scroll shrinks the view again. A null child leaves
     * everything unchanged.
     */
    public void resetScale(View child) {
        if (child != null) {
            scaled = false;
            child.setScaleX(1);
            child.setScaleY(1);
            child.setClickable(true);
        }
    }
}
