/*
 * Carries show and dismiss overlay requests as broadcasts. The static factories build an intent
 * for either action, with the sending fragment's class as a serializable extra. createFilter
 * matches both actions for registration. onReceive routes each action to a hook that subclasses
 * override; both hooks do nothing here, and other actions are ignored.
 */
package com.zendelix.showcase.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

@SuppressWarnings("WeakerAccess")
public class OverlayReceiver extends BroadcastReceiver {

    private static final String ACTION_SHOW_OVERLAY = "com.zendelix.showcase.SHOW_OVERLAY";
    private static final String ACTION_DISMISS_OVERLAY = "com.zendelix.showcase.DISMISS_OVERLAY";
    private static final String EXTRA_FRAGMENT_CLASS = "fragmentClass";

    /**
     * Register the receiver with this filter so both actions reach onReceive.
     */
    public static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(OverlayReceiver.ACTION_SHOW_OVERLAY);
        filter.addAction(OverlayReceiver.ACTION_DISMISS_OVERLAY);
        return filter;
    }

    public static Intent showOverlayIntent(BaseFragment fragment) {
        return new Intent(ACTION_SHOW_OVERLAY).putExtra(EXTRA_FRAGMENT_CLASS, fragment.getClass());
    }

    public static Intent dismissOverlayIntent(BaseFragment fragment) {
        return new Intent(ACTION_DISMISS_OVERLAY).putExtra(EXTRA_FRAGMENT_CLASS, fragment.getClass());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SHOW_OVERLAY.equals(intent.getAction())) {
            // The class extra is cast without a check; when the extra is absent,
            // getSerializableExtra returns null and the hook gets null.
            onShowOverlay((Class<? extends BaseFragment>) intent.getSerializableExtra(EXTRA_FRAGMENT_CLASS));
        } else if (ACTION_DISMISS_OVERLAY.equals(intent.getAction())) {
            onDismissOverlay((Class<? extends BaseFragment>) intent.getSerializableExtra(EXTRA_FRAGMENT_CLASS));
        }
    }

    public void onShowOverlay(Class<? extends BaseFragment> fragmentClass) {
        // Nothing by default
    }

    public void onDismissOverlay(Class<? extends BaseFragment> fragmentClass) {
        // Nothing by default
    }

}
