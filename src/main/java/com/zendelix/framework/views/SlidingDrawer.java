package com.zendelix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A drawer that shows its children when opened and folds to no height when closed. When opened it
 * is at most the expanded offset high (0 means no limit). While locked, it keeps its state.
 */
public class SlidingDrawer extends FrameLayout {

    /** Told when the drawer has opened. */
    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    /** Told when the drawer has closed. */
    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private OnDrawerOpenListener openListener;

    private OnDrawerCloseListener closeListener;

    private boolean opened;

    private boolean locked;

    private int expandedOffset;

    public SlidingDrawer(Context context) {
        super(context);
    }

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        setOpened(true);
    }

    public void close() {
        setOpened(false);
    }

    public void animateOpen() {
        open();
    }

    public void animateClose() {
        close();
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public int getExpandedOffset() {
        return expandedOffset;
    }

    public void setExpandedOffset(int expandedOffset) {
        this.expandedOffset = expandedOffset;
    }

    /** Lays the drawer out again, for instance after the expanded offset changed. */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    private void setOpened(boolean open) {
        if (locked || opened == open) {
            return;
        }
        opened = open;
        refresh();
        if (open && openListener != null) {
            openListener.onDrawerOpened();
        } else if (!open && closeListener != null) {
            closeListener.onDrawerClosed();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        if (!opened) {
            height = 0;
        } else if (expandedOffset > 0) {
            height = Math.min(height, expandedOffset);
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
