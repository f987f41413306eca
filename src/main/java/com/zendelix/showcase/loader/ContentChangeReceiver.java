/*
 * Receives broadcasts for the filters ApiLoader registers it with, and turns each one that carries
 * an action into a content-change signal on that loader.
 */
package com.zendelix.showcase.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendelix.showcase.framework.DebugLog;

import java.util.HashSet;
import java.util.Set;

class ContentChangeReceiver extends BroadcastReceiver {

    private final ApiLoader<?, ?> loader;

    private final Set<String> pendingActions;

    ContentChangeReceiver(ApiLoader<?, ?> loader) {
        this.loader = loader;
        pendingActions = new HashSet<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        DebugLog.logDebug(ContentChangeReceiver.class.getName(), "Received contentChange action: " + intent.getAction() +
                ", data: " + intent.getDataString());

        // An action found in pendingActions is consumed without notifying. Any other action calls
        // onContentChanged, which reloads a started loader or flags the change for the next start.
        if (!pendingActions.remove(intent.getAction())) {
            loader.onContentChanged();
        }
    }
}
