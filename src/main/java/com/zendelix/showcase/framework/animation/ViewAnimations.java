/*
 * Static helpers for two one-shot view animations: a 250 ms padding change and a scale pulse.
 * animatePadding animates all four relative paddings from their current values to the targets with
 * one ValueAnimator. On each frame, the update listener applies only the sides whose target is not
 * -1; sides passed as -1 keep whatever padding the view has at that moment.
 */
package com.zendelix.showcase.framework.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

public class ViewAnimations {

    public static void animatePadding(View v, int start, int top, int end, int bottom) {
        // These names are only keys for getAnimatedValue. A plain ValueAnimator has no target
        // object, so the names do not have to match view properties.
        PropertyValuesHolder propStart = PropertyValuesHolder.ofInt("start", v.getPaddingStart(), start);
        PropertyValuesHolder propTop = PropertyValuesHolder.ofInt("top", v.getPaddingTop(), top);
        PropertyValuesHolder propEnd = PropertyValuesHolder.ofInt("end", v.getPaddingEnd(), end);
        PropertyValuesHolder propBottom = PropertyValuesHolder.ofInt("bottom", v.getPaddingBottom(), bottom);
        ValueAnimator animator =
                ValueAnimator.ofPropertyValuesHolder(propStart, propTop, propEnd, propBottom);
        animator.addUpdateListener(animation -> applyAnimatedPadding(start, v, top, end, bottom, animation));
        animator.setDuration(250).start();
    }

    private static void applyAnimatedPadding(int start, View v, int top, int end, int bottom, ValueAnimator animation) {
        // Example: animatePadding(v, -1, 32, -1, -1) starting from a top padding of 0 changes only
        // the top, which reaches 32 after 250 ms. The other sides are read back from the view on
        // each frame.
        v.setPaddingRelative(
                start != -1 ? (int) animation.getAnimatedValue("start") : v.getPaddingStart(),
                top != -1 ? (int) animation.getAnimatedValue("top") : v.getPaddingTop(),
                end != -1 ? (int) animation.getAnimatedValue("end") : v.getPaddingEnd(),
                bottom != -1 ? (int) animation.getAnimatedValue("bottom") : v
                        .getPaddingBottom());
    }

    public static void pulse(final View view) {
        // With a single value, the animation starts from the view's current scale and goes to 1.2
        // times.
        PropertyValuesHolder propX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
        PropertyValuesHolder propY = PropertyValuesHolder.ofFloat("scaleY", 1.2f);
        ObjectAnimator pulseAnimation = ObjectAnimator.ofPropertyValuesHolder(view, propX, propY);
        pulseAnimation.setDuration(320);
        // Five repeats in reverse mode give six runs of 320 ms each, about 1.9 s in total. Because
        // the number of runs is even, the view ends at its starting scale.
        pulseAnimation.setRepeatCount(5);
        pulseAnimation.setRepeatMode(ObjectAnimator.REVERSE);
        pulseAnimation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        pulseAnimation.start();
    }
}
