package com.zendelix.sdk.api.sync.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zendelix.sdk.api.sync.CommunitySyncAdapter;

/**
 * Hosts the {@link CommunitySyncAdapter} for the sync framework (community authority,
 * res/xml/sync_adapter_community).
 * One adapter serves every sync of the process.
 */
public class CommunitySyncService extends Service {

    private static final Object sLock = new Object();
    private static CommunitySyncAdapter sAdapter;

    @Override
    public void onCreate() {
        synchronized (sLock) {
            if (sAdapter == null) {
                sAdapter = new CommunitySyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAdapter.getSyncAdapterBinder();
    }
}
