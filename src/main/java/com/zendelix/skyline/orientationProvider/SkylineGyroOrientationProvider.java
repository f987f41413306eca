package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * Fuses gyroscope rotation with a smoothed compass orientation. The gyro drives every update, and
 * the compass only pulls the result back once rotation has slowed.
 */
public class SkylineGyroOrientationProvider extends SkylineAbstractOrientationProvider {
    private Context mContext;
    public float interpCOEFF = 0f;

    public SkylineGyroOrientationProvider(SensorManager sensorService, Context context) {

        super(sensorService);
        mContext = context;
        mSmoothCompass = new CompassSmoother(2000); // smoothing window in milliseconds
        sensorList.add(sensorService.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        sensorList.add(sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorList.add(sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @Override
    public void start() {
        // Forces re-seeding from the compass on every start, so an orientation from an earlier
        // session is never integrated further.
        positionInitialised = false;
        timestamp = 0;
        super.start();
    }

    @Override
    public void stop() {
        super.stop();

        // Clears the compass history, so a restarted provider must warm up again before it is
        // seeded.
        if (mSmoothCompass != null) mSmoothCompass.reset();
    }

    /**
     * Sensor event timestamps are in nanoseconds. For example, 10,000,000 ns times this factor
     * gives 0.01 s.
     */
    private static final double NS2S = 1.0f / 1000000000.0f;
    /**
     * Below this gyro magnitude the axis is left unnormalised, which avoids dividing by a
     * near-zero length.
     */
    private static final double EPSILON = 0.01f;
    public Quaternion mFusedOrientationQuaternion = new Quaternion();
    private long timestamp;
    private boolean positionInitialised = false;
    /**
     * Initial guess of the gyro event rate per second, refined as events arrive.
     */
    private double mGyroUpdatesPerSecond = 100;
    private long mGyroReceivedTimestamp = -1;

    CompassSmoother mSmoothCompass;

    private Quaternion deltaQuat = new Quaternion();
    private Quaternion interpolateQuat = new Quaternion();
    private Quaternion compassQuat = new Quaternion();
    private Matrix4 tmpMatrix = new Matrix4();

    // times at which slow / no rotation started, -1 while rotating faster
    long mStartedSlowMotionTime = -1;
    long mStartedNoMotionTime = -1;
    /**
     * Milliseconds, compared against differences of System.currentTimeMillis values.
     */
    private static final double SENSOR_LATENCY = 120.0; // how long to wait after the rotation slows down

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        long newTimestamp = System.currentTimeMillis();
        int eventSensorType = 0;

        if (sensorEvent != null) {
            eventSensorType = sensorEvent.sensor.getType();

            // copy new sensor data into the buffer
            if (eventSensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] lowPass = sensorEvent.values.clone();
                mSmoothCompass.updateAccelerometer(lowPass);
                float sumG = 0.0f;
                for (int i = 0; i < lowPass.length; ++i) {
                    sumG += (lowPass[i] * lowPass[i]);
                }
                sumG = (float) Math.sqrt(sumG);
                // A field magnitude outside 30..60 marks the compass as unreasonable.
                compassUnreasonable = !(sumG >= 30.0f && sumG <= 60.0f); // trust compass only if the field strength is plausible
            }
            if (eventSensorType == Sensor.TYPE_ACCELEROMETER) {
                mSmoothCompass.updateMagnetic(sensorEvent.values);
            }
        }

        // initialise quaternions from smoothed compass, but only if both compass and acceleration have been updated
        if (!positionInitialised && mSmoothCompass.hasSensorData() && mSmoothCompass.isWarmedUp()) {
            // Seeding waits until more than 64 samples are in the history. A null average leaves
            // the provider uninitialised, and it retries on the next event.
            Quaternion smoothedValue = mSmoothCompass.averageHistory();
            if (smoothedValue != null) {
                mFusedOrientationQuaternion.setAll(smoothedValue);
                positionInitialised = true;
            }
        }

        // only run sensor fusion if a new gyro sensor event has been received AND the algorithm is initialised.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE && positionInitialised) {

            // estimate the gyro event rate, which we will convert to decay constants later
            // limit estimated rate to a sensible range.
            if (mGyroReceivedTimestamp > 0) {
                // The rate comes from the wall-clock gap, so 10 ms gives 100/s. Samples outside
                // 10..1000/s are ignored, including a zero gap that yields infinity. Each accepted
                // sample has 1% weight, e.g. 0.99*100 + 0.01*200 = 101.
                double currentRate = 1.0 / ((newTimestamp - mGyroReceivedTimestamp) / 1000.0);
                if (currentRate > 10 && currentRate < 1000) {
                    mGyroUpdatesPerSecond = mGyroUpdatesPerSecond * 0.99 + currentRate * 0.01;
                }

            }
            // Recorded even when the rate sample was rejected.
            mGyroReceivedTimestamp = newTimestamp;

            // The first gyro event after initialisation only stores its timestamp, since there is
            // no interval to integrate yet.
            if (timestamp != 0) {

                final double dT = (sensorEvent.timestamp - timestamp) * NS2S;

                // axis of rotation from gyro data. This is a velocity (rad/s), not an angle.
                float axisX = sensorEvent.values[0];
                float axisY = sensorEvent.values[1];
                float axisZ = sensorEvent.values[2];
                double gyroMagnitude = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);

                // normalise gyro input so it can be scaled down later.
                if (gyroMagnitude > EPSILON) {
                    axisX /= gyroMagnitude;
                    axisY /= gyroMagnitude;
                    axisZ /= gyroMagnitude;
                }

                // see what the gyro was doing:
                double gyroRadPerSec = gyroMagnitude / dT;
                // gyroMagnitude is divided by dT, and the thresholds 250 and 20 apply to that
                // quotient. For example, 0.5 rad/s at dT 0.01 gives 50: mostly stationary, but not
                // absolutely stationary.
                boolean isMostlyStationary = gyroRadPerSec < 250;
                boolean isAbsolutelyStationary = gyroRadPerSec < 20;
                if (isMostlyStationary) {
                    if (mStartedSlowMotionTime == -1) { // only store the first occurrence
                        mStartedSlowMotionTime = newTimestamp;
                    }
                } else {
                    mStartedSlowMotionTime = -1;
                }
                if (isAbsolutelyStationary) {
                    if (mStartedNoMotionTime == -1) { // only store the first occurrence
                        mStartedNoMotionTime = newTimestamp;
                    }
                } else {
                    mStartedNoMotionTime = -1;
                }
                // drop the compass history while the phone rotates or has only just stopped rotating
                if (mStartedNoMotionTime == -1 || newTimestamp - mStartedNoMotionTime < SENSOR_LATENCY) {
                    // History is rebuilt only from samples taken after the device has been still
                    // for more than SENSOR_LATENCY ms.
                    mSmoothCompass.reset();
                }
                Quaternion compassData = null;
                if (mStartedSlowMotionTime == -1) {
                    // do nothing
                } else if (newTimestamp - mStartedSlowMotionTime > SENSOR_LATENCY) {
                    // takeLastQuaternion clears the stored value, so each compass sample drives at
                    // most one correction.
                    compassData = mSmoothCompass.takeLastQuaternion();
                }

                // apply fusion
                double rotationAlpha = gyroMagnitude * dT;
                // multiply rotation by 0.95 for now:
                if (compassData != null) {
                    // Shrinks the gyro step by 5% whenever a compass sample will also pull the
                    // orientation.
                    rotationAlpha *= 0.95;
                }
                // X and Y are swapped and all three are negated to map the gyro axes onto the
                // fused orientation's axes. Keep this mapping consistent with the deltaQuat.a
                // argument order.
                double axisXDegrees = -Math.toDegrees(axisY * rotationAlpha);
                double axisYDegrees = -Math.toDegrees(axisX * rotationAlpha);
                double axisZDegrees = -Math.toDegrees(axisZ * rotationAlpha);
                deltaQuat.fromEuler(axisXDegrees, axisYDegrees, axisZDegrees);

                mFusedOrientationQuaternion.multiplyLeft(deltaQuat);
                if (compassData == null) {
                    // write directly to the buffer
                    setOrientationQuaternionAndMatrix(mFusedOrientationQuaternion);
                } else {
                    final double angularDistance = mFusedOrientationQuaternion.dot(compassData);

                    // A NaN distance drops back to uninitialised and clears the history, so
                    // orientation is re-seeded from the compass after warm-up. The published
                    // orientation keeps its last value until then.
                    if (Double.isNaN(angularDistance)) {
                        positionInitialised = false;
                        timestamp = 0;
                        mSmoothCompass.reset();
                        return;
                    }
                    // slerp towards smoothed compass data, but animate the whole thing over time.
                    Quaternion useIfCancelled = null;
                    // After more than 240 ms without motion, the averaged history replaces the
                    // single latest compass sample as the target.
                    if (mStartedNoMotionTime == -1) {
                        // do nothing
                    } else if (newTimestamp - mStartedNoMotionTime > SENSOR_LATENCY * 2) {
                        // use average history if phone was still for a long time
                        useIfCancelled = mSmoothCompass.averageHistory();
                    }

                    interpolateQuat.identity();
                    if (useIfCancelled != null) {
                        compassQuat = useIfCancelled;
                    } else {
                        // correct for the angular distance that the sensor fusion is off:
                        final double interpCOEFF = (1.0 - angularDistance) * 10.0;
                        compassQuat.identity();
                        // This local interpCOEFF shadows the field. (1 - distance) * 10 is clamped
                        // to 0.1..0.9, e.g. a distance of 0.95 gives 0.5.
                        compassQuat = compassQuat.slerp(mFusedOrientationQuaternion, compassData, (float) limit(interpCOEFF, 0.9, 0.1));
                    }

                    // if the sensor fusion code is running at 100hz, then the correction per frame is 0.1.
                    interpCOEFF = (float) limit((float) (1 / mGyroUpdatesPerSecond) * 10f, 1.0, 0.0);
                    // The field interpCOEFF is 10 / rate, clamped to 0..1. At 100/s that is 0.1,
                    // and at 50/s it is 0.2, so the pull per second stays roughly the same
                    // whatever the event rate.
                    interpolateQuat = interpolateQuat.slerp(mFusedOrientationQuaternion, compassQuat, interpCOEFF);

                    setOrientationQuaternionAndMatrix(interpolateQuat);

                    // Feeds the corrected orientation back in, so the next gyro step starts from
                    // it.
                    mFusedOrientationQuaternion.setAll(interpolateQuat);
                }
            }
            // Updated on every gyro event once initialised, including the first one.
            timestamp = sensorEvent.timestamp;
            fpsCounter.logFrame();
        }
        // Listeners are notified at most once per 100 ms, whatever sensor produced the event.
        if (System.currentTimeMillis() - listenerSubjectTimestamp > 100L) {
            listenerSubject.onNext(null);
            listenerSubjectTimestamp = System.currentTimeMillis();
        }

    }

    private void setOrientationQuaternionAndMatrix(Quaternion inQ) {
        inQ = inQ.clone();
        inQ.normalize();

        // The quaternion and matrix are written together under syncToken, so readers holding the
        // same lock see a matching pair.
        synchronized (syncToken) {
            currentOrientationQuaternion.setAll(inQ);
            final double[] newMatrix = inQ.toRotationMatrix(tmpMatrix).getDoubleValues();
            currentOrientationRotationMatrix.setAll(newMatrix);
        }
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    /**
     * Clamps to [lower, upper]. The argument order is upper before lower.
     */
    private double limit(double input, double upper, double lower) {
        if (input > upper) {
            input = upper;
        } else if (input < lower) {
            input = lower;
        }
        return input;
    }
}
