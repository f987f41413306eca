/*
 * Draws a horizontal compass tape: a pill-shaped white strip with a tick every 7.5 degrees, names
 * at the 45-degree points, a dashed centre line and the azimuth in degrees. An orientation
 * provider drives it: setOrientationProvider subscribes to its observable, and each emission posts
 * an invalidate. onDraw then reads the magnetic north azimuth and turns it into the scale angle
 * mAngle. nearestAngles snaps the tick cursors, and drawAngleLines walks them outward, taking
 * colours from getlinePaint and names from drawDirectionText. onMeasure records the size and drops
 * the cached paths, and nothing is drawn until a provider is set.
 */
package com.zendelix.skyline.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zendelix.util.AngleMath;
import com.zendelix.skyline.R;
import com.zendelix.skyline.misc.ScreenUtils;
import com.zendelix.skyline.orientationProvider.SkylineAbstractOrientationProvider;

import rx.functions.Action1;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class VECompassView extends View {


    /**
     * mPath is the clip shape, with a corner radius of half the height, and mPath1 is the full
     * rectangle filled white inside it; both are null until the first draw after a measure.
     */
    Path mPath,mPath1;
    RectF mRect = new RectF();
    int mWidth,mHeight;
    /**
     * Scale angle in degrees that sits under the centre line; it is NaN until the first onDraw,
     * and while it is NaN the ticks are skipped.
     */
    float mAngle = Float.NaN;
    /**
     * Last azimuth read from the provider, in degrees, before it is negated.
     */
    float mRawBearing = Float.NaN;


    Paint whiteLine,
            primTextPaint,
            seconTextPaint,
            fillPaint,
            primLinePaint,
            seconLinePaint,
            trianglePaint,
            centerLine,
            redTextPaint,
            redLinePaint;

    /**
     * Tick cursors: nearestAngles sets them to the 7.5-degree marks at or below and just above
     * mAngle, and drawAngleLines moves them outward as it draws, so they are stale after each
     * draw.
     */
    float rightAngle, leftAngle;


    SkylineAbstractOrientationProvider mOrientationProvider;


    public VECompassView(Context context) {
        super(context);
        init(context);
    }

    public VECompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public VECompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VECompassView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void init(Context context) {
        // Below KitKat the view draws in software, so the clipPath in onDraw works on older
        // releases whose accelerated canvas did not support it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        primLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primLinePaint.setColor(0xFF838383);
        primLinePaint.setStyle(Paint.Style.STROKE);
        primLinePaint.setStrokeWidth(2);

        seconLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        seconLinePaint.setColor(0xFFBFBFBF);
        seconLinePaint.setStyle(Paint.Style.STROKE);
        seconLinePaint.setStrokeWidth(2);

        whiteLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteLine.setColor(0xFFFFFFFF);
        whiteLine.setStyle(Paint.Style.FILL);
        whiteLine.setStrokeWidth(2);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xFFFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);

        primTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primTextPaint.setColor(0xff000000);
        // Text sizes are in sp, so they follow the user's font scale: 20 sp black for cardinal
        // names, 16 sp black for diagonals and the readout, and 20 sp red for the zero name.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        primTextPaint.setTextSize(textSize);
        primTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        seconTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        seconTextPaint.setColor(0xff000000);
        int sectextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        seconTextPaint.setTextSize(sectextSize);
        seconTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(0xff404040);
        trianglePaint.setStyle(Paint.Style.FILL);

        centerLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerLine.setColor(0xff404040);
        centerLine.setStyle(Paint.Style.STROKE);
        centerLine.setStrokeWidth(2);

        redTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redTextPaint.setColor(0xffAA0000);
        int redTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        redTextPaint.setTextSize(redTextSize);
        redTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        redLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redLinePaint.setColor(0xffAA0000);
        redLinePaint.setStyle(Paint.Style.STROKE);
        redLinePaint.setStrokeWidth(2);

        mPath1 = mPath = null;
    }

    /**
     * Subscribes to the provider's shared observable. Each emission only calls postInvalidate,
     * which may be called off the UI thread, and the azimuth itself is read again in onDraw.
     */
    public void setOrientationProvider(SkylineAbstractOrientationProvider provider) {
        mOrientationProvider = provider;
        mOrientationProvider.getObservable().share()
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void result) {
                        VECompassView.this.postInvalidate();
                    }
                });

    }

    public void draw() {
        this.invalidate();
    }

    /**
     * onDraw overwrites mAngle from the provider at the start of every draw, so a value set here
     * does not survive the next draw.
     */
    public void setAngle(float angle) {
        mAngle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a provider nothing is drawn, not even the background strip.
        if (mOrientationProvider == null) {
            return;
        }

       System.currentTimeMillis();

        // The provider's azimuth goes through toDegrees, so it is taken to be in radians.
        final float newBearing = (float) Math.toDegrees((double) mOrientationProvider.getMagneticNorthAzimuth());
        mRawBearing = newBearing;

        // Negating the bearing makes the scale run against the heading; the result is the tape
        // angle read at the centre line.
        final float newRotation = (float) AngleMath.normalizeDegrees(-newBearing);
        mAngle = newRotation;


        // The strip is 10 px smaller than the view in each direction, which leaves a margin on the
        // right and at the bottom.
        mRect = new RectF(0, 0, mWidth - 10, mHeight - 10);



        // The paths are cached and rebuilt after each measure, so a size change updates the clip and
        // background shape.
        if (mPath == null || mPath1 == null) {
            mPath = new Path();
            mPath1 = new Path();
            mPath1.addRect(mRect, Path.Direction.CCW);
            mPath.addRoundRect(mRect, mHeight / 2, mHeight / 2, Path.Direction.CCW);

        }

        canvas.save();
        // Clipping to the rounded path before filling the rectangle leaves a pill-shaped white
        // band, and any tick outside that band is cut off too.
        canvas.clipPath(mPath, Region.Op.INTERSECT);
        canvas.drawPath(mPath1, fillPaint);


        if (!Double.isNaN(mAngle)) {
            // nearestAngles must run before drawAngleLines on every draw, because the drawing
            // loops use up leftAngle and rightAngle.
            nearestAngles(mAngle);
            drawAngleLines(canvas, mRect);
        }

        canvas.restore();


    }

  /**
   * At width/60 pixels per degree, the strip spans 60 degrees, 30 on each side of centre. The
   * loops run 60 degrees out, so the outer ticks fall past the edges and are clipped. Example:
   * width 600 gives 10 px per degree; with mAngle 100, tick 97.5 lands at 300 + 2.5·10 = 325 and
   * tick 105 at 300 − 5·10 = 250, so lower angles lie to the right of centre.
   */
  private void drawAngleLines(Canvas canvas, RectF rf) {


        float width = rf.width();
        float height = rf.height();

        float stepSize = width / 60f;
      centerLine.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
      Path dashLine = new Path();
      dashLine.moveTo(width / 2, 0);
      dashLine.lineTo(width / 2, height);
      canvas.drawPath(dashLine, centerLine);

      DecimalFormat df = new DecimalFormat("#.##");
      df.setRoundingMode(RoundingMode.HALF_EVEN);

      // Readout with at most two decimals and half-even rounding, so 123.4567 shows as "123.46".
      // With the paint's default alignment, the text starts at the centre line, 5 px above the
      // bottom.
      canvas.drawText(df.format(Math.toDegrees(mOrientationProvider.getMagneticNorthAzimuth())),width / 2, height - 5, seconTextPaint );



      // Walks down from the snapped angle. Angles may go negative here; the label and colour
      // helpers wrap them into 0 to 360 before matching.
      while (leftAngle >= mAngle - 60) {

          canvas.drawLine(
                  (width / 2) + ((mAngle - leftAngle) * stepSize),
                  rf.top,
                  (width / 2) + ((mAngle - leftAngle) * stepSize),
                  rf.top + height,
                  getlinePaint(leftAngle)
          );

          drawDirectionText(leftAngle, canvas, (width / 2) + ((mAngle - leftAngle) * stepSize));
          leftAngle = leftAngle - 7.5f;

      }

        if(mAngle == 360) {
            mAngle = 0;
        }


      // Walks up from the mark above mAngle, drawing each tick to the left of centre.
      while (rightAngle <= mAngle + 60) {
          canvas.drawLine(
                  (width / 2) - (((rightAngle) - mAngle) * stepSize),
                  rf.top,
                  (width / 2) - ((rightAngle - mAngle) * stepSize),
                  rf.top + height,
                  getlinePaint(rightAngle)
          );

          drawDirectionText(rightAngle, canvas, (width / 2) - (((rightAngle) - mAngle) * stepSize));
          rightAngle = rightAngle + 7.5f;


      }


    }


    /**
     * The cast truncates toward zero. Example: 100 gives i = 13, so leftAngle is 97.5 and
     * rightAngle 105; an angle of exactly 97.5 gives the same pair, and the left loop draws the
     * mark at the angle itself.
     */
    public void nearestAngles(float angle) {


        int i = (int)(angle/7.5);
        float i1 =  i * 7.5f;

        leftAngle = i1;
        rightAngle = i1 + 7.5f;



    }

    /**
     * Builds a filled triangle 20 dp wide on the top edge at the centre, pointing down to 10 dp
     * above half the strip height.
     */
    private void drawTriangle(Canvas canvas) {
        Path mPath = new Path();
        mPath.moveTo((mRect.width() / 2) - ScreenUtils.dp(10, getContext()), 0);
        mPath.lineTo((mRect.width() / 2) + ScreenUtils.dp(10, getContext()), 0);
        mPath.lineTo((mRect.width() / 2), (mRect.height() / 2) - ScreenUtils.dp(10, getContext()));
        mPath.close();


        canvas.drawPath(mPath, trianglePaint);

    }

    private void drawDirectionText(float angle, Canvas canvas, float x_start ) {

        // The names come from a comma-separated string resource, split with the spaces around each
        // comma removed; it needs at least eight entries, or get throws IndexOutOfBoundsException.
        final String[] compass = getContext().getString(R.string.skyline_eight_points_of_compass_names).split("\\s*,\\s*");
        final List<String> compassList = Arrays.asList(compass);

        angle = (float) AngleMath.normalizeDegrees(angle);
        String text=null;
        Rect rectBounds = new Rect();
        Paint textpaint = seconTextPaint;

        // Only exact multiples of 45 get a name; leftAngle and rightAngle stay exact multiples of
        // 7.5 in float, which lets these equality tests match. The index runs backwards: angle a
        // uses entry (8 − a/45) mod 8, so 90 gives 6 and 315 gives 1. Zero is red, and 90, 180 and
        // 270 use the larger black paint.
        if(angle == 0 || angle == 360) {
            text = compassList.get(0);
            textpaint = redTextPaint;
        } else if(angle == 45) {
            text = compassList.get(7);
            textpaint =seconTextPaint;

        } else if(angle == 90) {
            text = compassList.get(6);
            textpaint = primTextPaint;
        } else if(angle == 135) {
            text = compassList.get(5);
            textpaint =seconTextPaint;
        } else if(angle == 180) {
            text = compassList.get(4);
            textpaint = primTextPaint;
        } else if(angle == 225) {
            text = compassList.get(3);
            textpaint =seconTextPaint;
        } else if(angle == 270) {
            text = compassList.get(2);
            textpaint = primTextPaint;
        } else if(angle == 315) {
            text = compassList.get(1);
            textpaint =seconTextPaint;
        }

        if (text != null) {
            textpaint.getTextBounds(text, 0, text.length(), rectBounds);
            // White box behind the name, as wide as the text bounds and 4 px taller above and
            // below, centred at half the strip height so it hides the tick line under the text.
            canvas.drawRect(new RectF(x_start - rectBounds.width() / 2, (mRect.height() / 2) - rectBounds.height() / 2 - 4
                    , x_start + (rectBounds.width() / 2) + 2, (mRect.height() / 2) + rectBounds.height() / 2 + 4), fillPaint);

            canvas.drawText(text, x_start - rectBounds.width() / 2, (mRect.height() / 2f) + rectBounds.height() / 2
                    , textpaint);

        }
        }

    /**
     * Zero gets the red line, the other multiples of 15 (the 23 entries of baseLines) get the
     * darker grey, and the 7.5-degree half steps in between get the lighter grey; for example, 30
     * gives primLinePaint and 37.5 gives seconLinePaint.
     */
    private Paint getlinePaint(float angle) {
        float baseLines[] =  {15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180,
                195, 210, 225, 240, 255, 270, 285, 300, 315, 330, 345};

        angle = (float) AngleMath.normalizeDegrees(angle);
        if(angle == 0 || angle == 360) {
            return redLinePaint;
        } else {
            for(int i = 0; i<23;i++) {
                if (angle == baseLines[i]) {
                    return primLinePaint;

                }
            }
        }
        return seconLinePaint;

    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stores the size the superclass measured so onDraw can use it; setMeasuredDimension then
        // reports those same values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mPath1 = mPath = null;


        this.setMeasuredDimension(mWidth, mHeight);

    }
}
