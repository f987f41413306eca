/*
 * Extends the app bar's scrolling-view behavior so that its child is made invisible while the
 * dependency is translated upward or the app bar is fully collapsed, and visible otherwise.
 * layoutDependsOn registers this behavior as an offset listener on an AppBarLayout dependency.
 * onOffsetChanged then keeps appBarCollapsed current for onDependentViewChanged to read.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class PreLollipopShadowBehavior extends AppBarLayout.ScrollingViewBehavior implements AppBarLayout.OnOffsetChangedListener {

    private boolean appBarCollapsed;

    @SuppressWarnings("unused")
    public PreLollipopShadowBehavior() {
    }

    @SuppressWarnings("unused")
    public PreLollipopShadowBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            ((AppBarLayout) dependency).addOnOffsetChangedListener(this);
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // hide the view while the dependency is moved up or the app bar is collapsed
        if (dependency.getTranslationY() < 0 || appBarCollapsed) {
            child.setVisibility(View.INVISIBLE);
        }
        else {
            child.setVisibility(View.VISIBLE);
        }
        // Still delegates to the base behavior, so the child keeps being positioned relative to
        // the app bar.
        return super.onDependentViewChanged(parent, child, dependency);
    }

    /**
     * Example: with a total scroll range of 300 and a verticalOffset of -300, the bar counts as
     * collapsed when its Y is above -300. A scroll range of 0 never counts as collapsed.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // collapsed when the app bar is scrolled by its whole scroll range
        appBarCollapsed = appBarLayout.getY() > verticalOffset && appBarLayout.getTotalScrollRange() != 0 &&
                Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange();
    }
}
