/*
 * Runs an SDK request through its own OAX instance and caches the converted result for Android
 * loader callbacks. onForceLoad calls the subclass's startRequest with this loader as the
 * ResultListener, and onResult passes convertResult's output to deliverResult. deliverResult
 * caches the value and forwards it only while started. onStartLoading registers one
 * ContentChangeReceiver for the filters and serves the cache unless it is empty or content
 * changed. onReset cancels OAX work, clears the cache and unregisters the receiver.
 */
package com.zendelix.showcase.loader;

import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.showcase.framework.DebugLog;

/**
 * T is the raw SDK result type and V is the type handed to loader callbacks.
 */
public abstract class ApiLoader<T, V> extends Loader<V> implements ResultListener<T> {

    @Nullable
    protected final IntentFilter[] filters;

    @Nullable
    protected ContentChangeReceiver receiver;

    private final OAX oax;

    private V cachedResult;

    public ApiLoader(@NonNull Context context) {
        this(context, null);
    }

    public ApiLoader(@NonNull Context context, @Nullable IntentFilter[] filters) {
        super(context);
        oax = new OAX(context.getApplicationContext());
        this.filters = filters;
    }

    @Override
    protected void onStartLoading() {
        DebugLog.logDebug("Loader#" + getId(), "onStartLoading");
        super.onStartLoading();

        // The null check keeps repeated starts from registering a second receiver; a null or empty
        // filter array means no change notifications at all.
        if (receiver == null && filters != null && filters.length > 0) {
            receiver = new ContentChangeReceiver(this);
            for (IntentFilter filter : filters) {
                getContext().registerReceiver(receiver, filter);
            }
        }

        // A null cache triggers a new request, and that includes a null result delivered earlier;
        // a change flagged while stopped is consumed by takeContentChanged and forces a reload.
        if (cachedResult == null) {
            DebugLog.logDebug("Loader#" + getId(), "no cached result -> forceLoad");
            forceLoad();
        } else if (takeContentChanged()) {
            DebugLog.logDebug("Loader#" + getId(), "takeContentChanged -> forceLoad");
            forceLoad();
        } else {
            DebugLog.logDebug("Loader#" + getId(), "cached result -> super.deliverResult");
            super.deliverResult(cachedResult);
        }
    }

    @Override
    protected void onForceLoad() {
        DebugLog.logDebug("Loader#" + getId(), "onForceLoad");
        super.onForceLoad();

        startRequest(this);
    }

    @Override
    protected void onStopLoading() {
        DebugLog.logDebug("Loader#" + getId(), "onStopLoading");
        super.onStopLoading();
    }

    @Override
    protected void onReset() {
        DebugLog.logDebug("Loader#" + getId(), "onReset");
        super.onReset();
        // Clearing the cache after cancelling makes the next start request fresh data instead of
        // redelivering the old value.
        oax.cancel();
        cachedResult = null;
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void deliverResult(@Nullable V data) {
        DebugLog.logDebug("Loader#" + getId(), "deliverResult()");
        // Results arriving after reset are dropped and never cached.
        if (isReset()) {
            DebugLog.logDebug("Loader#" + getId(), "isReset() -> return");
            return;
        }

        // Caching even while stopped lets onStartLoading deliver the value later without sending
        // the request again.
        cachedResult = data;

        if (isStarted()) {
            DebugLog.logDebug("Loader#" + getId(), "isStarted() -> super.deliverResult");
            super.deliverResult(data);
        }
    }

    @Override
    public void onResult(@Nullable T element) {
        deliverResult(convertResult(element));
    }

    protected OAX getOax() {
        return oax;
    }

    protected abstract V convertResult(T element);

    protected abstract void startRequest(ResultListener<T> resultListener);
}
