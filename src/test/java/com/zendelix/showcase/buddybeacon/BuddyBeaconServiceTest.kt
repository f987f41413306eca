package com.zendelix.showcase.buddybeacon

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.content.Intent
import com.zendelix.erzgebirge.R
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences.IntervalHours
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences.SendingDuration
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
import java.util.concurrent.TimeUnit

/** K1: the beacon service starts sending in the foreground and its auto-stop alarm ends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuddyBeaconServiceTest {

    @Test
    fun theBeaconRunsInTheForegroundUntilItsAlarmStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        BuddyBeaconPreferences(app).apply {
            setSendingDurationUntilInterval(IntervalHours.TWELVE)
            setSendingDuration(SendingDuration.INTERVAL)
        }
        val before = System.currentTimeMillis()
        val controller = Robolectric.buildService(BuddyBeaconService::class.java, Intent("action_beacon_start"))
            .create().startCommand(0, 1)
        val service = controller.get()

        assertTrue(service.isActive)
        assertTrue(BuddyBeaconPreferences(app).isActive)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.buddybeacon_alert_message_not_sent), notification.extras.getString(Notification.EXTRA_TEXT))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(before + TimeUnit.HOURS.toMillis(12).toDouble(), alarm.triggerAtTime.toDouble(), 60_000.0)

        controller.withIntent(shadowOf(alarm.operation).savedIntent).startCommand(0, 2)
        assertFalse(service.isActive)
        assertFalse(BuddyBeaconPreferences(app).isActive)
        assertNull(shadowOf(service).lastForegroundNotification)
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }
}
