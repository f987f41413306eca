/*
 * Wraps one ExoPlayer instance, shared through a SingletonHolder keyed by Context, together with a
 * media session, a queue navigator and a playback notification. initialize must run first, because
 * it builds the player, the session with its connector, and the concatenating source. The load
 * methods append to that source and do nothing while it is null. release tears everything down and
 * nulls it, so the next initialize rebuilds from scratch. Queue titles come from AudioGuideManager
 * by window index, and the notification's stop action is routed to AudioGuideService.
 */
package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.EventLogger

import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.OAX
import com.zendelix.showcase.OAApplication

class AudioGuidePlayer private constructor(private val context: Context) {

    /**
     * Lazy, so the factory and the user-agent lookup are built only when the first media items are
     * loaded.
     */
    private val dataSourceFactory: Lazy<DefaultDataSourceFactory> = lazy {
        DefaultDataSourceFactory(getContext(), OAX.userAgent(getContext()))
    }
    /**
     * These attributes are passed in initialize with handleAudioFocus set to true, so the player
     * requests audio focus and reacts when it loses it.
     */
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    /*
        Extras
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Created once together with the session, and cleared with it in release.
     */
    private var mediaSessionConnector: MediaSessionConnector? = null

    /**
     * Holds the whole queue; each load appends to it, so window indexes keep growing across loads
     * until release clears it.
     */
    private var concatenatingSource: ConcatenatingMediaSource? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var notificationManager: PlayerNotificationManager? = null

    /*
        Lifecycle
     */
    fun release() {
        // The session is deactivated before it is released, so connected controllers see it go
        // inactive first.
        mediaSession?.let {
            it.isActive = false
            it.release()
        }
        mediaSession = null
        mediaSessionConnector = null

        // Detaching the player from the notification manager removes the notification before the
        // player itself is released.
        notificationManager?.setPlayer(null)
        notificationManager = null

        exoPlayer?.release()
        exoPlayer = null

        concatenatingSource?.clear()
        concatenatingSource = null
    }

    /**
     * Keeps the buffered position so play can resume from it; this does nothing before initialize.
     */
    fun pause() {
        getPlayer()?.playWhenReady = false
    }

    fun play() {
        getPlayer()?.playWhenReady = true
    }

    /**
     * Appends to the shared source and hands that same source to the player again, then prepares
     * it; setMediaSource resets the position by default, so playback starts at the first window of
     * the whole queue.
     */
    fun loadMediaItems(list: List<MediaItem>) {
        concatenatingSource?.addMediaSources(toMediaSources(list, getDataSourceFactory()))
        concatenatingSource?.let {
            getPlayer()?.setMediaSource(it)
            getPlayer()?.playWhenReady = true
            getPlayer()?.prepare()
        }
    }

    /**
     * If playback has ended, the seek to index runs only after the appended sources are in the
     * timeline; for example, with 3 ended items and 2 appended, index 3 jumps to the first new
     * one. Otherwise the items are only queued behind the current one. Handler() takes the calling
     * thread's looper.
     */
    fun loadMediaItemsAndSeek(index: Int, list: List<MediaItem>) {
        if (getPlayer()?.playbackState == Player.STATE_ENDED) {
            concatenatingSource?.addMediaSources(
                toMediaSources(list, getDataSourceFactory()),
                Handler(),
                Runnable {
                    try {
                        // C.TIME_UNSET seeks to the window's default position, which is its start;
                        // an index outside the timeline throws, and the exception is only printed.
                        getPlayer()?.seekTo(index, C.TIME_UNSET)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            )
        } else {
            concatenatingSource?.addMediaSources(toMediaSources(list, getDataSourceFactory()))
        }
    }

    /**
     * The player is built only once, so a listener passed on a later call is never added. A
     * notification is requested whenever an adapter is given, but startNotification skips creating
     * a second one.
     */
    fun initialize(listener: Player.EventListener?, descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter?) {
        val audioGuideManager = AudioGuideManager.getInstance(context)
        if (getPlayer() == null) {
            exoPlayer = SimpleExoPlayer.Builder(context).build().also {
                it.setAudioAttributes(audioAttributes, true)
                it.setHandleAudioBecomingNoisy(true)

                if (listener != null) {
                    it.addListener(listener)
                }
            }

            getPlayer()?.let { player ->
                if (mediaSession == null) {
                    mediaSession = MediaSessionCompat(context, context.packageName).also { session ->
                        if (mediaSessionConnector == null) {
                            mediaSessionConnector = MediaSessionConnector(session)
                                .apply {

                                    setPlayer(player)
                                    // TimelineQueueNavigator builds the session queue from the
                                    // player's timeline windows; i is the window index, so titles
                                    // follow the order of the concatenated sources.
                                    setQueueNavigator(object : TimelineQueueNavigator(session) {
                                        override fun getMediaDescription(player: Player, i: Int): MediaDescriptionCompat {
                                            return MediaDescriptionCompat.Builder()
                                                .setTitle(audioGuideManager.getTitleForIndex(i))
                                                .build()
                                        }
                                    })
                                }
                            // The session is activated only in the branch that also creates its
                            // connector.
                            session.isActive = true
                        }
                    }
                }

                // Created here but set on the player only by loadMediaItems.
                if (concatenatingSource == null) {
                    concatenatingSource = ConcatenatingMediaSource()
                }
            }
        }

        if (descriptionAdapter != null) {
            startNotification(descriptionAdapter)
        }

        OAApplication.getDeveloperSettings(context)?.let {
            if (it.isAudioDebugging()) {
                getPlayer()?.addAnalyticsListener(EventLogger(null))
            }
        }
    }

    private fun startNotification(descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter) {
        if (notificationManager == null) {

            // Uses the same channel id and notification id (48563) as the foreground notification
            // in AudioGuideService.
            notificationManager = PlayerNotificationManager(
                context,
                context.getString(R.string.notification_channel_audioguide_id),
                48563,
                descriptionAdapter,
                MediaNotificationListener()
            ).apply {
                // Non-positive increments disable fast forward and rewind, so the notification
                // shows no seek buttons.
                setControlDispatcher(DefaultControlDispatcher(-1L, -1L))
                setPlayer(getPlayer())
                setSmallIcon(R.drawable.ic_headphones_black_16dp)

                // The token links the notification to the session; it is set only if initialize
                // created a session first.
                mediaSession?.let {
                    setMediaSessionToken(it.sessionToken)
                }
            }
        }
    }

    /*
        Getter
     */
    fun getContext() = context

    private fun getDataSourceFactory() = dataSourceFactory.value

    fun getAudioAttributes() = audioAttributes

    fun getPlayer() = exoPlayer

    /*
        Inner classes
     */
    private inner class MediaNotificationListener : PlayerNotificationManager.CustomActionReceiver {

        /**
         * Built with AudioGuideService's helper, so tapping Stop sends action_audio_guide_stop
         * straight to the service.
         */
        override fun createCustomActions(context: Context, i: Int): MutableMap<String, NotificationCompat.Action> {
            val title = context.getString(R.string.stop)
            val action = AudioGuideService.createStopAction(context, R.drawable.notification_stop, title)

            return hashMapOf(
                "action_audio_guide_stop" to action
            )
        }

        /**
         * This key must match the map key from createCustomActions, or the action is not shown.
         */
        override fun getCustomActions(player: Player): List<String> {
            return mutableListOf(
                "action_audio_guide_stop"
            )
        }

        /**
         * The action's PendingIntent already targets AudioGuideService, so nothing is handled
         * here.
         */
        override fun onCustomAction(player: Player, action: String, intent: Intent) {
        }
    }

    /*
        Statics
     */
    companion object : SingletonHolder<AudioGuidePlayer, Context>(::AudioGuidePlayer)
}
