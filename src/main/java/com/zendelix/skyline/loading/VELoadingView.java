/*
 * Shows a tinted spinner icon with a small view circling it. init inflates the layout, and each
 * size change measures the centre icon and restarts MyAnimation. MyAnimation moves spinView on a
 * circle of half the icon's width minus ScreenUtils.dp(4), one turn every three seconds,
 * repeating. stopAnimation clears the animation and hides the parent, and detaching from the
 * window stops it and removes the child views.
 */
package com.zendelix.skyline.loading;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.misc.ScreenUtils;

public class VELoadingView extends FrameLayout {


    ImageView centerView;
    ViewGroup parentView;
    View spinView;
    /**
     * Measured width of centerView, refreshed in onMeasure and onSizeChanged; it sets the circle
     * radius.
     */
    int width;

    Animation anim ;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
        //release resources.
        removeAllViews();
    }

    public VELoadingView(Context context) {
        super(context);
        init(context);
    }

    public VELoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VELoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * This constructor skips init, so no layout is inflated and the child view fields stay unset.
     */
    public VELoadingView(Context context, AttributeSet attrs, int defStyle, int layout) {
        super(context, attrs, defStyle, layout);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater != null) {
            layoutInflater.inflate(R.layout.ve_loadingview, this);
        }

        parentView = findViewById(R.id.parentView);

        centerView = findViewById(R.id.centerView);

        Drawable icon = AppCompatResources.getDrawable(context, R.drawable.ve_spinner);
        // The tint is the shared settings' icon-on-white colour. If the drawable can't be loaded,
        // the background is set to null.
        if (icon != null) {
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon, UserSettings.getInstance().getIconOnWhiteColor());
        }

        centerView.setBackground(icon);

        spinView = findViewById(R.id.spinView);

        // This runs before any measure pass, so the measured height is still 0 and the top padding
        // comes out as 4.
        if (!isInEditMode()) {
            spinView.setPadding(4, centerView.getMeasuredHeight() / 2 + 4, 4, 4);
        }

        // Stays hidden until the animation's start callback shows it.
        spinView.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = centerView.getMeasuredWidth();

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = centerView.getMeasuredWidth();

        // Each size change builds and starts a fresh animation, which also makes the parent
        // visible again after stopAnimation hid it.
        animateView();
    }

    private void animateView() {


        if (isInEditMode()) {
            return;
        }
        parentView.setVisibility(View.VISIBLE);

        spinView.clearAnimation();
        // Radius is half the icon width minus ScreenUtils.dp(4): a width of 96 with a dp result of
        // 8 gives 40.
        anim = new MyAnimation(spinView, width / 2 - ScreenUtils.dp(4, getContext()));
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillBefore(false);
        anim.setFillAfter(true);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.INFINITE);
        anim.setDuration(3000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                spinView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        spinView.startAnimation(anim);
    }

    /**
     * Moves a view along a circle around its own centre. Each frame computes the point at the
     * current angle and applies the difference from the previous point as the translation.
     */
    public class MyAnimation extends Animation {

        private View view;
        private float cx;
        private float cy;
        private float radius;
        private float prevX;
        private float prevY;
        private float prevDx;
        private float prevDy;

        @Override
        public void cancel() {
            super.cancel();
            // Cancelling also clears spinView's animation and hides the parent view.
            stopAnimation();
            Log.i("MyAnimation", "cancel ");
        }

        @Override
        public void reset() {
            super.reset();
            invalidate();
        }


        public MyAnimation(View view, float radius) {

            this.view = view;
            this.radius = radius;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {


            // The centre is the view's layout position plus half its size. Starting prev at the
            // centre means the first frame's offset is measured from there.
            cx = view.getLeft() + width / 2;
            cy = view.getTop() + height / 2;

            prevX = cx;
            prevY = cy;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Starts at 90 degrees and sweeps one full turn per cycle; interpolatedTime 0.25 gives
            // 180 degrees, so x = cx - radius and y = cy.
            final float angle = (float) Math.toRadians((90 + 360 * interpolatedTime) % 360);

            float x = (float) (cx + radius * Math.cos(angle));
            float y = (float) (cy + radius * Math.sin(angle));

   // The translation is previous minus current position, not an offset from the centre.
   float dx = prevX - x;
   float dy = prevY - y;

   prevX = x;
   prevY = y;

            prevDx = dx;
            prevDy = dy;

   t.getMatrix().setTranslate(dx, dy);

}

@Override
public boolean willChangeBounds() {
        return true;
        }


}

/**
 * Clears spinView's animation and hides the parent view; onSizeChanged is what starts it again.
 */
public void stopAnimation(){

    spinView.clearAnimation();
    parentView.setVisibility(View.GONE);

    }
}
