/*
 * Creates its Authenticator when the service starts and hands the framework that authenticator's
 * binder.
 */
package com.zendelix.sdk.api.sync.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the {@link Authenticator} of the sync account (res/xml/sync_authenticator).
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service lifecycle runs onCreate before onBind, so mAuthenticator is set here.
        return mAuthenticator.getIBinder();
    }
}
