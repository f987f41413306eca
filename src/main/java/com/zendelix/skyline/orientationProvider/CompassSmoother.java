/*
 * Turns paired accelerometer and magnetometer readings into orientation quaternions and stacks
 * them so that they merge like a binary counter, each older entry being a pair-wise slerp average
 * of 16 readings. Each accelerometer update runs updateOrientation, while magnetometer updates
 * only store values. Callers read the newest single reading through takeLastQuaternion or a blend
 * of the stored blocks through averageHistory, and reset clears the history so warm-up starts
 * over.
 */
package com.zendelix.skyline.orientationProvider;

import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

class CompassSmoother {

    private float[] accelValues = null;
    private long accelTime = -1;

    private float[] magValues = null;
    private long magTime= -1;

    private Quaternion lastQuaternion = null;
    private Stack<Quaternion> history = new Stack<Quaternion>();
    private int historyCount = 0;

    private Quaternion currentQuaternion = new Quaternion();
    private Matrix4 rotationMatrix = new Matrix4();

    private long windowMillis = 0;                          // how many milliseconds should the smoothing use?

    public CompassSmoother(final long windowMillis) {
        this.windowMillis = windowMillis;
    }

    public void updateAccelerometer(float[] values) {
        accelValues = values.clone();
        accelTime = System.currentTimeMillis();
        updateOrientation();
    }

    public void updateMagnetic(float[] values) {
        magValues = values.clone();
        magTime = System.currentTimeMillis();
    }

    public void reset() {
        history.clear();
        historyCount = 0;
    }

    public void updateOrientation() {
        if (magValues == null || accelValues == null) return;
        // Readings more than 100 ms apart describe different moments, so no orientation is derived
        // from them.
        if (Math.abs(magTime - accelTime) > 100L) return;

        float[] inR =  new float[16];
        // A 16-element array requests the 4x4 form. A reading whose rotation matrix cannot be
        // computed is skipped.
        if (!SensorManager.getRotationMatrix(inR, null, magValues, accelValues)) return;

        currentQuaternion.identity();
        rotationMatrix.setAll(inR);
        try {
            // A matrix that cannot be inverted ends the update before anything is stored.
            rotationMatrix.inverse();
        } catch (Exception e) {
            return;
        }
        currentQuaternion.fromMatrix(rotationMatrix);
        currentQuaternion.normalize();

        // A separate copy keeps the in-place work on currentQuaternion in the next update from
        // changing what the history and takeLastQuaternion hold.
        lastQuaternion = new Quaternion(currentQuaternion);

        history.push(lastQuaternion);

        // merge stacks whenever possible
        historyCount++;
        // Example: on the 4th reading, level 2 merges readings 3 and 4, then level 4 merges that
        // with the average of 1 and 2, leaving one entry for four readings.
        mergeLevel(2);

        // cap at 14 levels
        if(historyCount > 224) {
            // Past 224 readings, every 16th one drops the oldest entry, keeping the stack near 14
            // blocks of 16.
            if(historyCount % 16 == 0) {
                history.remove(0);
            }
        }
    }

    // merge-average all stack values when possible
    private void mergeLevel(final int level) {
        // Levels double 2, 4, 8, 16, so merging stops once 16 readings share one entry.
        if (level > 16) { // cap at level 16
            return;
        }
        if (historyCount % level == 0) {
            Quaternion stackTop = history.pop();
            Quaternion stackBelow = history.pop();
            Quaternion averaged = new Quaternion().slerp(stackTop, stackBelow, 0.5);
            history.push(averaged);
            // recursively merge other levels too, if possible
            mergeLevel(level * 2);
        }
    }

    public boolean hasSensorData() {
        return (magValues != null && accelValues != null);
    }

    public boolean isWarmedUp() {
        // More than 64 readings means at least four complete 16-reading blocks.
        return (historyCount > 64);
    }

    /**
     * Each reading is handed out once; a second call before the next update returns null.
     */
    public Quaternion takeLastQuaternion() {
        Quaternion result = lastQuaternion;
        lastQuaternion = null;
        return result;
    }

    public Quaternion averageHistory() {
        if (history.isEmpty()) return null;

        // find items to average
        ArrayList<Quaternion> toAverage = new ArrayList<Quaternion>();
        // Only complete 16-reading blocks count, at most 14; 100 readings give 6. The iterator
        // starts at the bottom of the stack, so the oldest entries are taken.
        final int itemCount = Math.min(historyCount, 224) / 16;
        if (itemCount > 0) {
            Iterator<Quaternion> it = history.iterator();
            for (int i = 0; it.hasNext() && i < itemCount; ++i) {
                toAverage.add(it.next());
            }

            // slerp them all together
            ArrayList<Quaternion> nextStage;
            while (toAverage.size() > 1) {
                // average together pairs of quaternions
                nextStage = new ArrayList<Quaternion>();
                // An odd last item is dropped at each stage; with 5 items the stages go 5, 2, 1
                // and the fifth block is left out.
                for (int i = 0; i < toAverage.size() - 1; i += 2) {
                    nextStage.add(new Quaternion().slerp(toAverage.get(i), toAverage.get(i + 1), 0.5));
                }
                toAverage = nextStage;

            }
            if (toAverage.isEmpty()) return null;

            return toAverage.get(0);
        }
        return null;
    }

}
