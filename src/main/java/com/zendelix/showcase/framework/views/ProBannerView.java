/*
 * Draws a white, 2dp-wide outline frame on top of a LinearLayout: straight edges with rounded
 * corners, and the top and bottom edges left open around the horizontal centre. onMeasure stores
 * the measured size and derives the corner radius, inset and inner size, and onDraw uses only
 * those stored values. Drawing therefore depends on a measure pass having run first. The gap
 * widths and radii are fixed dp values, so the shape does not scale with the view.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zendelix.framework.display.DisplayUtils;

public class ProBannerView extends LinearLayout {

    private Paint paint;
    private int centerX;
    private int measuredWidth;
    private int measuredHeight;
    private int cornerSize;
    private int inset;
    private int innerWidth;
    private int innerHeight;

    public ProBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 2));
        paint.setStyle(Paint.Style.STROKE);
        // A LinearLayout is a ViewGroup, which by default skips its own onDraw. Without this call
        // the frame would never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure must run first so that getMeasuredWidth and getMeasuredHeight return
        // this pass's result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        /*
         *
         * measuredWidth
         * ___________
         * /   cornerSize
         * <->   /
         * ___ __________
         * | /           Î±    inset
         * /- ---------- ---
         * |   |      |   |
         * |----------| measuredHeight
         * |   |      |   |
         * |---- ---------|
         */

        cornerSize = DisplayUtils.dpToPixelSize(getContext(), 20);

        // The inset is the distance from the view's edges to the frame line, and cornerSize is the
        // corner arc radius.
        inset = DisplayUtils.dpToPixelSize(getContext(), 10);

        // Subtracting cornerSize (20dp) and then drawing from inset (10dp) places the far edge
        // 10dp from the right and bottom, matching the left and top margins. For a 300dp-wide
        // view, innerWidth is 280 and the right edge sits at 290.
        innerWidth = measuredWidth - cornerSize;
        innerHeight = measuredHeight - cornerSize;

        // centerX anchors the openings in the top and bottom edges.
        centerX = measuredWidth / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Each straight edge stops cornerSize short of its corner, so the quarter arcs drawn
        // afterwards join the lines without overlap.
        super.onDraw(canvas);
        // top lines
        canvas.drawLine(inset + cornerSize, inset, centerX - DisplayUtils.dpToPixelSize(getContext(), 50), inset, paint);
        // The top opening spans 50dp either side of centre. On a 300dp view the top segments run
        // from 30 to 100 and from 200 to 270.
        canvas.drawLine(centerX + DisplayUtils.dpToPixelSize(getContext(), 50), inset, inset + innerWidth - cornerSize, inset, paint);
        // bottom lines
        canvas.drawLine(inset + cornerSize, inset + innerHeight, centerX - DisplayUtils.dpToPixelSize(getContext(), 80), inset + innerHeight, paint);
        // The bottom opening is wider, 80dp either side of centre, leaving 160dp open.
        canvas.drawLine(centerX + DisplayUtils.dpToPixelSize(getContext(), 80), inset + innerHeight, inset + innerWidth - cornerSize, inset + innerHeight, paint);
        // side lines
        canvas.drawLine(inset, inset + cornerSize, inset, inset + innerHeight - cornerSize, paint);
        // The right edge sits at inset + innerWidth. The arcs below use bounding squares of 2 *
        // cornerSize, giving radius cornerSize, with Android angles running clockwise from 3
        // o'clock: 0 is the bottom-right quarter, 90 bottom-left, 180 top-left and 270 top-right.
        canvas.drawLine(inset + innerWidth, inset + cornerSize, inset + innerWidth, inset + innerHeight - cornerSize, paint);

        // bottom left
        canvas.drawArc(new RectF(
                inset,
                inset + innerHeight - 2 * cornerSize,
                inset + 2 * cornerSize,
                inset + innerHeight
        ), 90, 90, false, paint);
        // bottom right
        canvas.drawArc(new RectF(
                inset + innerWidth - 2 * cornerSize,
                inset + innerHeight - 2 * cornerSize,
                inset + innerWidth,
                inset + innerHeight
        ), 0, 90, false, paint);
        // top left
        canvas.drawArc(new RectF(
                inset,
                inset,
                inset + 2 * cornerSize,
                inset + 2 * cornerSize
        ), 180, 90, false, paint);
        // top right
        canvas.drawArc(new RectF(
                inset + innerWidth - 2 * cornerSize,
                inset,
                inset + innerWidth,
                inset + 2 * cornerSize
        ), 270, 90, false, paint);
    }
}
