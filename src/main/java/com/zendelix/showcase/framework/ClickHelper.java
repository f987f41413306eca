/*
 * Tells a single tap from a double tap on a view. The listener holds each first tap for 250 ms on
 * its own Handler. A second tap inside that window cancels the pending post and reports
 * DOUBLE_CLICK at once. Otherwise the delayed post reports SINGLE_CLICK. A null callback makes
 * taps do nothing.
 */
package com.zendelix.showcase.framework;

import android.os.Handler;
import android.view.View;

public class ClickHelper {

    public static void setSingleOrDoubleClickListener(final View view, final ClickCallback callback) {
        view.setOnClickListener(new DoubleClickListener(callback));
    }

    private static class DoubleClickListener implements View.OnClickListener {

        private final ClickCallback callback;

        private final Handler handler;
        private long lastClickTime = 0;
        private boolean doubleClicked;

        DoubleClickListener(ClickCallback callback) {
            this.callback = callback;
            handler = new Handler();
        }

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            // Example: taps at 1000 and 1200 ms differ by 200, under 250, so they form a double
            // tap; taps at 1000 and 1300 differ by 300 and give two single taps. Zeroing
            // lastClickTime below makes a third quick tap start a fresh window.
            if (clickTime - lastClickTime < 250L) {
                doubleClicked = true;
                lastClickTime = 0;
                handler.removeCallbacksAndMessages(null);

                dispatch(ClickType.DOUBLE_CLICK);
            } else {
                doubleClicked = false;
                lastClickTime = clickTime;

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!doubleClicked) {
                            dispatch(ClickType.SINGLE_CLICK);
                        }
                    }

                }, 250L);
            }
        }

        private void dispatch(ClickType type) {
            if (callback != null) {
                callback.onClick(type);
            }
        }

    }

    public interface ClickCallback {

        void onClick(ClickType type);

    }

    public enum ClickType {
        SINGLE_CLICK,
        DOUBLE_CLICK
    }

}
