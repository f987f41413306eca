/*
 * Runs track recording as a bound service that also serves as a foreground service. In onCreate it
 * builds a RouteCourseManager and a TrackRecordingController on top of it, then registers itself,
 * a voice announcer, a navigation notifier and a challenge tracker as listeners on that manager.
 * Bound clients reach the instance through LocalBinder and call start, pause, stop and the track,
 * template, waypoint and photo wrappers. Notification buttons come back as service intents that
 * onStartCommand dispatches. The manager reports state changes to onStateChanged, which refreshes
 * the tracking notification, persists the state and adjusts the shared follow-mode LiveData, while
 * onDataUpdated raises long-pause and power-save alerts.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.datacollector.LocationHolder
import com.zendelix.erzgebirge.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.CrashReporter as Logger
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.SnippetViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.buddybeacon.BuddyBeaconUtils
import com.zendelix.showcase.content.challenges.ChallengeTracker
import com.zendelix.showcase.framework.VibrationHelper
import com.zendelix.showcase.map.LocationTrackingMode
import com.zendelix.showcase.navigation.NavigationNotifier
import com.zendelix.showcase.navigation.RouteVoiceAnnouncer
import java.util.concurrent.TimeUnit

/**
 * Track recorder service
 */
class TrackRecorderService : LifecycleService(), DataCollector.DataCollectorListener {

    /**
     * These are the commands carried in the "notification_action" extra. buildNotificationAction
     * uses each constant's ordinal as the PendingIntent request code, so reordering the constants
     * changes those codes.
     */
    enum class NotificationAction {
        START,
        PAUSE,
        STOP,
        RETRIGGER_START
    }

    // System services
    private lateinit var powerManager: PowerManager
    /**
     * Posts and cancels three notification ids: 10 for tracking, 11 for the long-pause alert and
     * 12 for the power-save alert.
     */
    private lateinit var notificationManager: NotificationManagerCompat

    // Preferences
    private lateinit var trackingSettings: TrackingSettings

    // Data collector
    private lateinit var routeCourseManager: RouteCourseManager
    /**
     * Shares routeCourseManager with this service, so both see the same recording state.
     */
    private lateinit var trackingCoordinator: TrackRecordingController
    private lateinit var ttsRouteCourseHandler: RouteVoiceAnnouncer
    private lateinit var notificationRouteCourseHandler: NavigationNotifier
    private lateinit var challengesPoiChecker: ChallengeTracker

    // Notifications
    private lateinit var notificationBuilder: NotificationCompat.Builder

    /**
     * Every onBind returns the same binder, and it hands clients this very instance.
     */
    private val binder = LocalBinder()

    /**
     * alertArmed and powerSaveArmed are vibration latches. Each is cleared after its alert first
     * fires and set again once its condition is gone, so a run of onDataUpdated calls vibrates
     * only once per episode.
     */
    private var alertArmed = true
    private var powerSaveArmed = true

    // Follow mode
    private val followMode = MutableLiveData<LocationTrackingMode>()

    /**
     * Set with setValue at construction so the first observers of getFollowMode see FOLLOW before
     * any postValue arrives.
     */
    init {
        followMode.value = LocationTrackingMode.FOLLOW
    }

    /**
     * The super call lets LifecycleService dispatch its lifecycle events; its return value is
     * discarded in favour of binder.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        // -- Preparations

        // System services
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        notificationManager = NotificationManagerCompat.from(this)

        // Preferences
        trackingSettings = TrackingSettings(this)
        // Make sure that after a restart etc. we always have a valid state
        val lastState = trackingSettings.getState()
        // A process that died while STARTED or PAUSED would otherwise leave a recording state
        // persisted with nothing recording, so the stored state is reset to STOPPED on every
        // creation.
        if (lastState != DataCollector.TrackingState.STOPPED) {
            trackingSettings.setState(DataCollector.TrackingState.STOPPED)
        }

        // -- Notification Builder

        val serviceIntent = Intent(this, TrackRecorderService::class.java)

        // This single builder is reused for every tracking-notification update.
        // applyRecordingState rewrites its actions and text, and configureNotification lets
        // callers change it. The content intent carries no "notification_action" extra, so a tap
        // only reaches onStartCommand, which does nothing with it.
        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_tracking_id))
                .setSmallIcon(R.drawable.ic_button_play)
                .setContentTitle(getString(R.string.notification_channel_tracking))
                .setContentIntent(PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        // -- Data collector

        val developerSettings = OAApplication.getDeveloperSettings(this)
        // The "== true" checks turn a null developerSettings into false for both flags.
        routeCourseManager = RouteCourseManager(
                this,
                developerSettings?.isDeveloperMode == true,
                developerSettings?.isDisableRouteMatching == true,
                LocationHolder()
        )
        // The manager is initialized before any listener is registered.
        routeCourseManager.initialize()

        // Registered as a DataCollectorListener so that onStateChanged, onDataUpdated and
        // onTrackingThresholdCrossed are called here.
        routeCourseManager.registerListener(this)

        trackingCoordinator = TrackRecordingController(application, routeCourseManager)

        ttsRouteCourseHandler = RouteVoiceAnnouncer(this)
        ttsRouteCourseHandler.initializeTts()

        // The voice handler listens both to tracking data and to route course events
        routeCourseManager.registerListener(ttsRouteCourseHandler as DataCollector.DataCollectorListener)
        // The casts pick the registerListener overload, so the announcer is registered twice, once
        // per listener kind. onDestroy must unregister it with the same two casts.
        routeCourseManager.registerListener(ttsRouteCourseHandler as RouteCourseManager.Listener)

        notificationRouteCourseHandler = NavigationNotifier(
                this.applicationContext
        )

        routeCourseManager.registerListener(notificationRouteCourseHandler)

        // A shared instance from getInstance; onDestroy releases its POI index.
        challengesPoiChecker = ChallengeTracker.getInstance(this.applicationContext)

        routeCourseManager.registerListener(challengesPoiChecker)

        // The callback passed here stops both the recording and the buddy beacon.
        MembershipGate.runOnServiceUserChange(this) { stopRecording() }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Listeners are removed before routeCourseManager.release() so none of them receives
        // callbacks from a released manager.
        routeCourseManager.unregisterListener(this)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as DataCollector.DataCollectorListener)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(notificationRouteCourseHandler)
        routeCourseManager.unregisterListener(challengesPoiChecker)

        challengesPoiChecker.releasePoiIndex()

        routeCourseManager.release()

        trackingCoordinator.dispose()

        ttsRouteCourseHandler.releaseTts()

        // Make sure the persisted state ends up as stopped
        val lastState = trackingSettings.getState()
        // The listener was unregistered above, so a final STOPPED from the manager can no longer
        // reach onStateChanged. The state is therefore forced here.
        if (lastState != DataCollector.TrackingState.STOPPED) {
            trackingSettings.setState(DataCollector.TrackingState.STOPPED)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A missing extra, or one that is not a NotificationAction, gives null through "as?" and
        // is ignored.
        if (intent != null && intent.hasExtra("notification_action")) {
            val action = intent.getSerializableExtra("notification_action") as? NotificationAction
            when (action) {
                NotificationAction.START -> {
                    startRecording()
                }
                NotificationAction.PAUSE -> {
                    pauseRecording()
                }
                NotificationAction.STOP -> {
                    stopRecording()
                }
                NotificationAction.RETRIGGER_START -> {
                    restartRecording()
                }
                null -> {}
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, and
        // onCreate resets the persisted state in any case.
        return START_NOT_STICKY
    }

    /**
     * Works only for clients in the same process, because it exposes the object itself rather than
     * an IPC interface.
     */
    inner class LocalBinder : Binder() {
        val service: TrackRecorderService
            get() = this@TrackRecorderService
    }

    // -- Public service actions / calls -------

    val recordingState: DataCollector.TrackingState
        get() = routeCourseManager.state

    val isRouteCourseActive: Boolean
        get() = routeCourseManager.isActive

    /**
     * Each read builds a new snapshot from the manager's current data.
     */
    val routeCourseSnapshot: RouteCourseSnapshot
        get() = RouteCourseSnapshot(routeCourseManager)

    /**
     * configure runs at once on the shared builder. Its changes show on the next startForeground
     * call in applyRecordingState.
     */
    fun configureNotification(configure: (NotificationCompat.Builder) -> Unit) {
        configure(notificationBuilder)
    }

    /**
     * Apply state to notification.
     */
    private fun applyRecordingState(state: DataCollector.TrackingState) {

        // addAction appends, so mActions is cleared first. Without that, every state change would
        // add one more button. STARTED offers a pause button and PAUSED offers a start button.
        when (state) {
            DataCollector.TrackingState.STARTED -> {
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.notification_channel_tracking))

                val label = resources.getString(R.string.tourplanner_pause)
                notificationBuilder.addAction(
                        buildNotificationAction(
                                this,
                                R.drawable.ic_button_pause,
                                label,
                                NotificationAction.PAUSE
                        )
                )

                // 11: alerts notification, 10: tracking notification
                notificationManager.cancel(11)
                // Calling startForeground again with the same id 10 replaces the visible
                // notification rather than adding one.
                startForeground(10, notificationBuilder.build())
            }
            DataCollector.TrackingState.PAUSED -> {
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.tourplanner_paused))

                val label = resources.getString(R.string.tourplanner_start)
                notificationBuilder.addAction(
                        buildNotificationAction(
                                this,
                                R.drawable.ic_button_play,
                                label,
                                NotificationAction.START
                        )
                )

                startForeground(10, notificationBuilder.build())
            }
            DataCollector.TrackingState.STOPPED -> {
                // Cancels both the alert and the tracking notification, then leaves the foreground
                // state; the true argument also removes the notification.
                notificationManager.cancel(11)
                notificationManager.cancel(10)
                stopForeground(true)
            }
        }
    }

    /**
     * Clears the current template of the track coordinator.
     */
    fun prepareTrack() {
        trackingCoordinator.clearTemplate()
    }

    /**
     * Current "follow" mode.
     */
    internal fun getFollowMode(): MutableLiveData<LocationTrackingMode> = followMode

    /**
     * Configures the service for the given template.
     */
    fun applyTemplate(templateMode: TrackRecordingController.TemplateMode, templateId: String, synced: Boolean) {
        trackingCoordinator.setTemplateMode(templateMode, templateId, synced)
    }

    /**
     * Returns a [LiveData] with the current track and, if available, a template.
     */
    fun trackLiveData(templateId: String? = null, isFromTemplateWizard: Boolean = false): LiveData<TrackRecordingController.TrackTemplatePair> {
        return trackingCoordinator.getTrackRecording(templateId, isFromTemplateWizard)
    }

    /**
     * Convenience wrapper for photo actions.
     */
    fun addPhoto(image: Image): Boolean {
        return trackingCoordinator.attachImage(image)
    }

    /**
     * Convenience wrapper to get the current track segment.
     */
    fun getCurrentSegment(): Segment? {
        return trackingCoordinator.addSegment()
    }

    /**
     * Delegates to the controller; the id is what removeWaypoint later matches.
     */
    fun addWaypoint(id: String, title: String, icon: WaypointIcon, imageUrl: String?) {
        trackingCoordinator.addWaypoint(id, title, icon, imageUrl)
    }

    fun removeWaypoint(id: String) {
        trackingCoordinator.removeWaypoint(id)
    }

    val statusLiveData: LiveData<TrackRecordingController.RecordingState>
        get() = trackingCoordinator.getRecordingState()

    val trackStats: LiveData<SnippetViewModel.LoadState>
        get() = trackingCoordinator.getStatus()

    /**
     * The manager is started before the beacon. pauseRecording and stopRecording do the reverse
     * and stop the beacon first.
     */
    fun startRecording() {
        routeCourseManager.start()
        startBuddyBeacon()
    }

    fun pauseRecording() {
        stopBuddyBeacon()
        routeCourseManager.pause()
    }

    fun stopRecording() {
        stopBuddyBeacon()
        routeCourseManager.stop()
    }

    fun restartRecording() {
        // No "restart" -> "pause"-"start" procedure in a stopped state
        if (recordingState == DataCollector.TrackingState.STOPPED) {
            return
        }

        // Single pause
        if (recordingState == DataCollector.TrackingState.STARTED) {
            pauseRecording()
        }

        startRecording()
    }

    /**
     * Listeners added here share the manager with this service's own listeners, and callers must
     * remove them through the matching remove method.
     */
    fun addTrackingListener(listener: DataCollector.DataCollectorListener) {
        routeCourseManager.registerListener(listener)
    }

    fun removeTrackingListener(listener: DataCollector.DataCollectorListener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun addRouteCourseListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.registerListener(listener)
    }

    fun removeRouteCourseListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    // --- DataCollectorListener

    override fun onStateChanged(previous: DataCollector.TrackingState, current: DataCollector.TrackingState) {
        // The notification is updated first, then the state is persisted, then the follow mode is
        // adjusted.
        applyRecordingState(current)

        trackingSettings.setState(current)

        // STARTED moves FOLLOW_WITH_BEARING to FOLLOW_WITH_HEADING, while PAUSED and STOPPED move
        // it back; FOLLOW is left alone. postValue applies later on the main thread, so
        // followMode.value can still show the old mode right after this call.
        when (current) {
            DataCollector.TrackingState.STARTED -> {
                if (followMode.value == LocationTrackingMode.FOLLOW_WITH_BEARING) {
                    followMode.postValue(LocationTrackingMode.FOLLOW_WITH_HEADING)
                }
            }
            DataCollector.TrackingState.PAUSED -> {
                if (followMode.value == LocationTrackingMode.FOLLOW_WITH_HEADING) {
                    followMode.postValue(LocationTrackingMode.FOLLOW_WITH_BEARING)
                }
            }
            DataCollector.TrackingState.STOPPED -> {
                if (followMode.value == LocationTrackingMode.FOLLOW_WITH_HEADING) {
                    followMode.postValue(LocationTrackingMode.FOLLOW_WITH_BEARING)
                }
            }
        }
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // The threshold is 4 hours, which is 14,400,000 ms. While a pause is longer than that,
        // every update re-posts id 11, which replaces the previous alert, but only the first one
        // vibrates.
        if (data.pausedSinceMilliseconds > TimeUnit.HOURS.toMillis(4)) {
            val contentIntent = PendingIntent.getActivity(
                    this,
                    1100,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notification = NotificationCompat.Builder(this, getString(R.string.notification_channel_alerts_id))
                    .setSmallIcon(R.drawable.ic_button_pause)
                    .setContentTitle(resources.getString(R.string.alert_stop_tracking_title))
                    .setContentText(resources.getString(R.string.alert_stop_tracking_text))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.alert_stop_tracking_text)))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)

            if (alertArmed) {
                VibrationHelper.vibrateLight(applicationContext)
            }
            alertArmed = false
            notificationManager.notify(11, notification.build())
        } else if (!alertArmed) {
            alertArmed = true
        }

        // Power save
        if (recordingState == DataCollector.TrackingState.STARTED && powerManager.isPowerSaveMode) {
            val contentIntent = PendingIntent.getActivity(
                    this,
                    1101,
                    IntentFactory.createBatterySaverSettingsIntent(this),
                    PendingIntent.FLAG_UPDATE_CURRENT
            )

            // setOnlyAlertOnce keeps re-posting id 12 on each update from sounding again.
            val silentNotification = NotificationCompat.Builder(this, getString(R.string.notification_channel_alerts_id))
                    .setSmallIcon(R.drawable.ic_stat_battery_low)
                    .setContentTitle(resources.getString(R.string.alert_power_saving_head))
                    .setContentText(resources.getString(R.string.alert_power_saving_text))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.alert_power_saving_text)))
                    .setContentIntent(contentIntent)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setOnlyAlertOnce(true)
            notificationManager.notify(12, silentNotification.build())

            if (powerSaveArmed) {
                VibrationHelper.vibrateLight(applicationContext)
            }
            powerSaveArmed = false
            // Returning skips the cancel and the rearm below, so the alert and the cleared latch
            // both stay.
            return
        }

        notificationManager.cancel(12)
        powerSaveArmed = true
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // Overrides any current mode: low speed gives FOLLOW, otherwise FOLLOW_WITH_HEADING.
        followMode.postValue(if (isLowSpeed) LocationTrackingMode.FOLLOW else LocationTrackingMode.FOLLOW_WITH_HEADING)
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // No-op
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // No-op
    }

    fun finishTrack() {
        // Delegates to the controller's reloadTemplate.
        trackingCoordinator.reloadTemplate()
    }

    private fun startBuddyBeacon() {
        val beaconPreferences = BuddyBeaconPreferences(this)
        // All four conditions must hold: access granted, auto-sending on, beacon not already
        // active and the resource flag enabled. The "not active" check keeps a restart from
        // starting the beacon a second time.
        BuddyBeaconUtils.checkProAccess(application) { hasAccess ->
            if (hasAccess &&
                    beaconPreferences.isAutoSending &&
                    !beaconPreferences.isActive &&
                    resources.getBoolean(R.bool.buddy_beacon__enabled)) {
                Logger.log("service started along with track recording")
                val intent = Intent(this@TrackRecorderService, BuddyBeaconService::class.java).apply {
                    action = "action_beacon_start"
                }
                ContextCompat.startForegroundService(this@TrackRecorderService, intent)
            }
        }
    }

    private fun stopBuddyBeacon() {
        val beaconPreferences = BuddyBeaconPreferences(this)
        // Only a beacon that is auto-sending and active is stopped. The stop goes out as an intent
        // with the action "action_beacon_stop".
        if (beaconPreferences.isAutoSending && beaconPreferences.isActive) {
            Logger.log("service stopped along with track recording")
            val intent = Intent(this@TrackRecorderService, BuddyBeaconService::class.java).apply {
                action = "action_beacon_stop"
            }
            ContextCompat.startForegroundService(this@TrackRecorderService, intent)
        }
    }

    /**
     * The method is called as buildNotificationAction from inside the class.
     */
    companion object notificationHelper {
        fun buildNotificationAction(
            context: Context,
            iconResId: Int,
            title: String,
            action: NotificationAction
        ): NotificationCompat.Action {
            // START gets request code 0, PAUSE 1, STOP 2 and RETRIGGER_START 3. Intents that
            // differ only in extras count as equal, and FLAG_UPDATE_CURRENT would overwrite one
            // action's extra with another's, so distinct codes keep them apart.
            val requestCode = action.ordinal
            return NotificationCompat.Action(
                    iconResId, title,
                    PendingIntent.getService(
                            context,
                            requestCode,
                            Intent(context, TrackRecorderService::class.java).apply {
                                putExtra("notification_action", action)
                            },
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            )
        }
    }
}
