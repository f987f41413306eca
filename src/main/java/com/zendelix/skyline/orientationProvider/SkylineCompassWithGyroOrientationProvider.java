package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.zendelix.util.AngleMath;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * Mixes compass and gyroscope: the gyro integrates rotation and is pulled towards the compass
 * while the compass is steady, and the output is pulled towards the gyro while the compass turns
 * fast.
 */
public class SkylineCompassWithGyroOrientationProvider extends SkylineAbstractOrientationProvider {
    private float[] accelerometerValues = null;
    private float[] magnetometerValues = null;

    CompassSmoother mSmoothCompass;

    // quaternion representation of gyro integration
    Quaternion gyroOrientation = null;
    Quaternion tempOrientation = new Quaternion();

    // quaternion representation of compass-only orientation
    Quaternion compassOnlyOrientation = new Quaternion();

    // like the complemented orientation
    Quaternion orientation = new Quaternion();


    long startTime = 0;

    double sensorPerSecond = Double.NaN;
    long sensorReadingTimestamp = -1;
    private Context mContext;
    private double mRadPerSecondCompass = Double.NaN;
    private double mRadPerSecondGyro = Double.NaN;

    // running average of the angle between compass and gyro orientation
    private double gyroError = 1.0;


    public SkylineCompassWithGyroOrientationProvider(SensorManager sensorManager, Context context) {
        super(sensorManager);
        mContext = context;

        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));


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
        mGyroTimestamp = 0;
    }


    /**
     * Rad/s thresholds: below 0.15 the compass counts as steady; at 2.0 and above it stops
     * correcting the gyro.
     */
    private static final double RAD_PER_SECOND_PRECISE_COMPASS = 0.15;
    private static final double RAD_PER_SECOND_UNRELIABLE_COMPASS = 2.0;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = sensorEvent.values.clone();
            fpsCounter.logFrame();

            mSmoothCompass.updateAccelerometer(sensorEvent.values);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = sensorEvent.values.clone();

            mSmoothCompass.updateMagnetic(sensorEvent.values);
        }

        // update on magnetometer events once both sensors have delivered values
        if (accelerometerValues != null && magnetometerValues != null && sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            //calc sensors per second

            long currentVal = sensorEvent.timestamp;
            // Event timestamps are in nanoseconds; the first reading has no previous timestamp,
            // so its rate is not used to seed the average.
            long diff = currentVal - sensorReadingTimestamp;
            boolean firstReading = sensorReadingTimestamp == -1;
            sensorReadingTimestamp = currentVal;


            // 1 second (ns) / diff in ns

            double currentSensorPerSecond = 1.0 / (double) diff * 1000000000;

            if (Double.isNaN(sensorPerSecond)) {
                if (!firstReading) {
                    sensorPerSecond = currentSensorPerSecond;
                }
            } else {
                sensorPerSecond = sensorPerSecond * 0.95 + currentSensorPerSecond * 0.05;
            }

            // USE COMPASS ONLY
            float[] notSmoothRotationMatrix = new float[16];
            SensorManager.getRotationMatrix(notSmoothRotationMatrix, null, accelerometerValues, magnetometerValues);

            Quaternion newValues = new Quaternion();

            Matrix4 rotMat = new Matrix4(notSmoothRotationMatrix);

            try {
                rotMat.inverse();
            } catch (Exception e) {
                // ignored, the matrix is used as it is
            }

            newValues.fromMatrix(rotMat);

            newValues.normalize();


            // MIX COMPASS AND GYRO
            if (gyroOrientation == null) {
                // init with compass value
                gyroOrientation = newValues;
            } else {
                double difference = gyroOrientation.angleBetween(newValues);
                difference = AngleMath.normalizeRadians(difference);

                /*
                  What we do here is to make the factor higher, when the difference angle
                  is higher. This accelerates the compass catching the correct position.
                  When the difference angle is near zero, we reduce this factor.
                 */
                double factor = 20.0;
                double difAdjusted = Math.abs((difference > Math.PI ? ((Math.PI * 2) - difference) : difference));
                factor = Math.max(1, difAdjusted * factor);
                // Capped at 5 here, lower than the compass-only provider's 20.
                factor = Math.min(5, factor);
                if (Double.isInfinite(factor) || Double.isNaN(factor)) {
                    factor = 1;
                }

                // measure angular speed for compass
                // interpolate
                tempOrientation.setAll(compassOnlyOrientation);

                // The compass-only track follows the raw readings at the same rate as the gyro
                // correction, so its step size measures how fast the compass moves.
                tempOrientation = tempOrientation.slerp(tempOrientation, newValues, factor / sensorPerSecond);

                // get error
                double diffCompassAngle = compassOnlyOrientation.angleBetween(tempOrientation);
                // Folds angles above pi to their short equivalent before taking the magnitude.
                diffCompassAngle = Math.abs(((diffCompassAngle > Math.PI ? (diffCompassAngle - Math.PI * 2.0) : diffCompassAngle)));
                if (!Double.isNaN(diffCompassAngle)) {
                    // Radians per second, e.g. 0.01 rad over 20,000,000 ns gives 0.5 rad/s.
                    double rotationSpeed = diffCompassAngle / (NS2S * diff);
                    if (Double.isNaN(mRadPerSecondCompass)) {
                        mRadPerSecondCompass = rotationSpeed;
                    } else {
                        mRadPerSecondCompass = 0.9 * mRadPerSecondCompass + 0.1 * rotationSpeed;
                    }
                }

                compassOnlyOrientation.setAll(tempOrientation);

                // NaN compares false here, so the gyro gets no compass correction until a rate has
                // been measured.
                if (mRadPerSecondCompass < RAD_PER_SECOND_UNRELIABLE_COMPASS) {
                    gyroOrientation.slerp(newValues, factor / sensorPerSecond);
                }
                // ALWAYS GIVEN TO COMPLEMENTED:
                orientation.slerp(newValues, factor / sensorPerSecond);
            }


            // Gyro drift is only measured while both compass and gyro are nearly still.
            if (mRadPerSecondCompass < RAD_PER_SECOND_PRECISE_COMPASS && mRadPerSecondGyro < RAD_PER_SECOND_PRECISE_COMPASS) {
                double gyroErrorCurrent = compassOnlyOrientation.angleBetween(gyroOrientation);
                gyroErrorCurrent = Math.abs(((gyroErrorCurrent > Math.PI ? (gyroErrorCurrent - Math.PI * 2.0) : gyroErrorCurrent)));
                if (!Double.isNaN(gyroErrorCurrent)) {
                    gyroError = gyroError * 0.9 + gyroErrorCurrent * 0.1;
                }
            }

            // while the compass turns fast, pull the orientation towards the gyro orientation

            if (!Double.isNaN(mRadPerSecondCompass) && mRadPerSecondCompass > RAD_PER_SECOND_PRECISE_COMPASS) {
                // the faster the compass turns, the higher the factor
                double factor = mRadPerSecondCompass / (1000.0 / sensorPerSecond);
                // E.g. 1 rad/s at 50 events per second gives 1 / 20 = 0.05 per event.
                orientation.slerp(gyroOrientation, factor);
            }
            // set this value whenever new pose values have been calculated 
            setOrientationQuaternionAndMatrix(orientation);
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Runs after the compass branch, so on a gyro event the fused orientation is not
            // republished.
            processGyro(sensorEvent);
        }


        if (System.currentTimeMillis() - listenerSubjectTimestamp > 100) {
            listenerSubject.onNext(null);
            listenerSubjectTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Integrates one gyroscope sample into gyroOrientation and updates the smoothed gyro rotation
     * speed.
     */
    private void processGyro(SensorEvent sensorEvent) {

        // can process gyro only if there was a compass position/orientation before (otherwise we have no compass orientation to adjust to)
        if (gyroOrientation == null) {
            return;
        }

        // mGyroTimestamp starts at 0; the first sample only records its timestamp, so each
        // integrated step spans one sample interval.
        if (mGyroTimestamp == 0) {
            mGyroTimestamp = sensorEvent.timestamp;
            return;
        }
        long diff = sensorEvent.timestamp - mGyroTimestamp;
        float rotationX = sensorEvent.values[0];
        float rotationY = sensorEvent.values[1];
        float rotationZ = sensorEvent.values[2];
        double omegaMagnitude = Math.sqrt(rotationX * rotationX + rotationY * rotationY + rotationZ * rotationZ);
        // Axis is only normalized for rates above EPSILON to avoid dividing by near zero.
        if (omegaMagnitude > EPSILON) {
            rotationX /= omegaMagnitude;
            rotationY /= omegaMagnitude;
            rotationZ /= omegaMagnitude;
        }
        double thetaOverTwo = omegaMagnitude * diff * NS2S;

        tempOrientation.setAll(gyroOrientation);


        // The axes are swapped and negated to match this orientation's angle order, and each angle
        // is converted to degrees.
        deltaQuat.fromEuler(-Math.toDegrees(rotationY * thetaOverTwo), -Math.toDegrees(rotationX * thetaOverTwo), -Math.toDegrees(rotationZ * thetaOverTwo));
        tempOrientation.multiplyLeft(deltaQuat);


        // get error in length of rotation
        double diffCompassAngle = gyroOrientation.angleBetween(tempOrientation);
        diffCompassAngle = Math.abs(((diffCompassAngle > Math.PI ? (diffCompassAngle - Math.PI * 2.0) : diffCompassAngle)));
        if (!Double.isNaN(diffCompassAngle)) {
            double rotationSpeed = diffCompassAngle / (NS2S * diff);

            if (Double.isNaN(mRadPerSecondGyro)) {
                mRadPerSecondGyro = rotationSpeed;
            } else {
                // Weights new samples 30%, reacting faster than the compass average.
                mRadPerSecondGyro = 0.7 * mRadPerSecondGyro + 0.3 * rotationSpeed;
            }
        }

        gyroOrientation.setAll(tempOrientation);

        mGyroTimestamp = sensorEvent.timestamp;
    }

    private void setOrientationQuaternionAndMatrix(Quaternion orientation2) {
        orientation2.clone().normalize();

        synchronized (syncToken) {
            currentOrientationQuaternion.setAll(orientation2);
            currentOrientationRotationMatrix.setAll(orientation2.toRotationMatrix());
        }
    }

    private long mGyroTimestamp = 0;
    /**
     * Rad/s below which the axis is left unnormalized.
     */
    private static final double EPSILON = 0.01f;
    private Quaternion deltaQuat = new Quaternion();
}
