package com.zendelix.showcase.framework;

import android.view.View;

/**
 * Layout listener that runs {@link #onLayoutChanged()} only when the view's bounds changed.
 */
public abstract class OnLayoutChangeAction implements View.OnLayoutChangeListener {

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            onLayoutChanged();
        }
    }

    public abstract void onLayoutChanged();
}
