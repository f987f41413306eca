/*
 * Runs TrackRecorderService under Robolectric with simulated GPS fixes. It checks the recorded
 * segment, the foreground notification while recording, and that a stopped recording is saved and
 * can be converted into a route. record() grants location permission, creates the service, starts
 * recording and feeds four fixes forty seconds apart. The tests then read the track that the
 * service publishes through trackLiveData, which the observer copies into the track field. Before
 * each test, the app's singletons are rebuilt for this test's application, ahead of any service
 * being created.
 */
package com.zendelix.showcase.trackrecorder

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.zendelix.showcase.StartApp
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.viewmodel.TourImportViewModel
import com.zendelix.showcase.viewmodel.UserViewModel3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackRecorderServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by the observer in record() to the latest track the service emitted, and null until the
     * first emission.
     */
    private var track: Track? = null

    /** The app's location sources are made anew for this test's application. */
    @Before
    fun newSingletons() = StartApp.newSingletons()

    /** Starts the service and a recording, and walks about 100 m north every 40 s (four fixes). */
    private fun record(): TrackRecorderService {
        // Granted before the service is created, so its location requests are allowed from the
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val service = Robolectric.buildService(TrackRecorderService::class.java).create().get()
        // Observed before recording starts so that every track update is captured.
        service.trackLiveData().observeForever { track = it.track }
        // Runs work posted during the service's creation before recording begins.
        shadowOf(Looper.getMainLooper()).idle()

        service.startRecording()
        val start = System.currentTimeMillis()
        for (i in 0..3) {
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each step adds 0.0009° of latitude, about 100 m. Four fixes make three steps,
                // about 300 m, the length both tests expect within 10 m.
                latitude = 50.49 + i * 0.0009
                longitude = 12.6
                altitude = 700.0 + i
                accuracy = 5f
                // Fix times advance 40 s per step, matching the 40 s the looper clock moves in
                // idleFor below.
                time = start + i * 40_000L
                // Taken from the shadowed clock, which idleFor advances, so each fix carries the
                // current realtime.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Advances the paused main-looper clock by 40 s and runs everything scheduled in that
            // span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        }
        return service
    }

    /**
     * Gives up quietly after 500 rounds of about 20 ms each, leaving the assertions that follow to
     * report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** F1: the recorder service records the device's fixes into its track while started. */
    @Test
    fun theDevicesFixesBecomeTheRecordedSegment() {
        val service = record()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The recorded segment is picked by its input type rather than by its position.
        val segment = track!!.path!!.segments.first { it.meta?.inputType == InputType.RECORDED }
        // One coordinate for each simulated fix.
        assertEquals(4, segment.main!!.joinedCoordinates().size)
        assertEquals(300.0, track!!.metrics.length.toDouble(), 10.0)

        service.stopRecording()
        shadowOf(Looper.getMainLooper()).idle()
        // Stopping the recording removes the foreground notification.
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    /** F3: stopping saves the track for its edit screen, which converts it into a route. */
    @Test
    fun theStoppedTrackIsSavedAndBecomesARoute() {
        // The recorder screen's user check loads the profile, which a new track's save waits for.
        UserViewModel3(app).getUser()
        val service = record()
        var stopped: TrackRecordingController.RecordingState? = null
        service.statusLiveData.observeForever { stopped = it }
        service.stopRecording()
        // statusLiveData emits when stopping has finished, and carries the next action and the
        // saved track's id.
        idleUntil { stopped != null }
        assertEquals(TrackRecordingController.RecordingState.RecordingAction.EDIT_TRACK, stopped!!.action)

        val converter = TourImportViewModel(app)
        var result: TourImportViewModel.Result? = null
        converter.result().observeForever { result = it }
        // The saved track's id is passed to the converter, which produces the route read below.
        converter.convert(stopped!!.trackId!!)
        idleUntil { result?.status() == TourImportViewModel.Status.DONE }
        val route = result!!.tour()!!
        assertEquals(300.0, route.metrics.length.toDouble(), 10.0)
        // The route starts where the first fix was taken, at latitude 50.49.
        assertEquals(50.49, route.path!!.segments.first().point!!.latitude, 1e-4)
    }
}
