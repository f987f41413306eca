/*
 * Renders an avalanche danger triangle into a new ARGB_8888 bitmap from the colours, texts and
 * Mode set through the setters. createBitmap wraps the bitmap in a Canvas and calls draw. draw
 * sizes an equilateral triangle with its apex on the top edge and fills it in the main colour.
 * Depending on the mode, it then adds either one centred label, or a smaller apex triangle in the
 * secondary colour with two labels and an optional side line and text. One Paint and one Path are
 * reused by every drawing helper, so each helper resets the Paint before configuring it. Setters
 * must run before createBitmap, because the bitmap reflects the state at that call.
 */
package com.zendelix.sdk.api.avalanchereport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Typeface;

class AvalancheReportTriangleConfiguration {

  /**
   * Chooses the layout in draw. SINGLE is the default; the three split modes share one drawing
   * branch and differ only in where the triangle sits and where the additional text goes.
   */
  public enum Mode {

    SINGLE, // single level
    SPLIT, // split or stacked levels
    SPLIT_TEXT_LEFT, // split levels and additional text on the left
    SPLIT_TEXT_RIGHT; // split levels and additional text on the right

    public boolean hasAdditionalText() {
      return this == SPLIT_TEXT_LEFT || this == SPLIT_TEXT_RIGHT;
    }
  }

  private Mode mMode = Mode.SINGLE;

  private boolean mRoundCorners;

  private boolean mUseHalfViewWidth;

  private int mMainColor;

  private int mSecondaryColor;

  private int mTextColor;

  private int mAdditionalTextColor;

  private String mMainText;

  private String mSecondaryText;

  private String mAdditionalText;

  private Paint mPaint = new Paint();

  private Path mPath = new Path();

  /**
   * Stays null unless round corners are on. Once draw creates it, it is passed into each triangle
   * fill, because every helper's paint.reset() clears the effect set directly on mPaint.
   */
  private PathEffect mPathEffect = null;

  /**
   * Height of an equilateral triangle per unit of side, about 0.866; a 100 px wide triangle is
   * about 86.6 px tall.
   */
  private float mHeightMultiplier = (float) Math.sqrt(3) / 2.0f;

  private int mWidth;

  private int mHeight;

  AvalancheReportTriangleConfiguration(int width, int height) {
    mWidth = width;
    mHeight = height;
    // Round corners are on by default, so callers must switch them off explicitly.
    setRoundCorners(true);
  }

  public Mode getMode() {
    return mMode;
  }

  public void setMode(Mode mode) {
    mMode = mode;
  }

  public boolean hasRoundCorners() {
    return mRoundCorners;
  }

  public void setRoundCorners(boolean roundCorners) {
    mRoundCorners = roundCorners;
  }

  public boolean usesHalfViewWidth() {
    return mUseHalfViewWidth;
  }

  public void setUseHalfViewWidth(boolean useHalfViewWidth) {
    mUseHalfViewWidth = useHalfViewWidth;
  }

  public int getMainColor() {
    return mMainColor;
  }

  public void setMainColor(int mainColor) {
    mMainColor = mainColor;
  }

  public int getSecondaryColor() {
    return mSecondaryColor;
  }

  public void setSecondaryColor(int secondaryColor) {
    mSecondaryColor = secondaryColor;
  }

  public int getTextColor() {
    return mTextColor;
  }

  public void setTextColor(int textColor) {
    mTextColor = textColor;
  }

  public int getAdditionalTextColor() {
    return mAdditionalTextColor;
  }

  public void setAdditionalTextColor(int additionalTextColor) {
    mAdditionalTextColor = additionalTextColor;
  }

  public String getMainText() {
    return mMainText;
  }

  public void setMainText(String mainText) {
    mMainText = mainText;
  }

  public String getSecondaryText() {
    return mSecondaryText;
  }

  public void setSecondaryText(String secondaryText) {
    mSecondaryText = secondaryText;
  }

  public String getAdditionalText() {
    return mAdditionalText;
  }

  public void setAdditionalText(String additionalText) {
    this.mAdditionalText = additionalText;
  }

  Bitmap createBitmap() {
    final Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    draw(new Canvas(bitmap));
    return bitmap;
  }

  private void draw(final Canvas canvas) {

    if (mWidth == -1 || mHeight == -1) return;

    // A zero dimension borrows the other one, giving a square drawing area; for example 0 x 80
    // draws in 80 x 80.
    int width = mWidth != 0 ? mWidth : mHeight;
    final int height = mHeight != 0 ? mHeight : width;

    final float margin = 0.25f;

    // Scale down the triangle to fit in with the additional text
    if (mMode.hasAdditionalText()) {
      // Leaves room for the side text by shrinking the triangle area to width / 1.75; for example
      // 200 becomes 114, and the remaining 86 px hold the line and label.
      width = (int) (width / (1 + margin + 0.5f));
    }

    // The side is capped by both the shrunk width and the height so the triangle fits, e.g.
    // min(114, 100) = 100. Label size is a quarter of the side, here 25.
    final int triangleWidth = Math.min(width, height);
    final float textSize = triangleWidth * 0.25f;
    final float triangleHeight = triangleWidth * mHeightMultiplier;

    float triangleCenterX = width / 2.0f;
    // In left mode the triangle shifts right by the space freed for the text, e.g. centre 57 + 86
    // = 143, leaving the left side for the label.
    if (mMode == Mode.SPLIT_TEXT_LEFT) {
      triangleCenterX += mWidth - width;
    }
    final float centerY = triangleHeight / 2.0f;

    if (this.mRoundCorners) {
      // With additional text, width has already been scaled down for it above.
      float radius = Math.min(width, height);

      // The radius comes from the shrunk area rather than the triangle side, e.g. min(114, 100) *
      // 0.15 = 15 px.
      radius *= 0.15f;

      mPathEffect = new CornerPathEffect(radius);

      mPaint.setPathEffect(mPathEffect);
    }

    // The main colour fills the whole triangle first; the split modes paint over its apex
    // afterwards.
    drawEquilateralTriangle(canvas, triangleCenterX, 0, triangleWidth, triangleHeight, mPath, mPaint, mPathEffect, mMainColor);

    switch (mMode) {
      case SINGLE:
        drawTriangleText(canvas, triangleCenterX, centerY, textSize, mMainText, mPaint, mTextColor);
        break;

      case SPLIT:
      case SPLIT_TEXT_LEFT:
      case SPLIT_TEXT_RIGHT:

        // The apex triangle has 65% of the side, e.g. 65 px wide and about 56.3 px tall for a 100
        // px triangle.
        final int innerTriangleWidth = (int) (triangleWidth * 0.65f);
        final float innerTriangleHeight = mHeightMultiplier * innerTriangleWidth;

        drawSecondaryTriangle(canvas, triangleCenterX, 0, innerTriangleWidth, innerTriangleHeight, mHeightMultiplier, mPath, mPaint, mPathEffect, mSecondaryColor, mRoundCorners);
        // Main text sits in the lower band, a third of the apex height below the triangle's
        // mid-height (e.g. 43.3 + 18.8 = 62.1 before the baseline offset). Secondary text sits
        // halfway down the apex triangle, e.g. 28.1.
        drawTriangleText(canvas, triangleCenterX, centerY + innerTriangleHeight / 3.0f, textSize, mMainText, mPaint, mTextColor);
        drawTriangleText(canvas, triangleCenterX, innerTriangleHeight / 2.0f, textSize, mSecondaryText, mPaint, mTextColor);

        // draw additional text
        if (mMode.hasAdditionalText() && mAdditionalText != null) {

          final float additionalTextSize = triangleWidth * 0.2f;
          // Paint is reset before measuring, so the width reflects only the additional text size,
          // which is 20% of the side (20 px for 100).
          mPaint.reset();
          mPaint.setTextSize(additionalTextSize);
          final float additionalTextWidth = mPaint.measureText(mAdditionalText);
          final float additionalTextY = innerTriangleHeight - additionalTextSize / 3.5f;
          final float startX;
          final float stopX;
          final float textX;

          // With a 200 px view and centre 57, right mode starts the line at the apex base corner
          // 24.5 and runs 0.95 * 175.5 = 166.7 px to 191.2, with the text right-aligned to that
          // end. Left mode starts at 143 + 32.5 = 175.5 and runs -166.7 px back to 8.8, with the
          // text starting at 5% of the full width.
          if (mMode == Mode.SPLIT_TEXT_RIGHT) {
            startX = triangleCenterX - innerTriangleWidth / 2.0f;
            stopX = (mWidth - startX) * 0.95f;
            textX = startX + stopX - additionalTextWidth;
          } else {
            startX = triangleCenterX + innerTriangleWidth / 2.0f;
            textX = mWidth * 0.05f;
            stopX = -0.95f * startX;
          }

          // The line lies on the apex triangle's base and is 1/50 of the apex width thick, but
          // never thinner than 1 px.
          drawAdditionalTextLine(canvas, startX, innerTriangleHeight, stopX, Math.max(1, innerTriangleWidth / 50.0f), mPaint, mAdditionalTextColor);
          drawAdditionalText(canvas, textX, additionalTextY, additionalTextSize, mAdditionalText, mPaint, mAdditionalTextColor);
        }

        break;
    }
  }

  /**
   * Fills a triangle with its apex at (centerX, y) and base corners at the absolute coordinate
   * height. The passed path effect is reapplied after the reset, which would otherwise drop it.
   */
  private static void drawEquilateralTriangle(
    Canvas canvas,
    float centerX,
    float y,
    int width,
    float height,
    Path path,
    Paint paint,
    PathEffect roundCorners,
    int color) {
    paint.reset();
    paint.setStrokeWidth(0);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setAntiAlias(true);
    float halfWidth = width / 2.0f;

    path.reset();
    path.moveTo(centerX, y);
    path.lineTo(centerX + halfWidth, height);
    path.lineTo(centerX - halfWidth, height);
    path.close();

    if (roundCorners != null) paint.setPathEffect(roundCorners);

    paint.setColor(color);

    canvas.drawPath(path, paint);
  }

  private static void drawSecondaryTriangle(
    Canvas canvas,
    float centerX,
    float y,
    int width,
    float height,
    float heightMultiplier,
    Path path,
    Paint paint,
    PathEffect roundCorners,
    int color,
    boolean drawFilledBackTriangle) {

    drawEquilateralTriangle(canvas, centerX, y, width, height, path, paint, roundCorners, color);

    // With round corners, a trapezoid in the same colour is drawn without the corner effect, from
    // the apex triangle's base up to 65% of its height. For a 65 px triangle that is a band
    // between y = 36.6 and 56.3 with sharp lower corners, covering the rounded base corners.
    if (drawFilledBackTriangle) {
      paint.reset();
      paint.setStrokeWidth(0);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setAntiAlias(true);

      paint.setColor(color);

      final float bottomTriangleWidth = width * 0.65f;
      final float halfWidth = width / 2.0f;
      final float halfBottomWidth = bottomTriangleWidth / 2.0f;
      final float bottomTriangleHeight = bottomTriangleWidth * heightMultiplier;

      path.reset();
      path.moveTo(centerX + halfWidth, height);
      path.lineTo(centerX - halfWidth, height);
      path.lineTo(centerX - halfBottomWidth, y + bottomTriangleHeight);
      path.lineTo(centerX + halfBottomWidth, y + bottomTriangleHeight);
      path.close();

      canvas.drawPath(path, paint);
    }
  }

  private static void drawTriangleText(Canvas canvas, float x, float y, float textSize, String text, Paint paint, int color) {
    paint.reset();
    paint.setAntiAlias(true);
    paint.setPathEffect(null);
    paint.setColor(color);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextSize(textSize);
    // Centres the text on x by its measured width and puts the baseline at y + textSize / 1.5,
    // e.g. y + 16.7 for 25 px text.
    canvas.drawText(text, x - paint.measureText(text) / 2.0f, y + textSize / 1.5f, paint);
  }

  private static void drawAdditionalTextLine(Canvas canvas, float startX, float y, float stopX, float strokeWidth, Paint paint, int color) {
    paint.reset();
    paint.setAntiAlias(true);
    paint.setPathEffect(null);
    paint.setColor(color);
    paint.setStrokeWidth(strokeWidth);
    // stopX is a signed length, not an end coordinate: the line ends at startX + stopX, so a
    // negative value draws leftwards.
    canvas.drawLine(startX, y, startX + stopX, y, paint);
  }

  private static void drawAdditionalText(Canvas canvas, float startX, float y, float textSize, String text, Paint paint, int color) {
    paint.reset();
    paint.setAntiAlias(true);
    paint.setPathEffect(null);
    paint.setColor(color);
    paint.setTextSize(textSize);
    canvas.drawText(text, startX, y, paint);
  }
}
