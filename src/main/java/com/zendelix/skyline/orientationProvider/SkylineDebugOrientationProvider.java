/*
 * Derives orientation from accelerometer and magnetometer readings alone, smooths it with a fixed
 * slerp step, and publishes it to the base class fields. It also appends the raw and resulting
 * values, one text line per update, to a file created at construction. Once both sensors have
 * reported, every event from either sensor triggers a recomputation.
 */
package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * This is a OrientationProvider implementation which only includes the
 * compass. For debugging it writes the raw sensor values and the resulting
 * orientations to a file.
 *
 */
public class SkylineDebugOrientationProvider extends SkylineAbstractOrientationProvider {
    private float[] accelerometerValues = null;
    private float[] magnetometerValues = null;

    Quaternion orientation = null;
    private Context mContext;

    public SkylineDebugOrientationProvider(SensorManager sensorManager, Context context) {
        super(sensorManager);
        mContext = context;
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));

        // The current millisecond time in the file name gives each provider instance its own file.
        File test = new File("/sdcard/test" + System.currentTimeMillis() + ".dat");
        try {
            testWriter = new OutputStreamWriter(new FileOutputStream(test));
            testWriter.write("#time mag0 mag1 mag2 acc0 acc1 acc2 quatx quaty quatz quatw smoothx smoothy smoothz smoothw\n");
        } catch (Exception e) {
            e.printStackTrace();
            // If opening the file or writing the header fails, the writer is left null, so logging
            // is skipped while orientation tracking still runs.
            testWriter = null;
        }
        startTime = System.currentTimeMillis();
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    OutputStreamWriter testWriter = null;

    long startTime = 0;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = sensorEvent.values.clone();
            fpsCounter.logFrame();
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = sensorEvent.values.clone();
        }
        // update once both sensors have delivered values
        if (accelerometerValues != null && magnetometerValues != null) {

            float[] notSmoothRotationMatrix = new float[16];
            // Fills a 4x4 array from the gravity and magnetic vectors; the inclination output is
            // not needed, so null is passed.
            SensorManager.getRotationMatrix(notSmoothRotationMatrix, null, accelerometerValues, magnetometerValues);

            Quaternion newValues = new Quaternion();

            Matrix4 rotMat = new Matrix4(notSmoothRotationMatrix);

            try {
                // Inverting swaps the direction of the mapping between device and world
                // coordinates before the matrix is converted to a quaternion.
                rotMat.inverse();
            } catch (Exception e) {
                // ignored, the matrix is used as it is
            }
            newValues.fromMatrix(rotMat);
            newValues.normalize();

            if (orientation == null) {
                // The first reading is taken as is, so there is no ramp up from identity.
                orientation = newValues;
            } else {
                // Each update moves 0.5% of the way toward the new reading; after 100 updates with
                // a constant offset, about 61% of it remains (0.995^100).
                orientation = orientation.slerp(orientation, newValues, 0.005);
            }

            setOrientationQuaternionAndMatrix(orientation);

            if (testWriter != null) {
                try {
                    // Columns follow the header written in the constructor: milliseconds since
                    // construction, magnetometer, accelerometer, the unsmoothed quaternion, then
                    // the smoothed one.
                    testWriter.write((System.currentTimeMillis() - startTime) + " ");
                    testWriter.write(magnetometerValues[0] + " " + magnetometerValues[1] + " " + magnetometerValues[2] + " ");
                    testWriter.write(accelerometerValues[0] + " " + accelerometerValues[1] + " " + accelerometerValues[2] + " ");

                    testWriter.write(newValues.x + " " + newValues.y + " " + newValues.z + " " + newValues.w + " ");
                    testWriter.write(orientation.x + " " + orientation.y + " " + orientation.z + " " + orientation.w + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Listener notifications are throttled to at most one per 100 ms, whatever the sensor
        // rate.
        if (System.currentTimeMillis() - listenerSubjectTimestamp > 100) {
            listenerSubject.onNext(null);
            listenerSubjectTimestamp = System.currentTimeMillis();
        }
    }

    private void setOrientationQuaternionAndMatrix(Quaternion orientation2) {
        orientation2.clone().normalize();

        synchronized (syncToken) {
            // The quaternion and matrix are written together under syncToken, so a reader holding
            // the lock sees one consistent pose.
            currentOrientationQuaternion.setAll(orientation2);
            currentOrientationRotationMatrix.setAll(orientation2.toRotationMatrix());
        }
    }
}
