package com.zendelix.framework.views.rangebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A bar with two thumbs that select a range of tick indices, on the served Edmodo RangeBar. Adds
 * the index getters, a text label on the left thumb and an image on the right thumb.
 */
public class RangeBar extends com.edmodo.rangebar.RangeBar {

    private int tickCount = 3;
    private float tickHeight = 24f;
    private float thumbRadius = 15f;
    private String leftThumbLabel;
    private Bitmap rightThumbImage;
    private boolean pinsVisible = true;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private MotionEvent heldDown;

    public RangeBar(Context context) {
        super(context);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeBarChangeListener(final com.zendelix.framework.views.rangebar.OnRangeBarChangeListener listener) {
        super.setOnRangeBarChangeListener(listener == null ? null
                : (bar, left, right) -> listener.onIndexChangeListener(RangeBar.this, left, right));
    }

    @Override
    public void setTickCount(int tickCount) {
        this.tickCount = tickCount;
        super.setTickCount(tickCount);
    }

    public int getTickCount() {
        return tickCount;
    }

    @Override
    public void setTickHeight(float tickHeight) {
        this.tickHeight = tickHeight;
        super.setTickHeight(tickHeight);
    }

    public float getTickHeight() {
        return tickHeight;
    }

    @Override
    public void setThumbRadius(float thumbRadius) {
        this.thumbRadius = thumbRadius;
        super.setThumbRadius(thumbRadius);
    }

    public void setRangeIndices(int leftIndex, int rightIndex) {
        setThumbIndices(leftIndex, rightIndex);
    }

    public void setLeftThumbLabel(String label, int color) {
        leftThumbLabel = label;
        labelPaint.setColor(color);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(thumbRadius * 2.5f);
        invalidate();
    }

    public void setRightThumb(Bitmap image) {
        rightThumbImage = image;
        invalidate();
    }

    /** Whether the label and image are drawn at the thumbs. */
    public void setPinsVisible(boolean visible) {
        pinsVisible = visible;
        invalidate();
    }

    /**
     * Holds a touch back from the bar until it lifts (a tap) or drags sideways past the touch slop, so that a vertical
     * drag scrolls the column around the bar and a touch the column takes (cancelled) moves no thumb. A held touch that
     * moves more sideways than down asks the parents not to intercept, so the drawer's edge drag does not take it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (heldDown != null) {
                heldDown.recycle();
            }
            heldDown = MotionEvent.obtain(event);
            return isEnabled();
        }
        if (heldDown != null && Math.abs(event.getX() - heldDown.getX()) > Math.abs(event.getY() - heldDown.getY())) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (heldDown != null && (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - heldDown.getX()) > touchSlop)) {
            super.onTouchEvent(heldDown);
            heldDown.recycle();
            heldDown = null;
        }
        return heldDown == null ? super.onTouchEvent(event) : isEnabled();
    }

    private float thumbX(int index) {
        float margin = thumbRadius * 2;
        float length = getWidth() - 2 * margin;
        return tickCount > 1 ? margin + index * length / (tickCount - 1) : margin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!pinsVisible) {
            return;
        }
        float centerY = getHeight() / 2f;
        if (leftThumbLabel != null) {
            canvas.drawText(leftThumbLabel, thumbX(getLeftIndex()), centerY - thumbRadius * 2, labelPaint);
        }
        if (rightThumbImage != null) {
            canvas.drawBitmap(rightThumbImage, thumbX(getRightIndex()) - rightThumbImage.getWidth() / 2f,
                    centerY - thumbRadius * 2 - rightThumbImage.getHeight(), null);
        }
    }
}
