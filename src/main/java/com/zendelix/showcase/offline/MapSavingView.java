/*
 * Draws a dimming shadow over the whole view with a see-through hole for a selected rectangle,
 * with round handles at its top-left and bottom-right corners that the user drags to resize the
 * hole. onSizeChanged sets the drag limits and resets the rectangle to fill them. onTouchEvent
 * moves the coords array, and onDraw copies coords into savingRect before painting. Each handle
 * move reports the rectangle in screen coordinates to the optional listener.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.showcase.framework.LayoutBuilder;

public class MapSavingView extends View {
    private Paint paint;
    /**
     * Corner positions as left, top, right, bottom in view pixels; onDraw and notifyRectChanged
     * copy them into savingRect.
     */
    private int[] coords;
    private Rect savingRect;
    private int handleRadius;
    private int handleMargin;
    /**
     * Drag limits in view pixels, inset by handle radius, margin and padding so a whole handle
     * stays inside the view; all zero until onSizeChanged runs.
     */
    private int left, top, right, bottom;
    private PorterDuffXfermode clearXfermode;
    private Corner draggedCorner;
    private OnSavingRectChangedListener listener;


    public MapSavingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        int borderSize = DisplayUtils.dpToPixelSize(context, 2f);

        handleRadius = DisplayUtils.dpToPixelSize(context, 16f);
        handleMargin = DisplayUtils.dpToPixelSize(context, 5f);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(borderSize);

        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        // Force dark is turned off on API 29 and later so the handle colour is not altered
        // automatically; in dark mode the handles are painted black instead of white.
        if (Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
            if (LayoutBuilder.isDarkMode(context)) {
                paint.setColor(Color.BLACK);
            }
        }

        initSavingRect();
    }

    private void initSavingRect() {
        savingRect = new Rect();

        int size = handleRadius + handleMargin;

        // The limits are still zero here, so this provisional rectangle is replaced in
        // onSizeChanged.
        coords = new int[]{left + size, top + size, right - size, bottom - size};
    }

    public void setOnSavingRectChangedListener(OnSavingRectChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: handleRadius 40, handleMargin 12, no padding and width 1080 give left 52 and
        // right 1028.
        left = handleRadius + handleMargin + getPaddingLeft();
        top = handleRadius + handleMargin + getPaddingTop();

        right = w - (handleRadius + handleMargin + getPaddingRight());
        bottom = h - (handleRadius + handleMargin + getPaddingBottom());

        // Every size change resets the selection to the full allowed area, discarding any dragged
        // corners.
        coords = new int[]{left, top, right, bottom};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        savingRect.set(coords[0], coords[1], coords[2], coords[3]);
        // The CLEAR xfermode erases the shadow pixels under the rectangle, which leaves the hole
        // see-through.
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.oa_save_map_shadow));
        paint.setXfermode(clearXfermode);
        canvas.drawRect(savingRect, paint);

        if (savingRect.width() == 0 || savingRect.height() == 0) {
            return;
        }

        // The xfermode must be reset, or the handles would be erased instead of painted.
        paint.setXfermode(null);

        canvas.drawCircle(coords[0], coords[1], handleRadius, paint);
        canvas.drawCircle(coords[2], coords[3], handleRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Touches are clamped to the limits, so a handle can never be dragged past them; e.g. x
        // -30 with left 52 becomes 52.
        x = Math.max(left, Math.min(x, right));
        y = Math.max(top, Math.min(y, bottom));

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // DOWN is consumed only near a handle; returning false means this view does not
                // receive the rest of that gesture.
                if (isNearHandle(x, y)) {
                    draggedCorner = nearestCorner(x, y);
                    return true;
                }

                return false;
            case MotionEvent.ACTION_MOVE:
                int listSize = handleRadius + handleMargin;

                if (draggedCorner == null)
                    draggedCorner = nearestCorner(x, y);

                // Each axis updates on its own: with a gap of 52 and coords[2] at 500, x 460
                // leaves coords[0] unchanged because 40 is not more than 52, while x 400 moves it.
                if (draggedCorner == Corner.TOP_LEFT) {
                    if (coords[2] > x && Math.abs(coords[2] - x) > listSize)
                        coords[0] = x;
                    if (coords[3] > y && Math.abs(coords[3] - y) > listSize)
                        coords[1] = y;

                    notifyRectChanged();

                    invalidate();
                } else if (draggedCorner == Corner.BOTTOM_RIGHT) {
                    if (coords[0] < x && Math.abs(coords[0] - x) > listSize)
                        coords[2] = x;
                    if (coords[1] < y && Math.abs(coords[1] - y) > listSize)
                        coords[3] = y;

                    notifyRectChanged();

                    invalidate();
                }

                return true;
            // UP, CANCEL and any other action end the drag, so the next gesture picks its corner
            // anew.
            default:
                draggedCorner = null;
        }

        return true;
    }

    /**
     * savingRect is refreshed before reporting because onDraw has not yet run for the new coords.
     */
    private void notifyRectChanged() {
        savingRect.set(coords[0], coords[1], coords[2], coords[3]);
        if (listener != null) {
            listener.onSavingRectChanged(getAbsoluteSavingRect());
        }
    }

    /**
     * A touch counts as near when it is within 1.8 handle radii of either corner's centre, e.g. 72
     * px for a 40 px radius.
     */
    private boolean isNearHandle(int x, int y) {
        double distToFirst = Math.sqrt(Math.pow(x - coords[0], 2) + Math.pow(y - coords[1], 2));
        double distToSecond = Math.sqrt(Math.pow(x - coords[2], 2) + Math.pow(y - coords[3], 2));

        double max = 1.8 * handleRadius;

        return distToFirst <= max || distToSecond <= max;
    }

    private enum Corner {
        TOP_LEFT,
        BOTTOM_RIGHT
    }

    private Corner nearestCorner(int x, int y) {
        // Uses savingRect, which holds the last drawn or reported coords; on ties the top-left corner
        // wins.
        double distTop = Math.sqrt(Math.pow(x - savingRect.left, 2) + Math.pow(y - savingRect.top, 2));
        double distBottom = Math.sqrt(Math.pow(x - savingRect.right, 2) + Math.pow(y - savingRect.bottom, 2));

        return distTop <= distBottom ? Corner.TOP_LEFT : Corner.BOTTOM_RIGHT;
    }

    /**
     * Offsets savingRect by the view's visible on-screen origin; e.g. a view at (0, 200) and
     * savingRect (52, 52, 1028, 900) give (52, 252, 1028, 1100).
     */
    protected Rect getAbsoluteSavingRect() {
        Rect parentRect = new Rect();
        getGlobalVisibleRect(parentRect);

        Rect absoluteSavingRect = new Rect();
        absoluteSavingRect.top = parentRect.top + savingRect.top;
        absoluteSavingRect.left = parentRect.left + savingRect.left;
        absoluteSavingRect.bottom = absoluteSavingRect.top + savingRect.height();
        absoluteSavingRect.right = absoluteSavingRect.left + savingRect.width();

        return absoluteSavingRect;
    }

    public interface OnSavingRectChangedListener {
        void onSavingRectChanged(Rect savingRect);
    }
}
