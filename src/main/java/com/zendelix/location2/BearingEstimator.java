/*
 * Turns a stream of location fixes into a smoothed bearing and an average speed. addFix hands each
 * fix to processLocation. That method records a speed for every fix (zero for fixes that fail the
 * speed and accuracy gates) in a 120-slot circular buffer. It feeds fixes that pass into a bearing
 * ring, either directly or batched through fixBuffer until a full window is collected. getBearing
 * averages the ring's bearings pairwise and subtracts a meridian-convergence correction from a
 * cached GeoProjection; getAverageSpeed averages the newest window of speeds; toEstimate combines
 * both.
 */
package com.zendelix.location2;

import android.location.Location;

import com.zendelix.geo2.GeoProjection;
import com.zendelix.util.AngleMath;

public class BearingEstimator
{
    private Settings settings;

    public BearingEstimator(Settings settings)
    {
        this.settings = settings;
    }

    /**
     * Entry point for new fixes.
     */
    public void addFix(Location location)
    {
        processLocation(location);
    }

    /**
     * NaN marks a value that is unavailable; toEstimate leaves bearing as NaN when getBearing
     * returns -1.
     */
    public static class Estimate
    {
        public double bearing = Double.NaN;
        public double speed = Double.NaN;
    }

    //
    //
    //
    // Ring

    private Location[] fixRing;
    /**
     * Next slot to write. It wraps at the current window size, so the ring holds the newest
     * windowSize fixes in slot order, not time order.
     */
    private int ringHead;

    private void addToRing(Location location)
    {
        if (fixRing == null) {
            fixRing = new Location[4];
        }

        int bufferSize = settings.getWindowSize();

        // Resets the head if the window size shrank since the last write, for example a head of 3
        // after the window changes to 2.
        if (ringHead < 0 || ringHead >= bufferSize) {
            ringHead = 0;
        }

        fixRing[ringHead] = location;

        if (++ringHead >= bufferSize) {
            ringHead = 0;
        }
    }

    //
    //
    //
    // Bearing

    /**
     * Compute the arithmetic mean, corrected if crossing a boundary.
     *
     * @param angle1 First angle
     * @param angle2 Second angle
     * @return Mean of two angles.
     */
    private double averageAngle(double angle1, double angle2)
    {
        // Example: 350 and 10 give a diff of 340, so the sum becomes 0 and the mean is 0, not 180;
        // 10 and 30 give 20.
        double diff = Math.abs(angle1 - angle2);
        double sum = angle1 + angle2;

        if (diff > 180) {
            sum -= 360;
        }

        double average = sum / 2;

        return AngleMath.normalizeDegrees(average);
    }

    public int getBearing()
    {
        if (fixRing == null) {
            return -1;
        }

        int windowSize = settings.getWindowSize();

        // Any fix with no position or bearing makes the window unusable.
        for (int i = 0; i < windowSize; ++i) {
            if (fixRing[i] == null
                    || fixRing[i].getLatitude() == 0 || fixRing[i].getLongitude() == 0
                    || fixRing[i].getBearing() == 0) {
                return -1;
            }
        }

        double bearing;

        // A window of 2 averages two slots and a window of 4 averages the two pair means; any
        // other size uses slot 0 alone. Pairs are formed by slot position.
        switch (windowSize) {
            case 2:
                bearing = averageAngle(fixRing[0].getBearing(), fixRing[1].getBearing());
                break;
            case 4:
                double hi = averageAngle(fixRing[0].getBearing(), fixRing[1].getBearing());
                double lo = averageAngle(fixRing[2].getBearing(), fixRing[3].getBearing());
                bearing = averageAngle(hi, lo);
                break;
            default:
                bearing = fixRing[0].getBearing();
                break;
        }

        // Subtract the model's correction at the first fix.
        GeoProjection model = declinationModel();

        if (model != null) {
            bearing -= model.meridianConvergence(fixRing[0].getLatitude(), fixRing[0].getLongitude());
        }

        // The cast drops the fractional degrees, so 359.7 becomes 359.
        return (int)AngleMath.normalizeDegrees(bearing);
    }

    //
    //
    //
    // Speed

    private static final int SPEEDS_SIZE = 120;
    /**
     * Index of the next speed slot to overwrite, wrapping at SPEEDS_SIZE.
     */
    private int speedIndex;
    private int sampleCount;
    private double[] speeds;
    /**
     * Running total of the stored samples; once the buffer is full, each overwritten value is
     * subtracted before the new one is added.
     */
    private double speedSum;

    public double getAverageSpeed()
    {
        if (speeds == null) {
            return 0;
        }

        // Any fix that failed the gates since the last one that passed forces a reported speed of
        // 0.
        if (skipCount > 0) {
            return 0;
        }

        int windowSize = settings.getWindowSize();
        double sum = 0;

        for (int i = 0; i < windowSize; ++i) {

            // Walks backwards from the newest sample. With speedIndex 1 and a window of 4 it reads
            // slots 0, 119, 118 and 117; slots not yet written count as 0.
            int prev = speedIndex - 1 - i;

            if (prev < 0) {
                prev += SPEEDS_SIZE;
            }

            sum += speeds[prev];
        }

        return sum / windowSize;
    }

    private void addSpeed(double speed)
    {
        if (speeds == null) {
            speeds = new double[SPEEDS_SIZE];

            for (int i = 0; i < SPEEDS_SIZE; ++i) {
                speeds[i] = 0;
            }
        }

        if (sampleCount == SPEEDS_SIZE) {
            speedSum -= speeds[speedIndex];
        }

        speedSum += speed;
        speeds[speedIndex] = speed;

        if (++speedIndex >= SPEEDS_SIZE) {
            speedIndex = 0;
        }

        if (sampleCount < SPEEDS_SIZE) {
            ++sampleCount;
        }
    }

    //
    //
    //
    // Incoming data

    private Location[] fixBuffer;
    private int bufferHead;
    private int skipCount;
    private int dropCount;

    private void processLocation(Location location)
    {
        double minSpeed = settings.getMinSpeed();
        double maxAccuracy = settings.getMaxAccuracy();
        int bufferSize = settings.getWindowSize();

        // A fix qualifies only with a reported speed of at least minSpeed and an accuracy no worse
        // than maxAccuracy; any other fix records a speed of 0 and counts as skipped.
        if (location.getSpeed() >= minSpeed && location.hasSpeed() && location.getAccuracy() <= maxAccuracy) {

            // Store all speed.
            addSpeed(location.getSpeed());

            // After two or more skipped fixes, or with a partly filled buffer, collect a full window first.
            if (skipCount > 1 || bufferHead != 0 || dropCount >= 4) {

                if (bufferSize != 1) {

                    if (fixBuffer == null) {
                        fixBuffer = new Location[4];
                    }

                    if (bufferHead < 0 || bufferHead >= bufferSize) {
                        bufferHead = 0;
                    }

                    // Restart the window after two or more skipped fixes.
                    if (skipCount >= 2) {
                        bufferHead = 0;
                    }

                    fixBuffer[bufferHead] = location;

                    // Once the buffer holds a full window, all of it is copied into the ring in
                    // order, so the ring changes only once per completed window.
                    if (++bufferHead == bufferSize) {
                        for (int i = 0; i < bufferSize; ++i) {
                            addToRing(fixBuffer[i]);
                        }

                        bufferHead = 0;
                    }
                }
            }
            else {
                addToRing(location);
            }

            // A qualifying fix ends a run of skips, so the next fix can go straight to the ring
            // unless a batch is still partly filled.
            skipCount = 0;
        }
        else {
            addSpeed(0);
            ++skipCount;
        }

        dropCount = 0;
    }

    //
    //
    //
    // Correction model

    private GeoProjection declination;
    private short declinationKey;

    private GeoProjection declinationModel()
    {
        short key = settings.getDeclinationKey();

        // A new projection is built only when the settings return a different key; otherwise the
        // cached one is reused.
        if (declination == null || declinationKey != key) {
            declination = new GeoProjection(key);
            declinationKey = key;
        }

        return declination;
    }

    /**
     * Consolidate estimates into a readable struct.
     *
     * @return An estimate struct
     */
    public Estimate toEstimate()
    {
        Estimate estimate = new Estimate();
        estimate.speed = getAverageSpeed();

        int bearing = getBearing();

        if (bearing != -1) {
            estimate.bearing = bearing;
        }

        return estimate;
    }

    /**
     * Every getter is read again on each call, so changed settings take effect on the next fix or
     * query.
     */
    public static abstract class Settings
    {
        public abstract int getWindowSize();

        public abstract double getMinSpeed();

        public abstract double getMaxAccuracy();

        public abstract short getDeclinationKey();
    }

}
