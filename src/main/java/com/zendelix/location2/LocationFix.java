/*
 * Captures a snapshot of an Android Location as a point with optional altitude, accuracy, speed,
 * bearing and provider, plus the estimator's current Estimate; NaN marks absent values. The
 * timestamp comes from the elapsed-realtime nanosecond clock on API 17 and later, otherwise from
 * System.nanoTime at construction. getAgeNanos subtracts it from nowNanos, which picks its clock
 * by the same rule, so ages stay on one timeline.
 */
package com.zendelix.location2;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.zendelix.geo2.FixedGeoPoint;
import com.zendelix.util.JsonHolder;

import java.util.Locale;

public class LocationFix extends FixedGeoPoint
{
    private double altitude = Double.NaN;
    private double accuracy = Double.NaN;
    /**
     * -1 until the constructor sets the timestamp.
     */
    private long timeNanos = -1;
    private double speed = Double.NaN;
    private double bearing = Double.NaN;
    private BearingEstimator.Estimate estimate = null;

    private String provider = null;
    private JsonHolder source = null;
    private boolean pending = false;

    public long getAgeNanos()
    {
        return nowNanos() - timeNanos;
    }

    public static long nowNanos()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtimeNanos();
        }
        else {
            return System.nanoTime();
        }
    }

    public LocationFix(Location location, BearingEstimator estimator)
    {
        super(location.getLatitude(), location.getLongitude());

        if (estimator != null) {
            // The estimate reflects the estimator's state at construction and is not updated
            // afterwards.
            estimate = estimator.toEstimate();
        }

        // An altitude of zero is treated as missing and leaves NaN.
        if (location.hasAltitude() && location.getAltitude() != 0) {
            altitude = location.getAltitude();
        }

        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }

        if (location.hasSpeed()) {
            speed = location.getSpeed();
        }

        if (location.hasBearing()) {
            bearing = location.getBearing();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            timeNanos = location.getElapsedRealtimeNanos();
        }
        else {
            // This fallback stamps the construction time, so the age counts from when this object
            // was built.
            timeNanos = System.nanoTime();
        }

        provider = location.getProvider();
    }

    @Override
    public String toString()
    {
        // Age is converted from nanoseconds to seconds, for example 1.5e9 ns prints as 1.5.
        return String.format(Locale.ENGLISH, "(%.12f, %.12f age: %.12f)", latitude, longitude, getAgeNanos() / 1e9);
    }
}
