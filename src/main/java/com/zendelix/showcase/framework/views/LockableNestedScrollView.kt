package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView

/**
 * [NestedScrollView] with a flag indicating if it is locked.
 * When locked, the view will not receive nor intercept touch events,
 * nor will it be possible to scroll it horizontally.
 */
class LockableNestedScrollView : NestedScrollView {
    private var locked = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Returning false while locked consumes nothing, so the touch is left to other views.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !locked && super.onTouchEvent(event)
    }

    /**
     * While locked, this view never intercepts, so touches always reach the child views.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return !locked && super.onInterceptTouchEvent(event)
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        return !locked && super.canScrollHorizontally(direction)
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        return !locked && super.onStartNestedScroll(child, target, axes, type)
    }

    /**
     * @param locked `true` to lock, `false` to unlock the view.
     */
    fun setLocked(locked: Boolean) {
        // Takes effect from the next touch event or scroll query. A gesture already in progress is
        // not cancelled.
        this.locked = locked
    }
}
