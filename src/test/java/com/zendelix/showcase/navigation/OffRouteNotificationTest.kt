package com.zendelix.showcase.navigation

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.zendelix.showcase.StartApp
import com.zendelix.datacollector.LocationHolder
import com.zendelix.erzgebirge.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * F2: while a route is followed, the recorder's route course manager matches the device's fixes
 * to it and the navigation notification turns to "not on route" once the walker leaves it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OffRouteNotificationTest {

    @Test
    fun leavingTheRouteTurnsTheNavigationNotificationToOffRoute() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        StartApp.newSingletons()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // About 1.1 km north along 12° east.
        val route = ObjectMappers.getSharedMapper().readValue(
            """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},
               "geometry":{"type":"LineString","coordinates":[[12.0,47.0,500],[12.0,47.005,500],[12.0,47.01,500]]}}]}""",
            GeoJson::class.java)
        val manager = RouteCourseManager(app, false, false, LocationHolder()).apply { initialize() }
        manager.registerListener(NavigationNotifier(app))
        manager.setRouteMatcher(RouteMatcher(route))
        manager.start()
        val start = System.currentTimeMillis()
        fun walkTo(i: Int, latitude: Double, longitude: Double): Notification {
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                accuracy = 5f
                time = start + i * 40_000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
            return notifications.getNotification(10)
        }

        val offRoute = app.getString(R.string.nav_dashboard_notonroute)
        walkTo(0, 47.001, 12.0)
        assertNotEquals(offRoute, walkTo(1, 47.002, 12.0).extras.getString(Notification.EXTRA_TEXT))
        val off = walkTo(2, 47.003, 12.01)
        assertEquals(offRoute, off.extras.getString(Notification.EXTRA_TEXT))
        // About 760 m off, in the en-US device's units.
        assertEquals("2,500 ft", off.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
