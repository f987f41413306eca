/*
 * Shows a knowledge page with a muted video taken from the first image's external video URL, plus
 * its title and short text. Every decision about playback goes through refreshPlayback. It is
 * called after binding, after window attach and detach, after visibility changes and overlay taps,
 * and after the player's prepared, info, completion and error callbacks. PlaybackState holds the
 * flags those events set. WifiPreference decides whether playback is allowed, using a stored
 * override if one exists and otherwise current Wi-Fi availability.
 */
package com.zendelix.showcase.community.panels

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.core.widget.NestedScrollView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.utils.ConnectivityUtils

class VideoPanelView(context: Context, attributeSet: AttributeSet?) : PanelView(context, attributeSet) {

    private lateinit var videoView: VideoView
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var clickOverlay: View
    private lateinit var thumbnailView: ImageView

    private lateinit var scrollView: NestedScrollView

    private val playbackState = PlaybackState()
    /**
     * Holds the Wi-Fi playback decision for this panel. Once an override is set it always replaces
     * the live Wi-Fi check, since nothing here clears it back to null.
     */
    private val comparisonView = WifiPreference()

    init {
        val rootView = LinearLayout.inflate(context, R.layout.list_item_paywall_carousel_panel, this)
        videoView = findViewById(R.id.video)
        titleView = findViewById(R.id.title)
        descriptionView = findViewById(R.id.description)
        clickOverlay = findViewById(R.id.clickOverlay)
        thumbnailView = findViewById(R.id.thumbnail)

        scrollView = findViewById(R.id.scrollView)
        scrollView.apply {
            val params = layoutParams as FrameLayout.LayoutParams
            params.topMargin = toolBarPlaceholderHeight
            layoutParams = params
        }

        rootView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    override fun bind(panel: KnowledgePage) {

        // Without a first image that carries an external video URL, no source or listeners are
        // set, and only the texts are filled in.
        panel.images?.firstOrNull()?.videoInfo?.externalVideoUrl?.let { url ->
            videoView.setVideoURI(Uri.parse(url))

            // A tap flips the effective decision. For example, with Wi-Fi available and no
            // override the decision is true, so the tap stores false and the refresh can pause. A
            // second tap stores true.
            clickOverlay.setOnClickListener {
                val currentState = comparisonView.isWifiAllowed(context)
                comparisonView.setWifiOverride(!currentState)
                refreshPlayback()
            }

            // Every info event mutes the player again. When the first frame renders, finishAll
            // sets all flags, including completed and playing, so the refresh can hide the
            // thumbnail.
            videoView.setOnInfoListener { mp, what, extra ->
                mp.setVolume(0.0f, 0.0f)

                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    playbackState.finishAll()
                }

                refreshPlayback()

                // Returning false leaves the info event unhandled.
                false
            }
            // Completion forces the override to false. Later refreshes therefore keep the video
            // paused until a tap or setVisibleState sets the override back to true.
            videoView.setOnCompletionListener {

                comparisonView.setWifiOverride(false)
                playbackState.setPlaying(false)
                refreshPlayback()
            }

            // Preparation sets the stopped flag. refreshPlayback needs that flag before it primes
            // or starts anything.
            videoView.setOnPreparedListener {
                it.setVolume(0f, 0f)

                playbackState.setStopped(true)

                refreshPlayback()
            }

            // The ready flag is never cleared, so after an error every later refresh stops
            // playback and shows the thumbnail. Returning true tells the player the error was
            // handled.
            videoView.setOnErrorListener { _: MediaPlayer?, _: Int, _: Int ->
                playbackState.setReady(true)
                refreshPlayback()
                true
            }

            refreshPlayback()
        }

        titleView.text = panel.title
        descriptionView.text = panel.texts.short
    }

    /**
     * Attach and detach only change a flag. Playing also requires the view to be visible to the
     * user, which refreshPlayback checks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        playbackState.setAttached(true)
        refreshPlayback()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playbackState.setAttached(false)
        refreshPlayback()
    }

    /**
     * Checks run in a fixed order. After an error, playback stops and the thumbnail shows. Before
     * the stopped flag is set, nothing happens. A detached view that is not playing is left alone.
     * On the first allowed pass the video starts and pauses once. After that it plays while
     * visible, attached and allowed, and is paused otherwise.
     */
    private fun refreshPlayback() {

        if (playbackState.isReady()) {
            // Stop playing and switch to thumbnail on error
            if (playbackState.isPlaying()) {
                playbackState.setPlaying(false)
                videoView.stopPlayback()
            }
            if (playbackState.isStopped()) {
                playbackState.setStopped(false)
            }
            thumbnailView.visibility = VISIBLE
            return
        }

        if (!playbackState.isStopped()) {
            return
        }

        if (!(playbackState.isAttached() || playbackState.isPlaying())) {
            return
        }

        if (!playbackState.isPrimed()) {
            // Once Wi-Fi playback is allowed, start and pause once to prepare the first frame
            if (comparisonView.isWifiAllowed(context)) {
                videoView.start()
                videoView.pause()

                playbackState.setPrimed(true)
            }
        }

        if (playbackState.isVisibleToUser() && playbackState.isAttached()) {

            if (playbackState.isCompleted() && thumbnailView.visibility == VISIBLE) {
                thumbnailView.visibility = GONE
            }

            // This is true only when the flag and the player agree. For example, flag true but
            // player paused gives false, so an allowed state calls start again.
            val shouldPlay = playbackState.isPlaying() && videoView.isPlaying
            val startPlayback = comparisonView.isWifiAllowed(context)

            if (startPlayback != shouldPlay) {
                if (startPlayback) {
                    videoView.start()
                } else {
                    videoView.pause()
                }

                // prepared is set only after a start. That lets setVisibleState restore the
                // override later.
                playbackState.setPlaying(startPlayback)
                if (startPlayback) {
                    playbackState.setPrepared(true)
                }
            }

        } else {
            if (playbackState.isPlaying()) {
                videoView.pause()
                playbackState.setPlaying(false)
            }
        }
    }

    /**
     * Whenever visibility is reported and a video that has started before is not playing, the
     * override becomes true. The video then plays without Wi-Fi the next time it is visible.
     */
    override fun setVisibleState(value: Boolean) {
        playbackState.setVisibleToUser(value)
        if (playbackState.isPrepared()) {
            if (!playbackState.isPlaying()) {
                comparisonView.setWifiOverride(true)

            }
        }

        refreshPlayback()
    }

    /**
     * Tracks the different states of playback
     */
    private class PlaybackState {

        private var playing: Boolean = false

        fun isPlaying(): Boolean {
            return playing
        }

        fun setPlaying(playing: Boolean) {
            this.playing = playing
        }

        private var prepared: Boolean = false

        fun isPrepared(): Boolean {
            return prepared
        }

        fun setPrepared(prepared: Boolean) {
            this.prepared = prepared
        }

        private var isCompleted: Boolean = false

        fun isCompleted(): Boolean {
            return isCompleted
        }

        private var isPrimed: Boolean = false

        fun setPrimed(isPrimed: Boolean) {
            this.isPrimed = isPrimed
        }

        fun isPrimed(): Boolean {
            return isPrimed
        }

        private var renderingStarted: Boolean = false

        private var isStopped: Boolean = false

        fun setStopped(isStopped: Boolean) {
            this.isStopped = isStopped
        }

        fun isStopped(): Boolean {
            return isStopped
        }

        private var isVisibleToUser: Boolean = false

        fun setVisibleToUser(isVisibleToUser: Boolean) {
            this.isVisibleToUser = isVisibleToUser
        }

        fun isVisibleToUser(): Boolean {
            return isVisibleToUser
        }

        private var isAttached: Boolean = false

        fun setAttached(isAttached: Boolean) {
            this.isAttached = isAttached
        }

        fun isAttached(): Boolean {
            return isAttached
        }

        private var isReady: Boolean = false

        fun setReady(isReady: Boolean) {
            this.isReady = isReady
        }

        fun isReady(): Boolean {
            return isReady
        }

        /**
         * Runs when the first frame renders and marks the video as completed, prepared, playing,
         * primed and stopped in one step. It is the only place that sets isCompleted.
         */
        fun finishAll() {
            isCompleted = true
            prepared = true
            playing = true
            isPrimed = true
            isStopped = true
            renderingStarted = true
        }
    }

    private class WifiPreference {
        private var wifiOverride: Boolean? = null

        /**
         * A stored override always takes precedence. Without one, the result follows current Wi-Fi
         * availability and can change between calls.
         */
        fun isWifiAllowed(context: Context): Boolean {
            return wifiOverride ?: ConnectivityUtils.isWifiAvailable(context)
        }

        fun setWifiOverride(value: Boolean) {
            wifiOverride = value
        }
    }
}
