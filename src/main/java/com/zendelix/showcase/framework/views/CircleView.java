/*
 * Draws an antialiased stroked arc centred in the view, with radius, start angle, sweep, stroke
 * width, dash and ARGB color all set through setters. The defaults are a full 360-degree sweep and
 * empty bounds, so nothing shows until setCircleRadius is called. None of the setters calls
 * invalidate, so changes appear on the next redraw.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * View displaying circle or part of circle.
 */
public class CircleView extends View {

    private Paint paint;
    private RectF bounds;
    private float startAngle;
    private float sweepAngle;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        bounds = new RectF();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        startAngle = 0f;
        // A sweep of 360 degrees draws the whole circle.
        sweepAngle = 360;
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    public void setDash(DashPathEffect dash) {
        paint.setPathEffect(dash);
    }

    /**
     * Bounds are centred on the origin; drawing moves them to the centre of the current width and
     * height.
     */
    public void setCircleRadius(float radius) {
        bounds.set(-radius, -radius, radius, radius);
    }

    public void setCircleStart(float start) {
        // Angles are in degrees, as Canvas.drawArc expects: 0 is three o'clock and positive values
        // turn clockwise.
        startAngle = start;
    }

    public void setCircleEnd(float end) {
        // Stored as the sweep relative to the start. For example, start -90 with end 180 draws the
        // right half, going clockwise from the top.
        sweepAngle = end;
    }

    public void setArgbColor(int alpha, int red, int green, int blue) {
        paint.setARGB(alpha, red, green, blue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the view's centre, where the bounds centred on the origin belong.
        canvas.translate((float) getWidth() / 2, (float) getHeight() / 2);
        // useCenter is false, so only the curve is stroked and no lines run to the centre.
        canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }
}
