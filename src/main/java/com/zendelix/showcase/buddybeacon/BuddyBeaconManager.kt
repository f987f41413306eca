package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.location.Location
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import androidx.lifecycle.Observer
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.CrashReporter
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.extensions.toApiLocation
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Process-wide singleton that observes locations and queues and sends BuddyBeacon messages,
 * spacing them by at least the configured interval.
 */
class BuddyBeaconManager private constructor(context: Context) : Observer<Location?> {
    /**
     * Created once through SingletonHolder; later Context arguments are ignored.
     */
    companion object : SingletonHolder<BuddyBeaconManager, Context>(::BuddyBeaconManager)

    private val appContext: Context

    private val oax: OAX
    private var sender: BuddyBeaconSendQueue?
    private var batteryManager: BatteryManager?

    private var lastSentAt: Long = 0

    interface ElapsedListener {
        fun onElapsed(elapsed: Long)
    }

    interface ActiveListener {
        fun onActiveChanged(active: Boolean)
    }

    private var elapsedListeners: MutableList<ElapsedListener> = CopyOnWriteArrayList()
    private var activeListeners: MutableList<ActiveListener> = ArrayList()

    private var active = false

    init {
        // Keeps only the application context, so the singleton never holds on to an Activity.
        this.appContext = context.applicationContext
        oax = OAX(context)
        sender = BuddyBeaconSendQueue(oax)

        batteryManager =
            context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
    }

    override fun onChanged(location: Location?) {
        handleLocation(location)
    }

    val isActive: Boolean
        get() = active

    private fun cancelOaxRequests() {
        oax.cancel()
    }

    fun start() {
        // Sets the flag and notifies listeners; it resets lastSentAt so the first fix is sent at once.
        lastSentAt = 0
        this.active = true
        notifyActiveListeners()
    }

    fun stop() {
        this.active = false
        notifyActiveListeners()

        // A null message with clearPending set drops queued messages, and afterwards cancels other
        // OAX requests.
        sendMessage(null, true)

        // Elapsed listeners are dropped on stop and must be added again for the next run.
        elapsedListeners.clear()
    }

    fun handleLocation(location: Location?) {
        // ignore if there's no location at all
        if (location == null) return

        val message = buildMessage(location)

        // A lastSentAt of 0 marks the first fix of this manager. Stale fixes (older than 60 000
        // ms) and inaccurate fixes (over 250 m) are skipped until a good one arrives.
        if (lastSentAt == 0L) {
            // if the time hasn't been set yet, this should be the first location from
            // starting the beacon, so send it right away
            // but only if it's something recent/accurate enough
            val locationAge =
                (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1000000
            if (locationAge <= 60000L && location.accuracy <= 250.0) {
                sender?.enqueue(message)

                // for the first sending, always send directly
                sendMessage(message)

                // and remember the time of this first sending
                lastSentAt = System.currentTimeMillis()
            }
        } else {
            // time has been set - see if it's time to send a new location update
            val timeNow = System.currentTimeMillis()
            val timeSinceLastSending = timeNow - lastSentAt

            val sendingIntervalMillis =
                BuddyBeaconPreferences(appContext).sendingIntervalMillis

            // the configured interval is never shorter than the minimum interval
            if (timeSinceLastSending > max(
                    sendingIntervalMillis,
                    if (OAApplication.getDeveloperSettings(appContext)
                            ?.isDeveloperMode() == true
                    ) 2000L else 60000L
                )
            ) {
                sender?.enqueue(message)

                // send directly now that it has been queued
                sendMessage(message)
                lastSentAt = timeNow
            }
        }
    }

    /**
     * Each call takes its own wake lock. The 30 s timeout releases it even if the coroutine never
     * finishes.
     */
    private fun sendMessage(message: BuddyBeaconMessage?, clearPending: Boolean = false) {
        // keep the device awake while sending, for at most 30s
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "OAapp::BBSendingWakelock"
        )

        wakeLock.acquire(30000L)

        // The queue submit runs on the OAX coroutine scope, so listeners are notified after it,
        // off the caller's thread.
        oax.launch {
            val sendResult = sender?.submit(message, clearPending)
            if (sendResult?.data == true) {
                CrashReporter.log("locationQueue sending result ${sendResult?.data}")
            }
            sendResult?.error?.let {
                CrashReporter.log("locationQueue sending error $it")
            }

            // if this was a "killer" message (to stop sending), cancel any other ongoing requests
            if (clearPending) {
                cancelOaxRequests()
            }

            notifyElapsedListeners()

            // Checked because the timeout may already have released the lock, and releasing an
            // unheld lock throws.
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }

    /**
     * The announced next time uses the same floor as handleLocation (60 s, or 2 s in developer
     * mode), so watchers expect a message no sooner than one can be sent.
     */
    private fun buildMessage(location: Location?, forceStop: Boolean = false): BuddyBeaconMessage {
        val messageBuilder = BuddyBeaconMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oax.buddyBeacon().createDeviceInfo())
            .batteryPercent(batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(if (location?.hasSpeed() == true) location.speed.toDouble() else 0.0)
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))

        var nextDateTime: String

        if (forceStop) {
            // when stopping, the next message is expected "now"
            nextDateTime = TimestampUtils.iso8601Timestamp(System.currentTimeMillis())
        } else {
            // message expectedNextDateTime is set in the future
            val nextExpectedLocUpdate = System.currentTimeMillis()
            val regularExpectationInMillis =
                BuddyBeaconPreferences(appContext).sendingIntervalMillis
            nextDateTime =
                TimestampUtils.iso8601Timestamp(
                    nextExpectedLocUpdate + max(
                        regularExpectationInMillis,
                        if (OAApplication.getDeveloperSettings(appContext)
                                ?.isDeveloperMode() == true
                        ) 2000L else 60000L
                    )
                )
        }

        messageBuilder.expectNextDateTime(nextDateTime)

        return messageBuilder.build()
    }

    private fun currentElapsed(): Long {
        // Returns 0 when no queue exists or nothing has been sent.
        return sender?.lastSentTime ?: 0L
    }

    private fun notifyElapsedListeners() {
        val lastSentTime = currentElapsed()
        for (listener in elapsedListeners) {
            listener.onElapsed(lastSentTime)
        }
    }

    private fun notifyActiveListeners() {
        for (listener in activeListeners) {
            listener.onActiveChanged(isActive)
        }
    }

    fun addElapsedListener(listener: ElapsedListener) {
        // Adding the same listener twice is a no-op, so each listener is notified only once per
        // event.
        if (!elapsedListeners.contains(listener)) {
            elapsedListeners.add(listener)
        }
    }

    fun removeElapsedListener(listener: ElapsedListener) {
        if (elapsedListeners.contains(listener)) {
            elapsedListeners.remove(listener)
        }
    }
}
