/*
 * Robolectric tests that feed synthetic GPS fixes to DataCollector through processLocation and
 * then check distance, filtering, listener callbacks and climb rate. Each test grants
 * fine-location permission before creating the collector, calls start before feeding fixes and
 * calls stop at the end.
 */
package com.zendelix.datacollector

import android.Manifest
import android.app.Application
import android.location.Location
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataCollectorTest {

    /**
     * Every fix shares one longitude, so only latitude changes the distance; accuracy defaults to
     * 5 m.
     */
    private fun fix(latitude: Double, time: Long, accuracy: Float = 5f) = Location("gps").apply {
        this.latitude = latitude
        longitude = 12.0
        this.time = time
        this.accuracy = accuracy
    }

    @Test
    fun recordsDistanceOfAccurateFixesAndDropsInaccurateOnes() {
        val app = RuntimeEnvironment.getApplication()
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val collector = DataCollector(app, false, LocationHolder())
        val states = mutableListOf<DataCollector.TrackingState>()
        var reported = emptyList<Location>()
        collector.addListener(object : DataCollector.DataCollectorListener {
            override fun onLocationsUpdated(locations: List<Location>) { reported = locations.toList() }
            override fun onStateChanged(oldState: DataCollector.TrackingState, newState: DataCollector.TrackingState) { states += newState }
            override fun onDataUpdated(data: DataCollectorBundle) {}
            override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
            override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}
        })

        collector.start()
        val start = System.currentTimeMillis()
        collector.processLocation(fix(47.0, start))
        // A step of 0.0009° latitude is about 100 m (0.0009 × 111 km), so the two accurate steps
        // add up to about 200 m.
        collector.processLocation(fix(47.0009, start + 40_000))
        // This fix jumps far north with 300 m accuracy. The assertions expect it to add no
        // distance and not to be reported, which leaves 3 of the 4 fixes.
        collector.processLocation(fix(47.5, start + 60_000, accuracy = 300f))
        collector.processLocation(fix(47.0018, start + 80_000))
        assertEquals(200.0, collector.bundle.totalDistance, 5.0)
        collector.stop()

        // Only start and stop change the state, once each, so the listener hears exactly two
        // transitions.
        assertEquals(listOf(DataCollector.TrackingState.STARTED, DataCollector.TrackingState.STOPPED), states)
        assertEquals(3, reported.size)
    }

    @Test
    fun climbRateFollowsTheAltitudeGainedOverTheLastSeconds() {
        val app = RuntimeEnvironment.getApplication()
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val collector = DataCollector(app, false, LocationHolder())
        collector.start()
        // The first fix is dated four seconds back, so the fifth fix, one second apart from each
        // before it, lands at about the current time.
        val start = System.currentTimeMillis() - 4_000
        for (second in 0..4) {
            collector.processLocation(fix(47.0 + second * 0.00001, start + second * 1_000L).apply {
                altitude = 500.0 + second
                speed = 1.2f
            })
        }
        // Idling the main looper runs queued work before the climb rate is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        // The smoothed altitude (a running mean) gains 2 m in 4 s, 30 m/min, of which one tick takes a tenth.
        assertEquals(3.0, collector.bundle.climbRate, 0.01)
        collector.stop()
    }
}
