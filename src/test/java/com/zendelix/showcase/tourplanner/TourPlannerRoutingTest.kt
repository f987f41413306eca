package com.zendelix.showcase.tourplanner

import android.app.Application
import android.os.Looper
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.viewmodel.SnippetViewModel.LoadState
import com.zendelix.stubs.tourapi.TourApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * E1: the planner routes between tapped points through the SDK's routing host (r.oastatic.com,
 * mapped to the tour API stand-in on port 443 by data/hosts, as the README's run does).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TourPlannerRoutingTest {

    @Test
    fun twoPointsAreJoinedAlongTheWayNetwork() {
        System.setProperty("jdk.net.hosts.file", "stubs/com/zendelix/stubs/tourapi/data/hosts")
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        val server = TourApiServer.start(443)
        try {
            val planner = TourPlanner(RuntimeEnvironment.getApplication())
            var tour: Tour? = null
            planner.loadTour().observeForever { tour = it }
            shadowOf(Looper.getMainLooper()).idle()
            // Start and a point halfway along the Auersberg ascent (tour 1004 of the data set).
            planner.addPoint(ApiLocation(50.494, 12.597))
            planner.addPoint(ApiLocation(50.47022, 12.62441))
            val deadline = System.currentTimeMillis() + 20_000
            do {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            } while (planner.snippetState.value != LoadState.IDLE && System.currentTimeMillis() < deadline)

            val segments = tour!!.path!!.segments
            assertEquals(2, segments.size)
            assertEquals(InputType.ROUTING, segments[0].meta?.inputType)
            val line = segments[0].main!!.joinedCoordinates()
            assertTrue("routed line has ${line.size} points", line.size > 5)
            assertEquals(50.494, line.first().latitude, 1e-3)
            assertEquals(50.47022, line.last().latitude, 1e-3)
            assertTrue(tour!!.metrics.length > 3000)
        } finally {
            server.stop()
        }
    }
}
