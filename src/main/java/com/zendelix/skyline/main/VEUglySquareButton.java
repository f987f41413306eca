/*
 * A FrameLayout subclass that paints its own button face, either a filled circle or a bordered
 * rounded square, and carries either a child view or a centered drawable on top. Setters for
 * color, position, gravity, margin, enabled state and content call reset(), which only clears the
 * initialized flag; the next onDraw then runs init() to rebuild paints, size and margins, attach
 * to the container and lay out the custom view. Show and hide animate scale and alpha, and a
 * delayed show stays pending through mWillBeVisible until any later show or hide call clears it.
 */
package com.zendelix.skyline.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.zendelix.skyline.R;
import com.zendelix.skyline.misc.ScreenUtils;

@SuppressLint("NewApi")
public class VEUglySquareButton extends FrameLayout {

    public static final int STYLE_FAB = 1;
    public static final int STYLE_TRANSPARENT_SQUARE = 2;
    public static final int STYLE_SIMPLE_ROUND = 3;

    /**
     * Width and height in pixels, set to 80 dp in the constructor; init uses it for the layout
     * params and for sizing the custom view.
     */
    int mSize;
    Paint mButtonPaintBackground;
    Paint mButtonPaintStroke;
    Paint mDrawablePaint;
    /**
     * Shared by every show and hide animation instead of being created per call.
     */
    final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * When false, reset removes the children and onDraw paints nothing and turns clicking off.
     */
    public boolean enabled = true;
    /**
     * Cleared by reset; onDraw checks it and runs init lazily, so setter changes take effect at
     * the next draw.
     */
    boolean initialized = false;
    /**
     * mVisible is the logical state set by show and hide; mWillBeVisible is true only while a
     * delayed show is waiting.
     */
    boolean mVisible = true,  mWillBeVisible = false;
    /**
     * Orientation seen at the last reset; setPosition compares against it to force a relayout
     * after rotation.
     */
    boolean mLandscape = false;
    /**
     * Chooses the face drawn in onDraw and whether init adds a shadow.
     */
    int style = STYLE_TRANSPARENT_SQUARE;
    int mPositionInGroup;
    ViewGroup mContainer = null;
    /**
     * Field initializers run after super(context), so getContext() is already usable here.
     */
    int mButtonColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryGreen);
    int mBorderColor = Color.WHITE;
    View mCustomView = null;
    Drawable mDrawable = null;
    /**
     * -1 matches no GRAVITY constant, so updateMargins then leaves the gravity untouched and every
     * margin at zero.
     */
    int mGravity = -1;
    int mBottomMargin = 0;
    /**
     * Added to each computed margin in updateMargins.
     */
    int mPadding = 0;

    /**
     * Enumeration for the
     * {@linkplain VEUglySquareButton#setGravity(int)}-method.
     */
    public static final int GRAVITY_TOP_LEFT = 1;
    public static final int GRAVITY_TOP_RIGHT = 2;
    public static final int GRAVITY_BOTTOM_LEFT = 3;
    public static final int GRAVITY_BOTTOM_RIGHT = 4;
    public static final int GRAVITY_BOTTOM_CENTER = 5;

    public VEUglySquareButton(Context context) {
        this(context, true);
    }

    /**
     * Passing false skips the eager init; it still happens at the first draw because initialized
     * starts false.
     */
    public VEUglySquareButton(Context context, boolean init){
        super(context);
        mSize = ScreenUtils.dp(80,context);
        if (init){
            init();
        }
    }

    /**
     * Sets the container for this button. If no container is set the button is
     * not added to the UI.
     */
    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    /**
     * Only the children are removed; the button itself stays in its container.
     */
    public void destroy() {
        removeAllViews();
    }

    public void setColor(int color) {
        if (mButtonColor != color) {
            mButtonColor = color;
            reset();
        }
    }

    /**
     * The view is attached when init next runs, which first removes the existing children.
     */
    public void setCustomView(View view) {
        mCustomView = view;
        mDrawable = null;
        reset();
    }

    /**
     * Removes any previously added custom view and, like setCustomView, calls reset().
     */
    public void setDrawable(Drawable drawable) {
        mCustomView = null;
        mDrawable = drawable;
        removeAllViews();
        reset();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isVisibleOrWillBe() {
        return mVisible || mWillBeVisible;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Press feedback through alpha is only applied from Jelly Bean on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return super.onTouchEvent(event);
        }

        // A hidden button has alpha 0; skipping here keeps a release from setting alpha back to 1
        // and making it visible.
        if (!mVisible) {
            return super.onTouchEvent(event);
        }

        // Alpha drops to 0.7 while pressed and returns on ACTION_UP or ACTION_CANCEL.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.setAlpha(1.0f);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.setAlpha(0.7f);
        }

        return super.onTouchEvent(event);
    }

    public void hideFloatingActionButton() {
        // Clearing this cancels any pending delayed show, even when the button is already hidden.
        mWillBeVisible = false;
        if (!mVisible){
            return;
        }

        setClickable(false);
        setLongClickable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Before the first init there is nothing on screen to animate, so the hidden state is
            // applied at once.
            if (initialized){

                ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0f);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);

                AnimatorSet set = new AnimatorSet();
                set.playTogether(scaleX, scaleY, alpha);
                set.setInterpolator(accelerateInterpolator);
                set.setDuration(100);
                set.start();
            }else {
                setScaleX(0f);
                setScaleY(0f);
                setAlpha(0f);
            }
        } else {
            // Older platforms hide with GONE instead of scale and alpha.
            setVisibility(View.GONE);
        }

        // Set right away, before the animation ends, so isVisible reports the target state.
        mVisible = false;
        invalidate();
    }

    public void showFloatingActionButton() {
        mWillBeVisible = false;
        if (mVisible) {
            return;
        }
        setClickable(true);
        setLongClickable(true);

        // Showing always animates from zero scale, whether or not init has run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleX, scaleY, alpha);
            // Overshoot makes the scale pass 1 briefly before settling.
            set.setInterpolator(overshootInterpolator);
            set.setDuration(200);
            set.start();
        } else {
            setVisibility(View.VISIBLE);
        }

        mVisible = true;
        invalidate();
    }

    /**
     * Example: a call with 500 followed by a hide at 200 ms leaves mWillBeVisible false, so the
     * runnable returns without showing. new Handler() binds to the calling thread's Looper, so
     * this must run on a thread that has one.
     */
    public void showFloatingActionButton(long timeOutMillis) {

        if (mVisible) {
            return;
        }

        mWillBeVisible = true;

        final Handler h = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!mWillBeVisible){
                    return;
                }

                mWillBeVisible = false;
                showFloatingActionButton();
            }
        };

        h.postDelayed(r, timeOutMillis);
    }

    /**
     * Offsets the button from its corner by its position in the group: portrait stacks vertically
     * in 88 dp steps, landscape horizontally in buttonSize steps. Example: portrait, bottom right,
     * position 2, smallest side 400 dp gives edgeSize 0 and touchBottom = dp(176) + mBottomMargin
     * + mPadding.
     */
    private void updateMargins() {
        boolean isLandscape = ScreenUtils.isInLandScape(getContext());
        // Step is 70 dp when the largest screen side is under 500 dp, otherwise 88 dp.
        int buttonSize = ScreenUtils.pixelToDp(getContext(), ScreenUtils.getLargestSize(getContext())) < 500 ? 70 : 88;
        int smallestSize = ScreenUtils.pixelToDp(getContext(), ScreenUtils.getSmallestSize(getContext()));
        // A 4 dp inset from the edges only when the smallest screen side exceeds 460 dp.
        int edgeSize = smallestSize > 460 ? 4 : 0;

        // The cast needs FrameLayout params; init sets them just before calling this.
        FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        if (mGravity == GRAVITY_TOP_LEFT)
            params.gravity = Gravity.TOP | Gravity.LEFT;
        if (mGravity == GRAVITY_TOP_RIGHT)
            params.gravity = Gravity.TOP | Gravity.RIGHT;
        if (mGravity == GRAVITY_BOTTOM_LEFT)
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        if (mGravity == GRAVITY_BOTTOM_RIGHT)
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        if (mGravity == GRAVITY_BOTTOM_CENTER)
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        int touchTop = 0;
        int touchEndRight = 0;
        int touchStartLeft = 0;
        int touchBottom = 0;

        if (mGravity == GRAVITY_TOP_LEFT || mGravity == GRAVITY_TOP_RIGHT) {
            if (isLandscape) {
                if (mGravity == GRAVITY_TOP_RIGHT) {
                    touchEndRight = ScreenUtils.dp(mPositionInGroup * buttonSize + edgeSize, getContext()) + mPadding;
                }
                if (mGravity == GRAVITY_TOP_LEFT) {
                    touchStartLeft = ScreenUtils.dp(mPositionInGroup * buttonSize + edgeSize, getContext()) + mPadding;
                }
                // touchBottom is still 0 on this path, so it adds nothing.
                touchTop = ScreenUtils.dp(8 + edgeSize, getContext()) + touchBottom + mPadding;
            } else {
                touchTop = ScreenUtils.dp(8 + edgeSize + mPositionInGroup * 88, getContext()) + touchBottom + mPadding;
                if (mGravity == GRAVITY_TOP_LEFT) {
                    touchStartLeft = ScreenUtils.dp(edgeSize, getContext()) + mPadding;
                }
                if (mGravity == GRAVITY_TOP_RIGHT) {
                    touchEndRight = ScreenUtils.dp(edgeSize, getContext()) + mPadding;
                }
            }
        }

        if (mGravity == GRAVITY_BOTTOM_LEFT || mGravity == GRAVITY_BOTTOM_RIGHT) {
            if (isLandscape) {
                if (mGravity == GRAVITY_BOTTOM_RIGHT) {
                    touchEndRight = ScreenUtils.dp(mPositionInGroup * buttonSize + edgeSize + mPadding, getContext());
                }
                if (mGravity == GRAVITY_BOTTOM_LEFT) {
                    touchStartLeft = ScreenUtils.dp(mPositionInGroup * buttonSize + edgeSize + mPadding, getContext());
                }
                touchBottom = ScreenUtils.dp(edgeSize, getContext()) + mBottomMargin + mPadding;
            } else {
                touchBottom = ScreenUtils.dp(mPositionInGroup * 88 + edgeSize, getContext()) + mBottomMargin + mPadding;
                if (mGravity == GRAVITY_BOTTOM_LEFT) {
                    touchStartLeft = ScreenUtils.dp(edgeSize, getContext()) + mPadding;
                }
                if (mGravity == GRAVITY_BOTTOM_RIGHT) {
                    touchEndRight = ScreenUtils.dp(edgeSize, getContext()) + mPadding;
                }
            }
        }

        // Centered buttons ignore their group position and get only a bottom offset.
        if (mGravity == GRAVITY_BOTTOM_CENTER) {
            touchBottom = ScreenUtils.dp(edgeSize, getContext()) + mBottomMargin + mPadding;
        }

        params.setMargins(touchStartLeft, touchTop, touchEndRight, touchBottom);
        setLayoutParams(params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Any alpha left from a press is reset to full after each relayout.
            this.setAlpha(1F);
        }
        invalidate();
    }

    public void setPosition(int position) {
        // A rotation since the last reset also forces a reset, so margins are recomputed on the
        // new axis.
        if (position != mPositionInGroup || mLandscape != ScreenUtils.isInLandScape(getContext())){
            mPositionInGroup = position;
            reset();
        }
    }

    /**
     * Specifies the gravity of the button.
     *
     * @param gravity
     *            {@link VEUglySquareButton#GRAVITY_BOTTOM_LEFT},
     *            {@link VEUglySquareButton#GRAVITY_BOTTOM_RIGHT},
     *            {@link VEUglySquareButton#GRAVITY_BOTTOM_CENTER},
     *            {@link VEUglySquareButton#GRAVITY_TOP_LEFT} or
     *            {@link VEUglySquareButton#GRAVITY_TOP_RIGHT}
     */
    public void setGravity(int gravity) {
        if (mGravity != gravity){
            mGravity = gravity;
            reset();
        }
    }

    public void setBottomMargin(int margin) {
        if (mBottomMargin != margin){
            mBottomMargin = margin;
            reset();
        }
    }


    @Override
    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled){
            this.enabled = enabled;
            reset();
        }
    }

    /**
     * A disabled button loses its children and stays uninitialized, since onDraw returns before
     * calling init.
     */
    protected void reset(){
        if (!enabled){
            destroy();
        }
        initialized = false;
        mLandscape = ScreenUtils.isInLandScape(getContext());
        invalidate();
    }

    /**
     * Order matters: paints first, then layout params sized mSize, then updateMargins, which edits
     * those params, then container attachment and the custom view.
     */
    public void init(){
        initialized = true;
        setWillNotDraw(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software drawing makes sure the shadow layer set on the shape paint below is
            // rendered.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mButtonPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mButtonPaintBackground.setColor(mButtonColor);
        mButtonPaintBackground.setStyle(Style.FILL);

        if (style == STYLE_FAB)
            mButtonPaintBackground.setShadowLayer(ScreenUtils.dpF(4, getContext()), 0.0f, ScreenUtils.dpF(1.5, getContext()), Color.argb(80, 0, 0, 0));

        mButtonPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mButtonPaintStroke.setColor(mBorderColor);
        mButtonPaintStroke.setStyle(Style.STROKE);
        mButtonPaintStroke.setStrokeWidth(ScreenUtils.dpF(1, getContext()));

        mDrawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Fresh params replace any previous ones, so stale margins and gravity are dropped before
        // updateMargins.
        setLayoutParams(new LayoutParams(mSize, mSize));
        updateMargins();

        // Added to the container only while it has no parent, so repeated init calls do not add it
        // twice.
        if (getParent() == null && mContainer != null) {
            mContainer.addView(this);
        }

        if (mCustomView != null) {
            removeAllViews();

            // A view may have only one parent; addView would throw if it were still attached
            // elsewhere.
            if (mCustomView.getParent() != null) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }

            // Matches the face diameter (2 × size / 2.6). Example: mSize 240 gives 184 px, and
            // both margins (240 − 184) / 2 = 28 center it.
            int imageSize = (int) ((mSize / 2.6) * 2);
            LayoutParams imageLayout = new LayoutParams(imageSize, imageSize);
            imageLayout.gravity = Gravity.TOP;
            imageLayout.leftMargin = (mSize - imageSize) / 2;
            imageLayout.topMargin = (mSize - imageSize) / 2;
            mCustomView.setLayoutParams(imageLayout);

            addView(mCustomView);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Clickability is refreshed on every draw from the visible and enabled flags.
        this.setClickable(mVisible && enabled);
        this.setLongClickable(mVisible && enabled);

        if (!enabled){
            return;
        }

        if (!initialized){
            init();
        }

        float cx = getWidth() / 2f;
        // Width is used for both centers, so the face is centered only when the view is square, as
        // init's mSize × mSize params make it.
        float cy = getWidth() / 2f;
        // For a 240 px view the radius is about 92 px, leaving a margin around the face for the
        // FAB shadow.
        float radius = getWidth() / 2.6f;

        if (style == STYLE_FAB || style == STYLE_SIMPLE_ROUND){
            canvas.drawCircle(cx, cy, radius, mButtonPaintBackground);
        }

        if (style == STYLE_TRANSPARENT_SQUARE){
            // The stroke uses 2 dp corners and the fill 3 dp; the float-coordinate drawRoundRect
            // needs Lollipop, so older platforms draw plain rectangles.
            float buttonRadius = ScreenUtils.dpF(2, getContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                canvas.drawRoundRect((cx - radius), (cy - radius), (cx + radius), (cy + radius), buttonRadius * 1.5f, buttonRadius * 1.5f, mButtonPaintBackground);
            }else {
                canvas.drawRect((cx - radius), (cy - radius), (cx + radius), (cy + radius),mButtonPaintBackground);
            }
            // The 1 dp stroke is centered on its path, so a 0.5 dp inset puts its outer edge on
            // the fill's edge.
            radius -= ScreenUtils.dpF(0.5, getContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                canvas.drawRoundRect((cx - radius), (cy - radius), (cx + radius), (cy + radius), buttonRadius, buttonRadius, mButtonPaintStroke);
            }else {
                canvas.drawRect((cx - radius), (cy - radius), (cx + radius), (cy + radius),mButtonPaintStroke);
            }
        }

        // A custom view takes precedence over the drawable; it is drawn as an ordinary child.
        if (mCustomView != null) {
            super.onDraw(canvas);
        } else if (mDrawable != null) {
            // Drawn at intrinsic size and centered: a 48 px drawable in a 240 px view gets bounds
            // 96,96 to 144,144.
            int posX = (getWidth() - mDrawable.getIntrinsicWidth()) / 2;
            int posY = (getHeight() - mDrawable.getIntrinsicHeight()) / 2;
            mDrawable.setBounds(posX, posY, posX + mDrawable.getIntrinsicWidth(), posY + mDrawable.getIntrinsicHeight());
            mDrawable.draw(canvas);
        }
    }
}
