/*
 * Checks that BearingEstimator averages bearings as directions rather than as plain numbers, and
 * that it averages speed over the fixes it holds.
 */
package com.zendelix.location2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BearingEstimatorTest {

    private static Location fix(float bearing, float speed) {
        Location location = new Location("gps");
        location.setLatitude(50.43);
        location.setLongitude(12.95);
        location.setBearing(bearing);
        location.setSpeed(speed);
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void fixesGiveTheMeanBearingAcrossNorthAndTheMeanSpeed() {
        // Both fixes have to count for the expected speed, since 1.5 is the mean of 1 and 2.
        BearingEstimator estimator = new BearingEstimator(new BearingEstimator.Settings() {
            @Override
            public int getWindowSize() {
                return 2;
            }

            @Override
            public double getMinSpeed() {
                return 0.5;
            }

            @Override
            public double getMaxAccuracy() {
                return 20;
            }

            @Override
            public short getDeclinationKey() {
                // Web Mercator: grid north is true north.
                return 17;
            }
        });
        estimator.addFix(fix(350, 1));
        estimator.addFix(fix(10, 2));

        BearingEstimator.Estimate estimate = estimator.toEstimate();
        assertEquals(1.5, estimate.speed, 1e-9);
        // 350° and 10° average to 0°, north; a plain arithmetic mean would give 180°, due south.
        assertEquals(0, estimate.bearing, 1e-9);
    }
}
