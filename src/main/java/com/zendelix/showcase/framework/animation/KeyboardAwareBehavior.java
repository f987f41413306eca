/*
 * Hides a view while the soft keyboard is open and shows it again when the keyboard closes. Hiding
 * sets alpha to zero and turns clicks off across the whole subtree. On the first layout it
 * attaches a global layout listener that compares the view's bottom edge between layouts. A
 * shrinking bottom while the input method is accepting text counts as the keyboard opening, and a
 * growing bottom afterwards counts as it closing. hide and show are protected, so subclasses can
 * call them. Clickable states saved by hide are restored by show.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Behaviour that hides/shows the view, when the keyboard is opened/closed.
 */
public class KeyboardAwareBehavior<T extends View> extends CoordinatorLayout.Behavior<T> {

    // Attach GlobalLayoutListener only once
    private boolean listenerAttached = false;

    // Clickable state of each view before it was hidden, restored when it is shown again
    private final Map<View, Boolean> clickableStates = new WeakHashMap<>();

    @SuppressWarnings("unused")
    public KeyboardAwareBehavior() {
    }

    @SuppressWarnings("unused")
    public KeyboardAwareBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, T child, int layoutDirection) {
        // The flag belongs to the behavior instance, so only one listener is added, and it stays
        // bound to the child seen on that first layout.
        if (!listenerAttached) {
            // Keep track of the keyboard status, show/hide the view if the keyboard appears/disappears
            child.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new KeyboardLayoutListener<>(parent.getContext(), this, child));
            listenerAttached = true;
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    protected void hide(T child) {
        child.setAlpha(0f);
        // Only alpha changes, not visibility, so the view keeps its place in the layout.
        setClickableRecursive(child, false);
    }

    protected void show(T child) {
        child.setAlpha(1f);
        setClickableRecursive(child, true);
    }

    private void setClickableRecursive(View view, boolean clickable) {
        if (clickable) {
            // Removing the entry means a view whose state was never saved keeps its current
            // clickable value.
            Boolean wasClickable = clickableStates.remove(view);
            if (wasClickable != null) {
                view.setClickable(wasClickable);
            }
        } else {
            // Saving each state before disabling lets show restore mixed states. For example, a
            // clickable button inside a non-clickable container comes back clickable while the
            // container stays non-clickable.
            clickableStates.put(view, view.isClickable());
            view.setClickable(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                setClickableRecursive(child, clickable);
            }
        }
    }

    private static class KeyboardLayoutListener<T extends View> implements ViewTreeObserver.OnGlobalLayoutListener {

        private final InputMethodManager inputMethodManager;

        private final KeyboardAwareBehavior<T> behavior;

        private final T target;

        /**
         * The value -1 marks that no layout has been seen yet.
         */
        private int lastBottom;

        private boolean keyboardVisible;

        KeyboardLayoutListener(Context context, KeyboardAwareBehavior<T> behavior, T target) {
            this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            this.behavior = behavior;
            this.target = target;
            this.lastBottom = -1;
            this.keyboardVisible = false;
        }

        @Override
        public void onGlobalLayout() {
            // The first callback only records the bottom, because there is no earlier value to
            // compare with.
            if (lastBottom == -1) {
                // Initial Layout
                this.lastBottom = target.getBottom();
            }
            else {
                // Example: the bottom drops from 1800 to 1100 while the input method accepts text,
                // so the view is hidden; a later rise back to 1800 shows it. keyboardVisible stops
                // repeated hide or show calls while the size keeps changing.
                if (lastBottom > target.getBottom() && inputMethodManager.isAcceptingText() && !keyboardVisible) {
                    keyboardVisible = true;
                    behavior.hide(target);
                }
                else if (lastBottom < target.getBottom() && keyboardVisible) {
                    keyboardVisible = false;
                    behavior.show(target);
                }

                // The bottom is updated after every comparison, so the next change is measured
                // against the latest layout.
                lastBottom = target.getBottom();
            }
        }
    }
}
