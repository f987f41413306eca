package com.zendelix.showcase.trackrecorder

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.zendelix.location.FreshLocationSource
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.verbose.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** F1: the recorder service records the device's fixes into its track while started. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackRecorderServiceTest {

    @Test
    fun theDevicesFixesBecomeTheRecordedSegment() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        FreshLocationSource.reset()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val service = Robolectric.buildService(TrackRecorderService::class.java).create().get()
        var track: Track? = null
        service.trackLiveData().observeForever { track = it.track }
        shadowOf(Looper.getMainLooper()).idle()

        service.startRecording()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val start = System.currentTimeMillis()
        for (i in 0..3) {
            // about 100 m north every 40 s
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 50.49 + i * 0.0009
                longitude = 12.6
                altitude = 700.0 + i
                accuracy = 5f
                time = start + i * 40_000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        }

        val segment = track!!.path!!.segments.first { it.meta?.inputType == InputType.RECORDED }
        assertEquals(4, segment.main!!.joinedCoordinates().size)
        assertEquals(300.0, track!!.metrics.length.toDouble(), 10.0)

        service.stopRecording()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
