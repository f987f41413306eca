/*
 * Estimates the offset between the altitude a location fix reports and the altitude derived from
 * barometric pressure, and keeps a trimmed average of recent offsets. addLocation filters each
 * fix: a barometer must be present, altitude and accuracy must be set, accuracy must be 30 m or
 * better, and the pressure reading must be a number and less than 5 seconds old. It then appends
 * the difference to a circular array capped at 30 entries and calls computeAverage. That method
 * sorts a copy, drops the extreme fifths and stores the mean in averageAltitude.
 */
package com.zendelix.location2;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarometricAltitude
{
    public static boolean hasBarometer(Context context)
    {
        if (context == null) {
            return false;
        }

        return context.getPackageManager().hasSystemFeature("android.hardware.sensor.barometer");
    }

    private static BarometricAltitude instance;
    private Context context;

    private androidx.collection.CircularArray<Double> altitudes;
    private double averageAltitude;

    private float pressure;
    private long lastTime;
    private Location lastLocation;

    public boolean addLocation(Location location)
    {
        if (location == null) {
            return false;
        }

        // The fix is remembered even when one of the checks below rejects it.
        lastLocation = location;
        if (!hasBarometer(context)) {
            return false;
        }
        if (!location.hasAltitude()) {
            return false;
        }
        if (!location.hasAccuracy()) {
            return false;
        }
        if (location.getAccuracy() > 30) {
            return false;
        }
        // An altitude of exactly zero is treated as absent.
        if (location.getAltitude() == 0) {
            return false;
        }

        double altitude = location.getAltitude();

        if (Float.isNaN(pressure)) {
            return false;
        }
        if (System.currentTimeMillis() - lastTime >= 5000) {
            return false;
        }

        // Converts pressure to altitude against standard sea-level pressure. For example, a fix at
        // 250 m with a pressure altitude of 240 m stores an offset of 10.
        double dif = altitude - SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure);

        altitudes.addLast(dif);

        try {
            // Keeps at most 30 offsets by dropping the oldest one after each add.
            if (altitudes.size() > 30) {
                altitudes.removeFromStart(1);
            }

        }
        catch (ArrayIndexOutOfBoundsException ex) {
            // Ignored.
        }

        computeAverage();

        return true;
    }

    /**
     * Average the stored differences, leaving out the lowest and highest fifth.
     */
    private void computeAverage()
    {
        if (altitudes == null) {
            return;
        }

        if (altitudes.isEmpty()) {
            return;
        }

        List<Double> copy = new ArrayList<>(altitudes.size());

        for (int i = 0; i < altitudes.size(); ++i) {
            Double add = altitudes.get(i);
            if (add == null) {
                continue;
            }

            copy.add(add);
        }

        Collections.sort(copy);

        // Integer division already truncates. With 30 values, strip is 6 and the mean covers the
        // middle 18; with fewer than 5 values nothing is dropped, so the sublist is never empty
        // here.
        int strip = (int)Math.floor(copy.size() / 5);

        List<Double> sublist = copy.subList(strip, copy.size() - strip);

        double sum = 0;

        for (Double value : sublist) {
            sum += value;
        }

        averageAltitude = sum / sublist.size();
    }
}
