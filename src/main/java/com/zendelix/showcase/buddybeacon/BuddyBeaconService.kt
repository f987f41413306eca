/*
 * Runs the buddy beacon as a foreground service. Start and stop arrive as intent actions from
 * callers, the stop alarm, the notification's stop button or a user change, and each is passed on
 * to the beacon manager and the location feed. The persisted active flag in the beacon preferences
 * follows the running state, so a sticky restart with a null intent can resume sending. The
 * manager reports each send through onElapsed, which stores the time and redraws the ongoing
 * notification, and bound clients in the same process reach the instance through LocalBinder.
 */
package com.zendelix.showcase.buddybeacon

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import com.zendelix.erzgebirge.R
import com.zendelix.location.BalancedLocationLiveData
import com.zendelix.sdk.OAX
import com.zendelix.showcase.CrashReporter
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.units.PlaceholderBuilder
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class BuddyBeaconService : LifecycleService(), BuddyBeaconManager.ElapsedListener {

    companion object {

        private const val ACTION_BEACON_START = "action_beacon_start"
        private const val ACTION_BEACON_STOP = "action_beacon_stop"
        private const val NOTIFICATION_ID = 29420

    }

    private lateinit var buddyBeaconSettings: BuddyBeaconPreferences
    private lateinit var buddyBeaconManager: BuddyBeaconManager
    private lateinit var oax: OAX

    private val binder = LocalBinder()
    /**
     * Reschedules the automatic stop whenever the sending-duration preference changes while the
     * service is alive; a value of 0 or less schedules nothing.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "buddybeacon_pref_sending_duration_until_interval") {
            val hours = buddyBeaconSettings.sendingIntervalHours
            if (hours > 0) {
                scheduleStop(hours)
            }
        }
    }
    /**
     * Pending stop alarm from scheduleStop; null when this instance has set none, which lets
     * cancelAlarm return early.
     */
    private var alarmIntent: PendingIntent? = null

    /**
     * Reflects the manager's running state, not the persisted buddyBeaconSettings.isActive flag
     * that drives restarts.
     */
    val isActive: Boolean
        get() = buddyBeaconManager.isActive

    override fun onBind(intent: Intent): IBinder? {
        // LifecycleService needs super.onBind to dispatch its lifecycle event before the binder is
        // returned.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        oax = OAX(application)

        BuddyBeaconPreferences.registerListener(this, preferenceListener)

        buddyBeaconSettings = BuddyBeaconPreferences(this)
        buddyBeaconManager = BuddyBeaconManager.getInstance(this)
        buddyBeaconManager.addElapsedListener(this)

        // Stop service when user logs out
        MembershipGate.runOnServiceUserChange(this) {
            CrashReporter.log("service stopped user logged out")
            stopBeacon()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        buddyBeaconManager.removeElapsedListener(this)

        // Set inactive and clear the last sent time
        if (buddyBeaconSettings.isActive) {
            buddyBeaconSettings.isActive = false
        }
        // Clearing lastSentTime keeps a stored send time from outliving this service instance.
        buddyBeaconSettings.lastSentTime = 0

        BuddyBeaconPreferences.unregisterListener(this, preferenceListener)
        oax.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        when (intent?.action) {
            ACTION_BEACON_START -> startBeacon()
            ACTION_BEACON_STOP -> stopBeacon()
            null -> {
                // Service has been killed by the system before (low memory, update, or whatever) but
                // sending preference indicates that the BuddyBeacon manager should be active.
                // If this is the case, restart the service.
                if (buddyBeaconSettings.isActive) {
                    CrashReporter.log("service re-started by android")
                    startBeacon()
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // method again with a null intent, which lands in the null branch above.
        return START_STICKY
    }

    private fun startBeacon() {
        // If hours are set, schedule a stop calculated from now + hours.
        val hours = buddyBeaconSettings.sendingIntervalHours
        if (hours > 0) {
            // Example: 4 hours queues a stop action 4 hours from now, while 0 means the beacon
            // runs until it is stopped by hand.
            scheduleStop(hours)
        }

        buddyBeaconManager.start()

        // With the service as lifecycle owner, location updates reach the manager only while the
        // service is started, and the observer is dropped on destroy.
        BalancedLocationLiveData.getInstance(this)
            .observe(this, buddyBeaconManager)

        // The first notification passes 0L, so it shows the not-sent message until onElapsed
        // supplies a real time.
        startForeground(NOTIFICATION_ID, buildNotification(0L))

        // Set active so system's automatic restart due to low memory etc. behaves correctly
        if (!buddyBeaconSettings.isActive) {
            buddyBeaconSettings.isActive = true
        }
    }

    private fun stopBeacon() {
        buddyBeaconManager.stop()

        BalancedLocationLiveData.getInstance(this)
            .removeObservers(this)

        // Cancels any pending stop alarm so it cannot fire after a later start.
        cancelAlarm()

        NotificationManagerCompat.from(this)
            .cancel(NOTIFICATION_ID)
        stopForeground(true)
        stopSelf()

        // Set inactive so system's automatic restart won't restart because of low memory etc.
        if (buddyBeaconSettings.isActive) {
            buddyBeaconSettings.isActive = false
        }
    }

    /**
     * A lastSentTime of 0 or less picks the not-sent text; otherwise the time is formatted with
     * the device's 12/24-hour time format.
     */
    private fun buildNotification(lastSentTime: Long): Notification {
        val timeFormat = android.text.format.DateFormat.getTimeFormat(this)
        val messageLastSent =
            if (lastSentTime > 0) {
                PlaceholderBuilder.ofResource(this, R.string.buddybeacon_alert_message_last_seen)
                    .putValue(timeFormat.format(Date(lastSentTime)))
                    .text
            } else getString(R.string.buddybeacon_alert_message_not_sent)

        val builder = NotificationCompat.Builder(
            this,
            getString(R.string.notification_channel_buddybeacon_id)
        )
            .setSmallIcon(R.drawable.ic_buddybeacon_24dp)
            .setContentTitle(getString(R.string.buddybeacon_heading))
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    IntentFactory.createMenuItemIntent(this, "search"),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setContentText(messageLastSent)

        // If auto sending is active, don't show stop button
        if (!buddyBeaconSettings.isAutoSending) {
            val actionLabel: CharSequence = getText(R.string.stop)
            val intent = Intent(this, BuddyBeaconService::class.java)
                .apply { action = ACTION_BEACON_STOP }
            // The stop button sends ACTION_BEACON_STOP back to this service through
            // onStartCommand.
            val pendingIntent =
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            builder.addAction(R.drawable.ic_close_white_24dp, actionLabel, pendingIntent)
        }

        return builder.build()
    }

    fun updateNotification(lastSentTime: Long) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under NOTIFICATION_ID replaces the foreground notification instead of adding a
        // second one.
        notificationManager.notify(NOTIFICATION_ID, buildNotification(lastSentTime))
    }

    fun scheduleStop(hours: Int) {
        val stopCalendar = Calendar.getInstance()
        // Example: hours = 2 adds 7,200,000 ms to the current wall-clock time.
        stopCalendar.timeInMillis =
            System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours.toLong())

        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, BuddyBeaconService::class.java).apply { action = ACTION_BEACON_STOP }

        // Keeping the PendingIntent lets cancelAlarm remove this alarm later; FLAG_UPDATE_CURRENT
        // reuses a matching existing PendingIntent.
        alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the alarm must be allowed while idle to fire during Doze, and RTC_WAKEUP
            // wakes the device at that wall-clock time.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                stopCalendar.timeInMillis,
                alarmIntent
            )
        } else {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                stopCalendar.timeInMillis,
                alarmIntent
            )
        }
    }

    fun cancelAlarm() {
        if (alarmIntent == null) {
            return
        }
        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent)

        alarmIntent = null
    }

    override fun onElapsed(lastSentTime: Long) {
        // Storing the time first keeps the preferences in step with what the notification shows.
        buddyBeaconSettings.lastSentTime = lastSentTime
        updateNotification(lastSentTime)
    }

    /**
     * Class used for the client Binder.
     */
    inner class LocalBinder : Binder() {

        // Returns this service instance
        val service: BuddyBeaconService
            get() = this@BuddyBeaconService

    }
}
