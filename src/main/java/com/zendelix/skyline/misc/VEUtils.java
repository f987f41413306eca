package com.zendelix.skyline.misc;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewTreeObserver;

import rx.Observable;
import rx.Subscriber;

/**
 * Small view helpers of the skyline screen.
 */
public class VEUtils {

    /**
     * Emits once, after the next layout pass of the view's tree, then completes.
     */
    public static Observable<Object> getOnceTreeObservable(final View view) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                final ViewTreeObserver observer = view.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Lets the screen follow the device rotation again.
     */
    public static void enableRotation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Keeps the current screen rotation until enableRotation is called.
     */
    public static void disableRotation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }
}
