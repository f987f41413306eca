/*
 * Receives messages sent from a paired watch and passes each one to the shared message handler,
 * which decides how to answer.
 */
package com.zendelix.showcase.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.zendelix.showcase.wear.sync.WearMessageHandler;

public class WearListenerService extends WearableListenerService {

    @Override
    public void onPeerConnected(Node node) {
    }

    @Override
    public void onPeerDisconnected(Node node) {
    }

    @Override
    public void onMessageReceived(MessageEvent mre) {
        // The handler is a process-wide singleton, so state it keeps lasts across messages and
        // across instances of this service.
        WearMessageHandler.getInstance(this).handleMessage(mre);
    }
}
