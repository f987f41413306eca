/*
 * Turns accelerometer and magnetometer readings into a smoothed compass heading and two
 * magnetometer accuracy streams, exposed as RxJava observables from one process-wide instance.
 * Subscribing to any stream registers the sensor listeners. Each unsubscribe pushes a tick into
 * mUnsubscribeSubject, and after five quiet seconds unregisterIfNecessary releases the sensors if
 * nothing still needs them. Magnetometer events drive the work: they store the latest vector,
 * update a running estimate of the event rate and check the field strength. They then recompute
 * the heading from the last accelerometer vector, low-pass filter it and subtract the local
 * declination before publishing.
 */
package com.zendelix.skyline.misc;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zendelix.location2.LocationProvider;
import com.zendelix.util.AngleMath;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class CompassProvider {

    /**
     * Public accuracy levels reuse SensorManager's status codes so raw sensor accuracy values can
     * be published unchanged.
     */
    public static final int COMPASS_ACCURACY_HIGH = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    public static final int COMPASS_ACCURACY_MEDIUM = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    public static final int COMPASS_ACCURACY_LOW = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    public static final int COMPASS_ACCURACY_UNRELIABLE = SensorManager.SENSOR_STATUS_UNRELIABLE;
    public static final int COMPASS_ACCURACY_UNREASONABLE = -1; // Sensor reports high accuracy, but current data is unreasonable

    private static CompassProvider sInstance = null;

    /**
     * Last value sent on each accuracy stream; the publish helpers compare against these to emit
     * only on change.
     */
    private int mSensorAccuracyWithUnrasonable = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    private int mSensorAccuracyWithoutUnrasonable = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    /**
     * Last accuracy the magnetometer itself reported; starting at -1 makes the first real report
     * count as a change.
     */
    private int mSensorAccuracyRaw = COMPASS_ACCURACY_UNREASONABLE;
    private float[] mLastMagneticValues = null;
    /**
     * Whether the latest magnetic vector's magnitude lay within 30..60; starting true means an
     * out-of-range first reading registers as a change.
     */
    private boolean mMagValuesReasonable = true;
    private float[] mLastGravityValues = null;
    private float[] mValues = null;
    /**
     * State of angleLowPassFilter in degrees; inside the filter it may briefly exceed 360 before
     * being normalized.
     */
    private double mOldAngle = 0;
    /**
     * Last heading before declination correction, used by calculateOrientation to skip changes of
     * 0.2 degrees or less.
     */
    private double mCurrentOrientation = 0;
    private SensorManager mSensorManager = null;
    private boolean mRegistered = false;
    private GeomagneticField mRecentGeoMagneticField = null;
    private boolean mAppIsVisible = true;
    private long mMagnetometerReceivedTimestamp = 0;
    /**
     * Running estimate of magnetometer events per second, seeded at 50; it sets the filter's
     * smoothing rate.
     */
    private double mMagnetometerUpdatesPerSecond = 50;
    private Context mContext = null;
    /**
     * Gets a tick on every unsubscribe and when the app becomes hidden; the debounced subscription
     * in the constructor turns a burst of ticks into one unregister attempt.
     */
    PublishSubject<Void> mUnsubscribeSubject = PublishSubject.create();
    /**
     * Time of the last register call, or of the last unregister check that found active observers;
     * unregistering waits until three seconds have passed since then.
     */
    private long mLastRegisterTimestamp = -1;

    BehaviorSubject<Double> mOrientationSubject;
    Observable<Double> mOrientationObservable;
    BehaviorSubject<Integer> mAccuracySubjectWithUnreasonable;
    BehaviorSubject<Integer> mAccuracySubjectWithoutUnreasonable;
    Observable<Integer> mAccuracyObservableWithUnreasonable;
    Observable<Integer> mAccuracyObservableWithoutUnreasonable;

    private CompassProvider(Context context) {
        mContext = context;

        mOrientationSubject = BehaviorSubject.create();
        // doOnSubscribe registers on each new subscription, and register ignores repeat calls
        // while already registered. doOnUnsubscribe only signals; the actual unregister happens
        // later through the debounce.
        mOrientationObservable = mOrientationSubject.asObservable()
                .doOnSubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        register();
                    }
                })
                .doOnUnsubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        mUnsubscribeSubject.onNext(null);
                    }
                });

        // Seeded with LOW so a new subscriber gets an accuracy value immediately. The orientation
        // subject has no initial value and emits only once a heading is computed.
        mAccuracySubjectWithUnreasonable = BehaviorSubject.create(mSensorAccuracyWithUnrasonable);
        mAccuracySubjectWithoutUnreasonable = BehaviorSubject.create(mSensorAccuracyWithoutUnrasonable);
        mAccuracyObservableWithUnreasonable = mAccuracySubjectWithUnreasonable.asObservable()
                .doOnSubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        register();
                    }
                })
                .doOnUnsubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        mUnsubscribeSubject.onNext(null);
                    }
                });

        mAccuracyObservableWithoutUnreasonable = mAccuracySubjectWithoutUnreasonable.asObservable()
                .doOnSubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        register();
                    }
                })
                .doOnUnsubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        mUnsubscribeSubject.onNext(null);
                    }
                });

        // Wait 5 seconds for unsubscribe and then unregister if there are no observers anymore
        mUnsubscribeSubject.debounce(5L, TimeUnit.SECONDS).subscribe(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // debounce without an explicit scheduler runs on RxJava's computation scheduler,
                // so this call can happen off the main thread.
                unregisterIfNecessary();
            }
        });

        // Fetched last; register and unregisterIfNecessary check it for null, so without a sensor
        // service the provider never emits sensor data.
        mSensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }


    /**
     * Lazily creates the single instance; the first caller's context is kept and contexts from
     * later calls are ignored.
     */
    public static CompassProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CompassProvider(context);
        }

        return sInstance;
    }


    /**
     * Refreshes the timestamp on every call, even when already registered, which restarts the
     * three-second grace period in unregisterIfNecessary. Missing sensors are skipped, but
     * mRegistered still becomes true.
     */
    private void register() {
        mLastRegisterTimestamp = System.currentTimeMillis();

        if ((mRegistered == false) && (mSensorManager != null)) {
            mRegistered = true;

            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // The accelerometer runs at the slower NORMAL rate and the magnetometer at the UI
                // rate. Heading updates are triggered by magnetometer events and use whatever
                // gravity vector was stored last.
                mSensorManager.registerListener(mAccelListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

            sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (sensor != null) {
                mSensorManager.registerListener(mMagneticListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }


    /**
     * Called from the debounce and after each magnetometer callback. While observers exist and the
     * app is visible, it refreshes the timestamp and keeps the sensors; otherwise it waits until
     * three seconds have passed since the last refresh. Example: observers vanish at t=0 while
     * events keep arriving. Events before t=3 s return early, and the first event after t=3 s
     * unregisters, before the 5 s debounce fires.
     */
    public void unregisterIfNecessary() {
        if ((hasObservers()) && (mAppIsVisible)) {
            mLastRegisterTimestamp = System.currentTimeMillis();
            return;
        }

        if (System.currentTimeMillis() - mLastRegisterTimestamp <= 3000) {
            // Just got registered in the past three seconds, so wait a bit longer for a new subscriber...
            return;
        }

        if ((mRegistered == true) && (mSensorManager != null)) {
            mRegistered = false;
            // Zeroing this makes the first event after the next register skip the rate update, so
            // the paused interval is not measured as an event gap.
            mMagnetometerReceivedTimestamp = 0;
            mSensorManager.unregisterListener(mAccelListener);
            mSensorManager.unregisterListener(mMagneticListener);
        }
    }


    /**
     * True if any of the three streams has a subscriber.
     */
    private boolean hasObservers() {
        return (mAccuracySubjectWithUnreasonable.hasObservers() || mAccuracySubjectWithoutUnreasonable.hasObservers() || mOrientationSubject.hasObservers());
    }


    /**
     * When the app is hidden, emits a tick so the debounced check runs; that check needs the app
     * to be visible to keep the sensors, even with subscribers. When the app is shown again with
     * subscribers, registers and forces an immediate heading that skips both the threshold and the
     * filter.
     */
    private void appVisibilityChanged(boolean startedSomeActivity) {
        mAppIsVisible = startedSomeActivity;

        if (mAppIsVisible == false) {
            mUnsubscribeSubject.onNext(null);
        } else {
            if (hasObservers()) {
                register();
                calculateOrientation(true); // Immediately calculate new angle
            }
        }
    }


    /**
     * Needs both a gravity and a magnetic vector. If getRotationMatrix returns false, nothing is
     * published.
     */
    private void calculateOrientation(boolean force) {
        if (mSensorManager == null) {
            return;
        }

        if ((mLastGravityValues != null) && (mLastMagneticValues != null)) {
            // getRotationMatrix and getOrientation accept 16-element (4x4) arrays as well as
            // 9-element ones.
            final float[] R = new float[16];
            final float[] I = new float[16];

            if (SensorManager.getRotationMatrix(R, I, mLastGravityValues, mLastMagneticValues)) {
                // We have R and I
                if (mValues == null) {
                    mValues = new float[3];
                }

                SensorManager.getOrientation(R, mValues);

                // values[0] is the azimuth in radians; negating it before conversion gives the
                // counter-clockwise heading described below.
                final double orientation = AngleMath.toDegrees(-mValues[0]);

                // Compared in the magnetic frame without declination; across the wrap, e.g. 359.9
                // against 0.1, the difference is 359.8 and counts as a change.
                final double difference = Math.abs(mCurrentOrientation - orientation);
                if (difference > 0.2 || force) {

                    if (force) {
                        mCurrentOrientation = orientation;
                    } else {
                        mCurrentOrientation = angleLowPassFilter(orientation);
                    }

                    // Declination is subtracted (the heading is counter-clockwise) after filtering,
                    // so the filter works on magnetic headings.
                    final double corrected = AngleMath.normalizeDegrees(mCurrentOrientation - getMagneticVariationDeclination());
                    // Each published value calls getMagneticVariationDeclination, which rebuilds
                    // the geomagnetic model from the last known location.
                    mOrientationSubject.onNext(corrected);
                }
            }
        }
    }


    /**
     * Emits only when the value differs from the last one sent, so repeated equal accuracies do
     * not re-notify subscribers.
     */
    private void publishAccuracyWithUnreasonable(int newAccuracy) {
        if (newAccuracy != mSensorAccuracyWithUnrasonable) {
            mSensorAccuracyWithUnrasonable = newAccuracy;
            mAccuracySubjectWithUnreasonable.onNext(newAccuracy);
        }
    }


    private void publishAccuracyWithoutUnreasonable(int newAccuracy) {
        if (newAccuracy != mSensorAccuracyWithoutUnrasonable) {
            mSensorAccuracyWithoutUnrasonable = newAccuracy;
            mAccuracySubjectWithoutUnreasonable.onNext(newAccuracy);
        }
    }


    /**
     * Heading computation, accuracy tracking and the rate estimate all start here; mAccelListener
     * only stores gravity.
     */
    private final SensorEventListener mMagneticListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(final Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Only a new raw value republishes. The stream without the check gets the raw
                // value; the other stream turns HIGH into -1 while the field strength is out of
                // range. Example: raw HIGH with strength 80 gives HIGH and -1; raw MEDIUM gives
                // MEDIUM on both.
                if (accuracy != mSensorAccuracyRaw) {
                    mSensorAccuracyRaw = accuracy;

                    publishAccuracyWithoutUnreasonable(accuracy);

                    if ((mMagValuesReasonable == false) && (accuracy == COMPASS_ACCURACY_HIGH)) {
                        accuracy = COMPASS_ACCURACY_UNREASONABLE;
                    }

                    publishAccuracyWithUnreasonable(accuracy);
                }
            }

            unregisterIfNecessary();
        }


        @Override
        public void onSensorChanged(final SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (mLastMagneticValues == null) {
                    mLastMagneticValues = new float[event.values.length];
                }

                final long now = System.currentTimeMillis();
                if (mMagnetometerReceivedTimestamp > 0) {
                    // Example: events 20 ms apart give 50 per second, which lies inside 10..1000
                    // and moves the estimate 1% toward 50. A 200 ms gap gives 5 and two events in
                    // the same millisecond give infinity; the window drops both.
                    final double currentTimeDifference = (now - mMagnetometerReceivedTimestamp) / 1000.0d;
                    final double currentUpdatesPerSecond = 1 / currentTimeDifference;

                    // Filter potentially wrong results to not get messed up in smoothing calculation
                    if ((currentUpdatesPerSecond > 10) && (currentUpdatesPerSecond < 1000)) {
                        mMagnetometerUpdatesPerSecond = mMagnetometerUpdatesPerSecond * 0.99 + currentUpdatesPerSecond * 0.01;
                    }
                }

                mMagnetometerReceivedTimestamp = now;

                System.arraycopy(event.values, 0, mLastMagneticValues, 0, event.values.length);

                // Check if vector has reasonable earth magnetic field strength
                float magneticStrengthSquared = 0f;
                for (int i = 0; i < mLastMagneticValues.length; i++) {
                    magneticStrengthSquared += mLastMagneticValues[i] * mLastMagneticValues[i];
                }
                final float magneticStrength = (float) Math.sqrt(magneticStrengthSquared);

                // Magnitude of the field vector in the sensor's microtesla units. Example: (30, 0,
                // 40) has strength 50 and counts as reasonable, while (60, 0, 80) has 100 and does
                // not.
                final boolean earthMagneticFieldReasonable = (magneticStrength >= 30) && (magneticStrength <= 60);

                if (earthMagneticFieldReasonable != mMagValuesReasonable) {
                    mMagValuesReasonable = earthMagneticFieldReasonable;

                    // Republishes with the last raw accuracy because only the reasonableness
                    // changed; before any accuracy report this is -1.
                    int accuracy = mSensorAccuracyRaw;

                    publishAccuracyWithoutUnreasonable(accuracy);

                    if ((mMagValuesReasonable == false) && (accuracy == COMPASS_ACCURACY_HIGH)) {
                        accuracy = COMPASS_ACCURACY_UNREASONABLE;
                    }

                    publishAccuracyWithUnreasonable(accuracy);
                }

                // Runs on every magnetometer event with whatever accelerometer vector was stored
                // last.
                calculateOrientation(false);
            }

            // Because this runs on every magnetometer callback, the sensors are released about
            // three seconds after the last observer leaves, even before the debounce fires.
            unregisterIfNecessary();
        }
    };


    private final SensorEventListener mAccelListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(final Sensor sensor, int accuracy) {
        }


        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Keeps the latest accelerometer vector in a reused array that calculateOrientation
            // reads and getAccelerometerValues returns.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (mLastGravityValues == null) {
                    mLastGravityValues = new float[event.values.length];
                }

                System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);
            }
        }
    };


    /**
     * Applies a low pass filter to the given angle.
     *
     * @param angle Angle in degrees
     * @return Filtered angle between 0° to 360°
     */
    private double angleLowPassFilter(double angle) {

        // Adjust interval when crossing the value of 360
        final double distance = Math.abs(angle - mOldAngle);
        // Shifts one side by 360 so both angles lie on the same side of the wrap. Example at rate
        // 0.08: old 350, new 10 turns the new value into 370, and the result is 350*0.92 +
        // 370*0.08 = 351.6. Old 10, new 350 turns the old value into 370, giving 368.4, which
        // normalization wraps to 8.4.
        if (distance > 180) {
            if (mOldAngle < angle) {
                mOldAngle += 360;
            } else {
                angle += 360;
            }
        }

        // The rate is 4 divided by the events-per-second estimate, e.g. 0.08 at 50 per second. The
        // estimate starts at 50 and only averages samples between 10 and 1000, so it stays in that
        // range and the rate stays between 0.004 and 0.4.
        double smoothingRate = 1 / mMagnetometerUpdatesPerSecond * 4;
        smoothingRate = Math.min(1, smoothingRate);

        mOldAngle = (mOldAngle * (1 - smoothingRate)) + (angle * smoothingRate);
        mOldAngle = AngleMath.normalizeDegrees(mOldAngle);

        return mOldAngle;
    }


    /**
     * @return observable for orientation angle in degrees, interval 0° to 360°.
     * Subscribe while actively showing presentations.
     */
    public Observable<Double> getOrientationObservable() {
        // share is applied on each call, so subscribers of one returned observable share an
        // upstream subscription, while separate calls make separate ones; each upstream
        // subscription triggers register.
        return mOrientationObservable.share();
    }


    /**
     * Provides an observable for current magnetometer accuracy.
     *
     * @param includeUnreasonable whether to include unreasonable results as accuracy (sometimes, the magnetometer gives good values, but the magnetic field is not reasonable)
     * @return Observable for magnetometer accuracy (include or exclude unreasonable part). Subscribe while actively showing presentations.
     */
    public Observable<Integer> getAccuracyObservable(boolean includeUnreasonable) {
        if (includeUnreasonable) {
            return mAccuracyObservableWithUnreasonable;
        } else {
            return mAccuracyObservableWithoutUnreasonable;
        }
    }


    /**
     * Returns the most recent accelerometer values or null when not available.
     *
     * @return Array with accelerometer values.
     */
    public float[] getAccelerometerValues() {
        // Returns the internal array itself, which later accelerometer events overwrite in place;
        // copy it to keep a snapshot.
        return mLastGravityValues;
    }


    /**
     * Applies a correction of the given orientation in degrees according to the orientation of the device (which might have
     * different screen orientations in landscape mode).
     * This value does not represent an absolute direction of earth's field, since the device might be rotated (e.g. with the left side down).
     *
     * @param context     A context to query the orientation from
     * @param orientation Orientation in degrees
     * @return The screen orientation corrected orientation in degrees (0° to 360°)
     */
    public static double correctForScreenOrientation(Context context, double orientation) {
        // Example: a heading of 30 with ROTATION_270 becomes 30 - 270 = -240, normalized to 120;
        // ROTATION_0 leaves the value unchanged.
        final WindowManager WM = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        final Display defaultDisplay = WM.getDefaultDisplay();

        if (defaultDisplay != null) {
            final int rotation = defaultDisplay.getOrientation();

            switch (rotation) {
                case Surface.ROTATION_90:
                    orientation -= 90;
                    break;

                case Surface.ROTATION_180:
                    orientation -= 180;
                    break;

                case Surface.ROTATION_270:
                    orientation -= 270;
                    break;
            }
        }

        return AngleMath.normalizeDegrees(orientation);
    }


    /**
     * The magnetic declination (also called the magnetic variation) is the angle between the horizontal component of the magnetic field
     * (parallel to the ground) and geographic north.
     * You must add the returned value to the orientation value of the compass to obtain true north!
     *
     * @return The magnetic declination for the most recent location
     */
    public double getMagneticVariationDeclination() {
        // An out-of-range location is discarded; the previous geomagnetic model is then reused,
        // and 0 is returned if none was ever built. A new model uses the current time and the
        // location's altitude, or 0 when it has none.
        Location location = LocationProvider.getInstance(mContext).getLastKnownLocation(-1L);
        if ((location != null) && (CoordinateUtil.isValid(location) == false)) {
            location = null;
        }

        if (location != null) {
            double altitude = 0;
            if ((location != null) && location.hasAltitude()) {
                altitude = location.getAltitude();
            }

            mRecentGeoMagneticField = new GeomagneticField((float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) altitude,
                    System.currentTimeMillis());
        }

        if (mRecentGeoMagneticField != null) {
            return mRecentGeoMagneticField.getDeclination();
        }

        return 0.0;
    }
}
