/*
 * Keeps a footer docked to an anchor view inside a NestedScrollView. When the anchor scrolls up to
 * or past the footer's resting screen position, the footer is translated up by the same distance
 * so it follows the anchor; otherwise it stays at rest. layoutDependsOn is where the state is
 * captured: it records the footer's resting Y, finds the anchor by id and registers this behavior
 * as the scroll view's scroll listener and as an AppBarLayout offset listener. Both listeners lead
 * to updateFooterPosition. Without an anchor id attribute, the footer is hidden.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.zendelix.showcase.R;

public class DockingFooterBehavior extends CoordinatorLayout.Behavior<View> implements NestedScrollView.OnScrollChangeListener,
                                                                                  AppBarLayout.OnOffsetChangedListener {

    private View footer;

    private View target;

    private int anchorId;

    /**
     * This is the footer's screen Y with its translation removed. It stays -1 until a
     * NestedScrollView dependency has been seen.
     */
    private int initialOffset = -1;

    private int[] locationBuffer;

    @SuppressWarnings("unused")
    public DockingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DockingFooterBehavior);
            // Reads the anchor view id from the first attribute of the DockingFooterBehavior
            // styleable. The value 0 means no anchor, and layoutDependsOn then hides the footer.
            anchorId = a.getResourceId(0, 0);
            a.recycle();
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (anchorId != 0) {
            if (dependency instanceof NestedScrollView) {
                locationBuffer = new int[2];

                // Save the initial position of the footer
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                // Subtracting the current translation gives the resting position even when this
                // runs while the footer is shifted. For example, screen Y 900 with translation
                // -100 yields 1000.
                initialOffset = Math.round(location[1] - child.getTranslationY());

                footer = child;

                // Find the target View
                NestedScrollView scrollView = (NestedScrollView) dependency;
                target = scrollView.findViewById(anchorId);

                // This way we get all scrolling callbacks
                scrollView.setOnScrollChangeListener(this);
            } else if (dependency instanceof AppBarLayout) {
                ((AppBarLayout) dependency).addOnOffsetChangedListener(this);
            }
        }
        else {
            // No anchor set, hide this view
            child.setVisibility(View.GONE);
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    private void updateFooterPosition() {
        if (target != null) {
            // locationBuffer is created in the same branch that sets target, so a non-null target
            // means the buffer exists.
            target.getLocationOnScreen(locationBuffer);

            // Adjust the footer layout position
            if (locationBuffer[1] <= initialOffset) {
                // Example: with initialOffset 1000 and the anchor at screen Y 940, the translation
                // is -60 and the footer moves up with the anchor. An anchor below 1000 resets the
                // translation to 0.
                footer.setTranslationY(locationBuffer[1] - initialOffset);
            } else {
                footer.setTranslationY(0f);
            }
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        updateFooterPosition();
    }

    @Override
    public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateFooterPosition();
    }
}
