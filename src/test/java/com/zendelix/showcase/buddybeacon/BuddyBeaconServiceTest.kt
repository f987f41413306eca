/*
 * Runs BuddyBeaconService end to end against a local TourApiServer with a logged-in account. It
 * starts the service in twelve-hour interval mode and checks the foreground notification and the
 * auto-stop alarm. It then feeds one GPS fix and one network fix, checks that a single beacon
 * message reached the server and that the notification shows the send time. Finally it delivers
 * the alarm's intent and checks that the service stops. The helpers must run first:
 * standInLoggedIn starts the server and logs in, and resetSdk clears the SDK singletons before and
 * after so each test gets a fresh configuration.
 */
package com.zendelix.showcase.buddybeacon

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.showcase.StartApp
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences.IntervalHours
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences.SendingDuration
import com.zendelix.stubs.tourapi.TourApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * K1: the beacon service starts sending in the foreground, sends the device's fix to the tour API
 * stand-in (as a logged-in user), shows the time it was sent, and its auto-stop alarm ends it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuddyBeaconServiceTest {

    @Test
    fun theBeaconSendsTheFixInTheForegroundUntilItsAlarmStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        // The server must be running and the user logged in before the service starts, because the
        // service sends the fix to that server.
        val server = standInLoggedIn(app)
        // the location source and the manager are process singletons: this test makes its own
        StartApp.newSingletons()
        try {
            // Without these permissions and both providers enabled, the service would receive no
            // fix to send.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            // INTERVAL mode with twelve hours is what makes the service schedule its auto-stop
            // alarm twelve hours ahead.
            BuddyBeaconPreferences(app).apply {
                setSendingDurationUntilInterval(IntervalHours.TWELVE)
                setSendingDuration(SendingDuration.INTERVAL)
            }
            // Taken before the service starts, so it is a lower bound for both the alarm time and
            // the recorded send time.
            val before = System.currentTimeMillis()
            // The start intent goes through create() and then onStartCommand with start id 1, the
            // same order a real start uses.
            val controller = Robolectric.buildService(BuddyBeaconService::class.java, Intent("action_beacon_start"))
                .create().startCommand(0, 1)
            val service = controller.get()

            assertTrue(service.isActive)
            // A new preferences instance also reports active, so the service stores this state and
            // does not only keep a field.
            assertTrue(BuddyBeaconPreferences(app).isActive)
            val notification = shadowOf(service).lastForegroundNotification
            // Until a fix is sent, the foreground notification shows the not-sent message.
            assertEquals(app.getString(R.string.buddybeacon_alert_message_not_sent), notification.extras.getString(Notification.EXTRA_TEXT))
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            // The alarm must fall within 60 000 ms of before plus 43 200 000 ms, which leaves time
            // for the service to start up.
            assertEquals(before + TimeUnit.HOURS.toMillis(12).toDouble(), alarm.triggerAtTime.toDouble(), 60_000.0)

            // a fix at the Fichtelberg is sent, and the notification shows when
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                // Both providers report the same fix, so the service gets it whichever provider it
                // listens to.
                locations.simulateLocation(Location(provider).apply {
                    latitude = 50.4293
                    longitude = 12.9548
                    accuracy = 5f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Reads the current text of notification 29420, or null while none is posted.
            val sentText = { notifications.getNotification(29420)?.extras?.getString(Notification.EXTRA_TEXT) }
            // Up to 120 rounds, each advancing the main looper 500 ms and sleeping 250 ms of real
            // time so the background send can finish. The loop ends after about 30 s of wall time
            // whether or not the text appears.
            for (i in 0 until 120) {
                if (sentText()?.startsWith("Last position sent at ") == true) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(250)
            }
            // Exactly one message is expected, even though two providers reported the fix.
            assertEquals(1, server.beaconMessages().size)
            val point = server.beaconMessages()[0].path("point")
            // The point holds longitude first, so index 0 is 12.9548 and index 1 is 50.4293.
            assertEquals(12.9548, point[0].asDouble(), 1e-6)
            assertEquals(50.4293, point[1].asDouble(), 1e-6)
            val sentAt = BuddyBeaconPreferences(app).lastSentTime
            assertTrue(sentAt >= before)
            // The expected text formats lastSentTime with the device's own time format, so it
            // matches whatever locale Robolectric uses.
            assertEquals("Last position sent at " + android.text.format.DateFormat.getTimeFormat(app).format(Date(sentAt)), sentText())

            // Replays the alarm PendingIntent's saved intent as start id 2, the same path the
            // alarm takes when it fires.
            controller.withIntent(shadowOf(alarm.operation).savedIntent).startCommand(0, 2)
            assertFalse(service.isActive)
            assertFalse(BuddyBeaconPreferences(app).isActive)
            assertNull(shadowOf(service).lastForegroundNotification)
            // After stopping, no foreground notification remains and no alarm is still scheduled.
            assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        } finally {
            // Runs even when an assertion fails, so later tests don't inherit the server or this
            // SDK state.
            server.stop()
            resetSdk()
        }
    }

    /** The tour API stand-in with one account whose password this test knows, the app pointed at it and logged in. */
    private fun standInLoggedIn(app: Application): TourApiServer {
        // Cleared first so the configuration and caches are rebuilt for this application.
        resetSdk()
        StartApp.standInWithAccount("4001", "anna@erzgebirge.example", "beacon")
        // The JVM trust store points at the test's p12 file so that TLS connections to the local
        // server are accepted.
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        // Port 0 lets the server take a free port, which is read back through port().
        val server = TourApiServer.start(0)
        StartApp.standardStandIn()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.preference_key_app_developer_mode_active), true)
            .putString(app.getString(R.string.preference_key_app_developer_api_server), app.getString(R.string.preference_value_app_developer_api_server_other))
            .putString(app.getString(R.string.preference_key_app_developer_api_server_other_hostname), "127.0.0.1:" + server.port())
            .commit()
        // sync() waits for the login result; the test fails here if the account credentials don't
        // match.
        assertTrue(OAX(app).communityX().user().login("anna@erzgebirge.example", "beacon").sync()!!.isSuccess)
        return server
    }

    /** The SDK's configuration and caches are process singletons, possibly made with an earlier test's application. */
    private fun resetSdk() {
        // Each "unique" static field is set to null by reflection, with access checks turned off.
        OA.sharedConfiguration = null
        for (type in listOf(com.zendelix.sdk.api.sync.RepositoryManager::class.java, com.zendelix.sdk.ApiCache::class.java)) {
            type.getDeclaredField("unique").apply { isAccessible = true }.set(null, null)
        }
    }
}
