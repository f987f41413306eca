package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.zendelix.util.AngleMath;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * This is a OrientationProvider implementation which only includes the
 * compass. It is not using the true north direction by default, but if a
 * current location is available setting the compass to true north is possible.
 *
 */
public class SkylineCompassOnlyOrientationProvider extends SkylineAbstractOrientationProvider {
    private float[] accelerometerValues = null;
    private float[] magnetometerValues = null;

    CompassSmoother mSmoothCompass;

    Quaternion orientation = null;
    Quaternion orientationLittleSmooth = null;
    private Context mContext;

    public SkylineCompassOnlyOrientationProvider(SensorManager sensorManager, Context context) {
        super(sensorManager);
        mContext = context;
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        // The smoother is fed and reset but its output is not used by this provider.
        mSmoothCompass = new CompassSmoother(100);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    public void stop() {
        super.stop();
        if (mSmoothCompass != null) {
            mSmoothCompass.reset();
        }
    }

    long startTime = 0;

    double sensorPerSecond = Double.NaN;
    long sensorReadingTimestamp = -1;


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = sensorEvent.values.clone();
            fpsCounter.logFrame();

            // Magnetometer values go to updateAccelerometer and accelerometer values to
            // updateMagnetic; the names are crossed relative to the data.
            mSmoothCompass.updateAccelerometer(sensorEvent.values);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = sensorEvent.values.clone();

            mSmoothCompass.updateMagnetic(sensorEvent.values);
        }
        // update on magnetometer events once both sensors have delivered values
        if (accelerometerValues != null && magnetometerValues != null && sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            // Uses wall elapsed time at delivery rather than the event timestamp; the first event
            // only records the time, the rate is seeded from the first real interval.
            long currentVal = SystemClock.elapsedRealtimeNanos();
            long diff = currentVal - sensorReadingTimestamp;
            boolean hasPreviousReading = sensorReadingTimestamp != -1;
            sensorReadingTimestamp = currentVal;
            // Events per second, e.g. a 20 ms gap (2e7 ns) gives 50.
            double currentSensorPerSecond = 1.0 / diff * 1000000000;

            if (!hasPreviousReading) {
                // no interval yet, the rate stays unset
            } else if (Double.isNaN(sensorPerSecond)) {
                sensorPerSecond = currentSensorPerSecond;
            } else {
                // Exponential average keeping 95% of history, so one late event barely moves the
                // rate.
                sensorPerSecond = sensorPerSecond * 0.95 + currentSensorPerSecond * 0.05;
            }

            float[] notSmoothRotationMatrix = new float[16];
            // A 16-element array makes getRotationMatrix fill a 4x4 matrix.
            SensorManager.getRotationMatrix(notSmoothRotationMatrix, null, accelerometerValues, magnetometerValues);

            Quaternion newValues = new Quaternion();

            Matrix4 rotMat = new Matrix4(notSmoothRotationMatrix);

            try {
                // Any exception from inverse() leaves the matrix as it was.
                rotMat.inverse();
            } catch (Exception e) {
                // ignored, the matrix is used as it is
            }
            newValues.fromMatrix(rotMat);
            newValues.normalize();

            if (orientation == null) {
                // init with the first compass value
                orientation = newValues;
            }
            else {
                double difference = orientation.angleBetween(newValues);
                difference = AngleMath.normalizeRadians(difference);

                // Blend rate per second, capped between 1 and 20.
                double factor = 20;

                /*
                 * What we do here is to make the factor higher, when the difference angle
                 * is higher. This accelerates the compass catching the correct position.
                 * When the difference angle is near zero, we reduce this factor.
                 */
                double difAdjusted = Math.abs((difference > Math.PI ? ((Math.PI * 2) - difference) : difference));

                // E.g. a difference of 0.5 rad gives 10; below 0.05 rad the floor of 1 applies.
                factor = Math.max(1, difAdjusted * factor);
                factor = Math.min(20, factor);
                if (Double.isInfinite(factor) || Double.isNaN(factor)) {
                    factor = 1;
                }

                // factor / sensorPerSecond is the blend fraction per event, e.g. 10 / 50 = 0.2, so
                // the catch-up speed is independent of the event rate.
                orientation = orientation.slerp(orientation, newValues, factor / sensorPerSecond);
            }

            if (orientation != null) {
                setOrientationQuaternionAndMatrix(orientation);
            }
        }


        // Notifies at most once per 100 ms on any sensor event, even when no new orientation was
        // computed.
        if (System.currentTimeMillis() - listenerSubjectTimestamp > 100) {
            listenerSubject.onNext(null);
            listenerSubjectTimestamp = System.currentTimeMillis();
        }
    }

    private void setOrientationQuaternionAndMatrix(Quaternion orientation2) {
        // Normalization is applied to the clone, not to orientation2 itself.
        orientation2.clone().normalize();

        synchronized (syncToken) {
            // Quaternion and matrix are updated together under the lock so readers never see them
            // out of step.
            currentOrientationQuaternion.setAll(orientation2);
            currentOrientationRotationMatrix.setAll(orientation2.toRotationMatrix());
        }
    }
}
