/*
 * A foreground LifecycleService that switches the audio guide on and off through start intents
 * carrying a start or stop action. While on, it feeds location updates into AudioGuideManager and
 * keeps a notification with a Stop button. Bound clients reach it through LocalBinder to register
 * AudioGuideManager listeners. AudioGuidePreferences keeps an active flag, so a sticky restart
 * with no action resumes the guide.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService

import com.zendelix.erzgebirge.R
import com.zendelix.location.BalancedLocationLiveData
import com.zendelix.sdk.OAX
import com.zendelix.showcase.CrashReporter
import com.zendelix.showcase.IntentFactory

class AudioGuideService : LifecycleService() {

    /*
        Extras
    */
    private val binder = LocalBinder()

    /*
        Lifecycle
     */
    private lateinit var oa: OAX
    private lateinit var audioGuideSettings: AudioGuidePreferences
    private lateinit var audioGuideManager: AudioGuideManager

    /**
     * Reading this before onCreate throws, because audioGuideManager is lateinit.
     */
    val isActive: Boolean
        get() = audioGuideManager.isActive

    /**
     * super.onBind is required so LifecycleService can dispatch its lifecycle events.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        oa = OAX(application)
        audioGuideSettings = AudioGuidePreferences(this)
        audioGuideManager = AudioGuideManager.getInstance(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the flag keeps a later restart without an action from resuming the guide.
        if (audioGuideSettings.isActive) {
            audioGuideSettings.isActive = false
        }

        oa.cancel()
    }

    /**
     * Actions other than start and stop are ignored; a null intent arrives when the system
     * recreates the sticky service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val action = intent?.action
        if (action != null) {
            when (action) {
                "action_audio_guide_start" -> startAudioGuide()
                "action_audio_guide_stop" -> stopAudioGuide()
            }
        } else if (audioGuideSettings.isActive) {
            // Service was restarted by the system without an action
            CrashReporter.logError("service re-started by android")
            // Resumes only because the persisted flag says the guide was on when the service went
            // away.
            startAudioGuide()
        }

        // Asks the system to recreate the service after it is killed; the redelivered intent is
        // null and is handled above.
        return START_STICKY
    }

    private fun startAudioGuide() {
        // Manager
        audioGuideManager.start()

        // Location updates
        val locationLiveData = BalancedLocationLiveData.getInstance(this)
        // Observed with the service as LifecycleOwner, so the updates stop on their own when the
        // service is destroyed.
        locationLiveData.observe(this, audioGuideManager)

        // Notification
        startForeground(48563, buildNotification())

        // Settings
        if (!audioGuideSettings.isActive) {
            // Persisting the flag here is what lets the restart branch in onStartCommand resume
            // the guide.
            audioGuideSettings.isActive = true
        }
    }

    private fun stopAudioGuide() {
        // Manager
        audioGuideManager.stop()

        // Location Updates
        BalancedLocationLiveData.getInstance(this).removeObservers(this)

        // Notification
        NotificationManagerCompat.from(this).cancel(48563)
        // Removes the foreground state and its notification; the explicit cancel before it also
        // clears the notification posted under the same id by the player.
        stopForeground(true)
        // A bound service is destroyed only after its clients unbind as well.
        stopSelf()

        // Settings
        if (audioGuideSettings.isActive) {
            audioGuideSettings.isActive = false
        }
    }

    fun addListener(listener: AudioGuideManager.AudioGuideListener) {
        audioGuideManager.addListener(listener)
    }

    fun removeListener(listener: AudioGuideManager.AudioGuideListener) {
        audioGuideManager.removeListener(listener)
    }

    /**
     * Tapping the notification opens the "search" menu item. Its Stop action is built like
     * createStopAction, with the same intent and request code 0, so both resolve to one
     * PendingIntent.
     */
    private fun buildNotification(): Notification {
        val content = getString(R.string.audio_guide_status_enabled)
        val channelId = getString(R.string.notification_channel_audioguide_id)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_headphones_black_16dp)
            .setContentTitle(getString(R.string.audio_guide))
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    IntentFactory.createMenuItemIntent(this, "search"),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setContentText(content)

        val title = getText(R.string.stop)
        val intent = Intent(this, AudioGuideService::class.java).also {
            it.action = "action_audio_guide_stop"
        }
        builder.addAction(
            R.drawable.notification_stop,
            title,
            PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        return builder.build()
    }

    /*
        Inner classes
     */
    inner class LocalBinder : Binder() {
        fun getService(): AudioGuideService {
            return this@AudioGuideService
        }
    }

    /*
        Statics
     */
    companion object {

        /**
         * Uses request code 0 with FLAG_UPDATE_CURRENT, so repeated calls update one shared
         * PendingIntent instead of creating new ones.
         */
        fun createStopAction(context: Context, icon: Int, title: String): NotificationCompat.Action {
            val intent = Intent(context, AudioGuideService::class.java).also {
                it.action = "action_audio_guide_stop"
            }

            val pendingIntent =
                PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            return NotificationCompat.Action(icon, title, pendingIntent)
        }
    }
}
