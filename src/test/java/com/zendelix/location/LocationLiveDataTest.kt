/*
 * Robolectric tests for the low-power location live data and the isBetterLocation extension. The
 * first test enables both providers on the shadowed LocationManager, stores a geoid separation and
 * observes the shared instance forever. It then pushes one fix per provider and idles the main
 * looper. The second test compares candidate fixes against a current fix with 20 m accuracy.
 */
package com.zendelix.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.zendelix.geoid.GeoidAltitudeFixer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationLiveDataTest {

    /**
     * Every fix has the same position and an altitude of 547 m; only provider, time and accuracy
     * vary.
     */
    private fun fix(provider: String, time: Long, accuracy: Float = 5f) = Location(provider).apply {
        latitude = 47.5
        longitude = 10.2
        altitude = 547.0
        this.time = time
        this.accuracy = accuracy
    }

    // The location live data hands the device's fixes to its observer, altitude corrected by the stored geoid separation.
    @Test
    fun updatesReachObserverWithGeoidCorrectedAltitude() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val now = System.currentTimeMillis()
        // Stores a separation of 47 m for this position; 547 m minus 47 m is the 500 m that the
        // test expects the observer to see.
        GeoidCorrectionStore(app).save(GeoidAltitudeFixer.GeoidFix(47.5, 10.2, 47.0, now))

        val seen = mutableListOf<Location?>()
        LowPowerLocationLiveData.getInstance(app).observeForever { seen += it }
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(manager).simulateLocation(fix(provider, now))
        }
        // Idling the main looper runs any queued deliveries before the observer's list is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(47.5, seen.last()!!.latitude, 1e-9)
        assertEquals(500.0, seen.last()!!.altitude, 1e-9)
    }

    // Only a better fix replaces the current one: newer and not less accurate, or more accurate within three minutes.
    @Test
    fun betterLocationRule() {
        val now = System.currentTimeMillis()
        val current = fix("gps", now, accuracy = 20f)
        assertTrue(fix("gps", now + 1000).isBetterLocation(current))
        // A fix one minute older but four times more accurate wins. The same fix at four minutes
        // old falls outside the three-minute window and loses.
        assertTrue(fix("gps", now - 60_000, accuracy = 5f).isBetterLocation(current))
        assertFalse(fix("gps", now - 4 * 60_000, accuracy = 5f).isBetterLocation(current))
        // A newer fix that is less accurate, 30 m against 20 m, loses when it comes from another
        // provider and wins when it comes from the same provider.
        assertFalse(fix("network", now + 1000, accuracy = 30f).isBetterLocation(current))
        assertTrue(fix("gps", now + 1000, accuracy = 30f).isBetterLocation(current))
    }
}
