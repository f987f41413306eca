/*
 * Debounces API requests. Each makeRequest call replaces the pending scheduled request and waits
 * the delay on the main thread before sending. When the scheduled work runs, it cancels the
 * request still in flight. The listener is held only weakly, so callers must keep their own strong
 * reference or callbacks are silently dropped. cancel drops both the pending and the in-flight
 * request.
 */
package com.zendelix.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;

import java.lang.ref.WeakReference;

/**
 * Helper class to implement automated and continuous requests to the API
 * e.g. for a map view or a type-ahead search field.
 */
public abstract class ContinuousRequester<T> {

    protected static final int DEFAULT_DELAY_MILLIS = 500;

    private final Handler mHandler;
    private final long mDelayMillis;

    private Runnable mRequestRunnable;
    private BaseRequest<T> mRequest;

    public ContinuousRequester() {
        this(DEFAULT_DELAY_MILLIS);
    }

    public ContinuousRequester(long delayMillis) {
        mDelayMillis = delayMillis;
        // Bound to the main looper whatever thread constructs the object, so scheduled runnables
        // always run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void makeRequest(final BaseRequest<T> request, final Listener<T> listener) {
        // Removing the previously posted runnable makes rapid calls collapse into one. For
        // example, three calls 100 ms apart with the default 500 ms delay send only the third
        // request.
        if (mRequestRunnable != null) {
            mHandler.removeCallbacks(mRequestRunnable);
        }
        final WeakReference<Listener<T>> weakListener = new WeakReference<>(listener);
        mRequestRunnable = new Runnable() {
            @Override
            public void run() {
                // Cancels the request still in flight before replacing it, so mRequest holds at
                // most one request.
                cancelRequest();
                mRequest = request;
                mRequest.async(new ResultListener<T>() {
                    @Override
                    public void onResult(T response) {
                        mRequest = null;
                        // A null response counts as failure and goes to onError. A listener that
                        // has already been garbage-collected gets neither callback.
                        if (response != null) {
                            Listener<T> listener = weakListener.get();
                            if (listener != null) {
                                listener.onUpdate(response);
                            }
                        } else {
                            Log.e(ContinuousRequester.class.getName(), "response was null");
                            Listener<T> listener = weakListener.get();
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                    }
                });
            }
        };
        mHandler.postDelayed(mRequestRunnable, mDelayMillis);
    }

    private void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    public void cancel() {
        cancelRequest();
        if (mRequestRunnable != null) {
            mHandler.removeCallbacks(mRequestRunnable);
        }
    }

    /**
     * Listener for all continuous requests.
     */
    public interface Listener<T> {
        /**
         * Called when there is a response available.
         */
        void onUpdate(T response);

        /**
         * Called when there was an error during the API call.
         */
        void onError();
    }
}
