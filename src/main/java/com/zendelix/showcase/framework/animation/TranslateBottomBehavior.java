/*
 * Slides the view down out of sight when vertical touch scrolling moves content forward by at
 * least 10 pixels per event, and slides it back when scrolling goes backward. This comes on top of
 * the keyboard hiding inherited from KeyboardAwareBehavior. A fling that is expected to carry the
 * scroll target near its end brings the view back and also calls show. The translated flag makes
 * each slide start once per direction change.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class TranslateBottomBehavior extends KeyboardAwareBehavior<View> {

    private boolean translated;

    @SuppressWarnings("unused")
    public TranslateBottomBehavior() {
    }

    @SuppressWarnings("unused")
    public TranslateBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout container, View child, View directTarget, View target, int nestedScrollAxes, int type) {
        // Ensure we react to enter AND exit animations
        if (type == ViewCompat.TYPE_TOUCH && (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL)) {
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
            if (dy > 0 && !translated) {
                translated = true;
                child.animate().setListener(null);
                // The distance is the measured height plus top and bottom padding. Example: a
                // height of 120 with paddings of 8 and 8 moves the view down by 136.
                child.animate().translationY(child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom())
                        .start();
            }
            else if (dy <= 0 && translated) {
                translated = false;
                // Cancelling first makes the slide-back start from the current position.
                child.animate().cancel();
                child.animate().setListener(null);
                child.animate().translationY(0).start();
            }
        }
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY, boolean consumed) {
        // Estimates where the fling ends: current scroll plus one eighth of the velocity, compared
        // with 80% of the target's height. Example: height 1000, scrollY 700 and velocityY 1200
        // give 850, which is above 800, so the view is restored.
        if (target.getScrollY() + (velocityY / 8) > target.getHeight() * 0.8) {
            translated = false;
            child.animate().cancel();
            child.animate().setListener(null);
            child.animate().translationY(0).start();

            // show also resets alpha and restores clickable states saved by a keyboard hide, so
            // the view is fully usable again.
            show(child);
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }
}
