package com.zendelix.sdk.api.sync.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zendelix.sdk.api.sync.AppSyncAdapter;

/**
 * Hosts the {@link AppSyncAdapter} for the sync framework (app authority, res/xml/sync_adapter_app).
 * One adapter serves every sync of the process.
 */
public class AppSyncService extends Service {

    private static final Object sLock = new Object();
    private static AppSyncAdapter sAdapter;

    @Override
    public void onCreate() {
        synchronized (sLock) {
            if (sAdapter == null) {
                sAdapter = new AppSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAdapter.getSyncAdapterBinder();
    }
}
