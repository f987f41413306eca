package com.zendelix.location2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class LocationProvider extends LocationCallback implements LocationListener
{
    private static final int MODE_OFF = 0;
    private static final int MODE_FUSED = 1;
    private static final int MODE_PLATFORM = 2;

    protected static LocationProvider instance;

    private int mode = MODE_OFF;
    protected Context appContext = null;
    private final HashMap<Object, LocationUpdateInterval> requests = new HashMap<Object, LocationUpdateInterval>();
    private long lastRequestInterval = -1;

    rx.subjects.PublishSubject<Void> refreshSignal = rx.subjects.PublishSubject.create();
    private long lastRefreshMillis = -1;

    protected boolean failed = false;

    /**
     * Used for the platform GPS updates.
     */
    LocationManager locationManager = null;
    android.location.LocationListener platformListener = null;

    private final Object lock = new Object();

    protected Location lastLocation = null;
    protected long lastFixTime = -1;
    protected LocationFix lastFix = null;

    /**
     * If set, returned with the current time instead of the last fix.
     */
    private Location fallbackLocation;

    private BearingEstimator bearingEstimator;
    private BarometricAltitude barometer = null;

    rx.subjects.PublishSubject<Location> locationSubject = rx.subjects.PublishSubject.create();
    rx.subjects.PublishSubject<LocationFix> fixSubject = rx.subjects.PublishSubject.create();
    rx.subjects.PublishSubject<Location> rawSubject = rx.subjects.PublishSubject.create();
    rx.subjects.PublishSubject<Boolean> activeSubject = rx.subjects.PublishSubject.create();

    protected LocationProvider(Context context)
    {
        appContext = context.getApplicationContext();

        // Refresh when the refresh signal fires.
        refreshSignal
                .debounce(2, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void nothing)
                    {
                        refresh();
                    }
                });
    }

    /**
     * Create global LocationProvider instance. Need context. Defers connecting
     * until there are any subscriber.
     *
     * @param context Context to retrieve ApplicationContext from and to attach as needed.
     * @return The singleton LocationProvider
     */
    public static LocationProvider getInstance(Context context)
    {
        if (instance == null) {
            instance = new LocationProvider(context.getApplicationContext());
        }

        attachContext(context);

        return instance;
    }

    /**
     * Attach the Context if this LocationProvider was created without it.
     *
     * @param context Context to attach if Context is missing.
     */
    protected static void attachContext(Context context)
    {
        if (instance == null) {
            return;
        }

        if (instance.appContext == null) {
            instance.appContext = context.getApplicationContext();
            instance.selectProvider();
        }
    }

    /**
     * This is where we select the system to use.
     */
    private void selectProvider()
    {
        // Marks the time of this selection so refresh waits at least one second before turning
        // off.
        lastRefreshMillis = System.currentTimeMillis();

        int desired = computeMode();
        // Only the recheck decides whether to stop or keep running; the first result picks which
        // provider to start.
        int recheck = computeMode();

        if (recheck == MODE_OFF) {
            stopFusedUpdates();
            return;
        }

        if (mode != MODE_OFF) {

            // Nothing is restarted when both the interval and the mode are unchanged.
            if ((double)getMinInterval() == this.lastRequestInterval
                    && recheck == this.mode) {
                return;
            }
            else {
                // Interval or mode changed: stop before restarting.
                stopFusedUpdates();
            }
        }

        if (desired == MODE_PLATFORM) {
            startPlatformUpdates();
        }
        else if (desired == MODE_FUSED) {
            startFusedUpdates();
        }
    }

    /**
     * Called by listeners to force a recheck of the number of listeners and change
     * system/mode if necessary.
     */
    public void refresh()
    {
        if (hasSubscribers()) {
            selectProvider();
        }

        // No subscribers left: turn off after one second.
        else if (System.currentTimeMillis() - lastRefreshMillis > 1000 && mode != MODE_OFF) {
            stopFusedUpdates();
        }
    }

    /**
     * Turn the provider off completely. Cancels all location callbacks.
     */
    private void stopFusedUpdates()
    {
        synchronized (lock) {
            mode = MODE_OFF;

            LocationServices
                    .getFusedLocationProviderClient(appContext)
                    .removeLocationUpdates((LocationCallback) this);

            // Set to state "off".
            activeSubject.onNext(false);

            // Fires the refresh signal, which is handled two seconds later by refresh().
            refreshSignal.onNext(null);
        }

        if (platformListener != null) {
            stopPlatformUpdates();
        }
    }

    private boolean hasSubscribers()
    {
        return locationSubject.hasObservers() || fixSubject.hasObservers();
    }

    /**
     * Turn using the Google Play Location services.
     */
    private void startFusedUpdates()
    {
        if (appContext == null) {
            return;
        }

        // Delegate to the main thread if called elsewhere.
        if (!(Looper.myLooper() == Looper.getMainLooper())) {
            // The fused request is made from the main looper, so calls from other threads re-post
            // themselves there.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run()
                        {
                            startFusedUpdates();
                        }
                    });
            return;
        }

        // Configure the request
        final long desiredInterval = getMinInterval();
        // The fastest interval is half the desired one but not below 1000 ms, and never above the
        // desired one, e.g. 5000 gives 2500, 1500 gives 1000, 800 gives 800.
        final long fastest = Math.min(desiredInterval, Math.max(desiredInterval / 2, 1000));

        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(desiredInterval)
                .setFastestInterval(fastest);

        // Need permission.
        if (androidx.core.app.ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.app.ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Mode and the interval are only set on success, so an equal interval check in
        // selectProvider only matches requests that actually started.
        synchronized (lock) {
            final Task<Void> async = LocationServices.getFusedLocationProviderClient(appContext)
                    .requestLocationUpdates(request, (LocationCallback) this, null);

            async.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e)
                {
                    synchronized (lock) {
                        // Setting failed makes computeMode pick the platform GPS for every request
                        // from now on.
                        failed = true;
                        mode = MODE_OFF;
                        activeSubject.onNext(false);
                        refreshSignal.onNext(null);
                    }
                    // Reselects right away so subscribers switch to the platform GPS.
                    if (hasSubscribers()) {
                        selectProvider();
                    }
                }
            });

            async.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void ignored)
                {
                    synchronized (lock) {
                        mode = MODE_FUSED;
                        activeSubject.onNext(true);
                        lastRequestInterval = desiredInterval;

                        refreshSignal.onNext(null);
                    }
                }
            });
        }
    }

    /**
     * Turn on the Android's LocationListeners.
     */
    private void startPlatformUpdates()
    {
        if (appContext == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run()
            {
                if (locationManager == null) {
                    locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
                }

                synchronized (lock) {
                    android.location.LocationListener listener = new android.location.LocationListener() {
                        @Override
                        public void onLocationChanged(Location location)
                        {
                            LocationProvider.this.onLocationChanged(location);
                        }

                        @Override
                        public void onProviderDisabled(String s)
                        {
                            // Ignore
                        }

                        @Override
                        public void onProviderEnabled(String s)
                        {
                            // Ignore
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle)
                        {
                            // Ignore
                        }
                    };

                    // Any earlier platform listener is removed first so only one stays registered.
                    if (platformListener != null) {
                        locationManager.removeUpdates(platformListener);
                    }

                    final long duration = getMinInterval();

                    // Uses a minimum distance of 0, so updates are limited only by time.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            duration, 0, listener);

                    lastRequestInterval = duration;

                    platformListener = listener;

                    mode = MODE_PLATFORM;

                    // State has been set to "on".
                    activeSubject.onNext(true);
                    refreshSignal.onNext(null);
                }
            }
        };

        // Run on the main looper.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Turn off Android's LocationListeners.
     */
    private void stopPlatformUpdates()
    {
        Runnable task = new Runnable() {
            @Override
            public void run()
            {
                synchronized (lock) {
                    android.location.LocationListener locationListener = platformListener;

                    if (locationListener != null && locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                        platformListener = null;
                    }

                    mode = MODE_OFF;

                    // State has been set to "off".
                    activeSubject.onNext(false);
                    refreshSignal.onNext(null);
                }
            }
        };

        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Return the smallest non-null interval to use.
     *
     * @return The location update interval
     */
    private long getMinInterval()
    {
        Long duration = null;

        // Requests are read under their own monitor because observe adds and removes them from
        // subscribe and unsubscribe callbacks.
        synchronized (requests) {
            Collection<LocationUpdateInterval> c = requests.values();
            for (LocationUpdateInterval r : c) {
                System.out.print(r.getInterval() + " ");
                if (r.getInterval() == null) {
                    continue;
                }
                if (duration == null) {
                    duration = r.getInterval();
                    continue;
                }
                duration = Math.min(duration, r.getInterval());
            }
        }

        System.out.println("; min: " + duration);

        // Without any request interval, 5000 ms is used.
        return duration != null
                ? duration
                : 5000L;
    }

    /**
     * Compute the mode to use.
     *
     * @return 0 without requests, 2 if any request needs the platform GPS, else 1 for
     * the fused provider
     */
    protected int computeMode()
    {
        int desired = MODE_OFF;

        synchronized (requests) {
            Collection<LocationUpdateInterval> c = requests.values();

            for (LocationUpdateInterval r : c) {
                // Once failed is set, every request yields the platform mode; platform wins over
                // fused no matter the order of requests.
                if (!r.isCoarseAccepted() && !isCoarseAllowed() || failed) {
                    desired = MODE_PLATFORM;
                }
                else {
                    if (desired == MODE_OFF) {
                        desired = MODE_FUSED;
                    }
                }
            }
        }

        return desired;
    }

    /**
     * Receiver of location updates.
     *
     * @param location The new location
     */
    @Override
    public void onLocationChanged(Location location)
    {
        this.refresh();

        this.lastLocation = location;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Age of the fix in milliseconds, clamped to 0 if the fix time is ahead of the clock.
            long time = Math.max(0, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000);

            // Only delays of 20 seconds or more are applied.
            long delay = time >= 20000
                    ? time
                    : 0;

            // Shorter delays are ignored so fresh fixes count as received now.
            lastFixTime = System.currentTimeMillis() - delay;
        }
        else {
            lastFixTime = System.currentTimeMillis();
        }

        if (bearingEstimator != null) {
            bearingEstimator.addFix(location);
        }

        // The estimator gets the fix first so the new LocationFix includes it in its estimate.
        lastFix = new LocationFix(location, bearingEstimator);

        publishFix(location, lastFix);

        if (barometer != null) {
            barometer.addLocation(location);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult)
    {
        if (locationResult.getLastLocation() != null) {
            onLocationChanged(locationResult.getLastLocation());
        }
    }

    /**
     * Rebroadcast the new position.
     *
     * @param location The new location as reported from the system
     */
    protected void publishFix(Location location, LocationFix fix)
    {
        fixSubject.onNext(fix);
        locationSubject.onNext(location);
        rawSubject.onNext(location);
    }

    /**
     * Add a location request parameterized with given location request.
     *
     * @param updateInterval Request duration as LocationUpdateInterval
     * @return An observable that emits Locations
     */
    public rx.Observable<Location> observe(final LocationUpdateInterval updateInterval)
    {
        // Each observable is keyed by its own token, so equal intervals from different callers
        // stay separate; the request stays while any subscription to it is active.
        final Object token = new Object();
        final AtomicInteger subscriptions = new AtomicInteger(0);
        final AtomicLong lastEmit = new AtomicLong(0);

        rx.Observable<Location> async = locationSubject
                .doOnSubscribe(new rx.functions.Action0() {
                    @Override
                    public void call()
                    {
                        synchronized (requests) {
                            subscriptions.incrementAndGet();
                            requests.put(token, updateInterval);
                        }
                        // Select the provider now with the new request.
                        selectProvider();
                    }
                })
                .doOnUnsubscribe(new rx.functions.Action0() {
                    @Override
                    public void call()
                    {
                        synchronized (requests) {
                            if (subscriptions.decrementAndGet() <= 0) {
                                requests.remove(token);
                            }
                        }
                        // Removal does not stop updates directly; the refresh signal later decides
                        // whether anything is still subscribed.
                        refreshSignal.onNext(null);
                    }
                })
                .asObservable()
                .filter(new rx.functions.Func1() { // Let only locations pass the request's gates.

                    @Override
                    public Object call(Object o)
                    {
                        Location l = (Location)o;
                        long elapsed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                ? l.getElapsedRealtimeNanos()
                                : -1;
                        // Locations without elapsed realtime on older systems carry -1.
                        return shouldEmit(updateInterval, elapsed, l.getProvider(), lastEmit);
                    }
                });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && fallbackLocation != null) {
            fallbackLocation.setTime(System.currentTimeMillis());
            fallbackLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // With a fallback location set, it is emitted with the current time in front of the
            // live stream.
            async = async.startWith(rx.Observable.just(fallbackLocation));
        }

        return async;
    }

    /**
     * Primitive fence.
     *
     * @param updateInterval Given LocationUpdateInterval to define a time fence
     * @param elapsedNanos Location age
     * @param provider Provider name
     * @param lastEmit Timestamp when last emitted
     * @return true if all fences pass and location should be emitted
     */
    private boolean shouldEmit(LocationUpdateInterval updateInterval, long elapsedNanos, String provider, AtomicLong lastEmit)
    {
        // Coarse locations not accepted: drop network and fused fixes.

        if (!updateInterval.isCoarseAccepted() && !isCoarseAllowed()) {
            if (provider != null) {
                if (provider.equals(LocationManager.NETWORK_PROVIDER) || provider.equals("fused")) {
                    return false;
                }
            }
        }

        // Drop fixes taken before the requested time.

        if (updateInterval.getMinElapsedRealtimeNanos() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (elapsedNanos < updateInterval.getMinElapsedRealtimeNanos()) {
                    return false;
                }
            }
        }

        // Enforce minimum time between emits.

        if (lastEmit != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (updateInterval.getMinEmitIntervalMillis() != null) {
                    // The minimum emit interval is given in milliseconds and compared to the
                    // nanosecond clock.
                    if (SystemClock.elapsedRealtimeNanos() - lastEmit.get() < updateInterval.getMinEmitIntervalMillis() * 1000000) {
                        return false;
                    }
                }
            }
        }

        if (lastEmit != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Only locations that pass every gate update the per-subscription emit time.
                lastEmit.set(SystemClock.elapsedRealtimeNanos());
            }
        }

        return true;
    }

    /**
     * Return the last received location, or null if it is older than maxAge.
     */
    public android.location.Location getLastKnownLocation(long maxAge)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && fallbackLocation != null) {
            fallbackLocation.setTime(System.currentTimeMillis());
            fallbackLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            return fallbackLocation;
        }

        // A negative maxAge returns the last location regardless of its age.
        if (maxAge < 0 || lastFixTime > System.currentTimeMillis() - maxAge) {
            return lastLocation;
        }

        // Throw fix on floor.
        return null;
    }

    protected boolean isCoarseAllowed()
    {
        return false;
    }
}
