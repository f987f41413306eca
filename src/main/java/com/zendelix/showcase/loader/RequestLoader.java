/*
 * Loads SDK results whose type needs no conversion: subclasses build a BaseRequest, and each
 * forced load runs a fresh one asynchronously with this loader as the listener.
 */
package com.zendelix.showcase.loader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;

public abstract class RequestLoader<T> extends ApiLoader<T, T> {

    private BaseRequest<T> request;

    public RequestLoader(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void startRequest(final ResultListener<T> resultListener) {
        // The previous request is cancelled before its reference is replaced by the new one.
        if (request != null) {
            request.cancel();
        }
        request = createRequest(getOax());
        request.async(resultListener);
    }

    protected abstract BaseRequest<T> createRequest(OAX oax);

    @Override
    protected T convertResult(T element) {
        return element;
    }
}
