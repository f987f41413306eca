package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * [ViewPager] with a flag indicating if it is locked.
 * When locked, the view will not receive nor intercept touch events,
 * nor will it be possible to scroll it horizontally.
 */
class LockableViewPager : ViewPager {
    private var locked = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Returning false while locked means the pager does not consume touches, so swiping between
     * pages stops.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !locked && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // While locked, this pager never intercepts, so touches always reach the page contents.
        return !locked && super.onInterceptTouchEvent(event)
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        return !locked && super.canScrollHorizontally(direction)
    }

    /**
     * @param locked `true` to lock, `false` to unlock the view.
     */
    fun setLocked(locked: Boolean) {
        // Takes effect from the next touch event. The page can still be changed in code while
        // locked.
        this.locked = locked
    }
}
