/*
 * Shows a one-line banner with either the buddy beacon status (time since the last send,
 * background coloured by freshness) or the audio guide status (current title, playing or paused).
 * A self-reposting runnable switches between the two while both are active. Beacon elapsed ticks,
 * audio guide callbacks and watched preference keys also redraw it. Listeners and the runnable are
 * registered on attach only when something is active or alwaysVisible is set. They are removed on
 * detach, or when a preference change leaves nothing active. Clicks pass the current status to
 * StatusBannerListener.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.MediaItem
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.ResourceIds
import com.zendelix.showcase.buddybeacon.BuddyBeaconManager
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.buddybeacon.BuddyBeaconUtils
import com.zendelix.showcase.buddybeacon.Freshness
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences
import java.util.concurrent.TimeUnit

class FeatureStatusBannerView constructor(context: Context, attrs: AttributeSet) :
        LinearLayout(context, attrs),
        SharedPreferences.OnSharedPreferenceChangeListener,
        BuddyBeaconManager.ElapsedListener,
        AudioGuideManager.AudioGuideListener {

    enum class Status(private val rawValue: Int) {
        SHOW_BUDDY_BEACON_STATUS(1), // Enum to set current state
        SHOW_AUDIO_GUIDE_STATUS(2);
    }

    /**
     * Stays null until the first show call, so onStatusClicked can receive null.
     */
    private var status: Status? = null

    private val bannerText: TextView = TextView(context)
    private val beaconSettings: BuddyBeaconPreferences = BuddyBeaconPreferences(context)
    private val audioGuideState: AudioGuidePreferences = AudioGuidePreferences(context)

    /**
     * Changed only by refreshState, after it has already run the runnable. The repost made by that
     * run still uses the old interval, and a new value takes effect from the following cycle.
     */
    private var refreshIntervalMillis = TimeUnit.SECONDS.toMillis(30)

    /**
     * Read from styled attribute index 0 in init. It keeps the beacon branch and the listeners
     * alive with nothing active, but it is left out of the visibility reported to the listener.
     */
    private var alwaysVisible: Boolean = false

    var listener: StatusBannerListener? = null

    private val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            // alternates between beacon and audio guide status while both are active
            when {
                // alwaysVisible lets the beacon status be shown even when the beacon is inactive,
                // but it still alternates with the audio guide status.
                status != Status.SHOW_BUDDY_BEACON_STATUS && (beaconSettings.isActive || beaconSettings.isAutoSending || alwaysVisible) -> {
                    // Passing 0 when the beacon is inactive makes showBeaconStatus skip the age
                    // calculation and keep seconds at -1.
                    showBeaconStatus(if (beaconSettings.isActive) beaconSettings.lastSentTime else 0L)
                }
                status != Status.SHOW_AUDIO_GUIDE_STATUS && audioGuideState.isActive -> {
                    showAudioGuideStatus()
                }
            }
            // The runnable reposts itself on every run, whichever branch was taken. Only
            // removeCallbacks in refreshState or unregisterListeners breaks the chain.
            handler.postDelayed(this, refreshIntervalMillis)
        }
    }

    init {
        // Attribute values must be read before recycle returns the TypedArray.
        context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FeatureStatusBannerView).run {
            alwaysVisible = getBoolean(0, alwaysVisible)
            recycle()
        }

        bannerText.apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(2, 2, 2, 2)
            gravity = Gravity.CENTER_HORIZONTAL
            maxLines = 1
            // Inside apply, this is the TextView, so the LinearLayout's addView makes it the
            // banner's only child.
            addView(this)
        }

        setOnClickListener {
            onBannerClick(it)
        }
    }

    private fun onBannerClick(it: View) {
        listener?.onStatusClicked(status)
    }

    private fun showBeaconStatus(lastSentTime: Long) {
        status = Status.SHOW_BUDDY_BEACON_STATUS

        // -1 marks that no send time is known and is passed to Freshness as is.
        var seconds = -1L
        if (lastSentTime > 0) {
            val nowMs = System.currentTimeMillis()
            val elapsedTimeMs = nowMs - lastSentTime
            // Example: a send 45_000 ms ago gives 45 seconds.
            seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTimeMs)
        }

        val alertMessage = BuddyBeaconUtils.getAlertMessage(context, lastSentTime)
        bannerText.text = alertMessage

        // Holds seconds, matching the unit of the age passed to Freshness.
        val timeoutSeconds = TimeUnit.MILLISECONDS.toSeconds(beaconSettings.sendingIntervalMillis)

        val developerSettings = OAApplication.getDeveloperSettings(context)
        val graceTime = if (developerSettings != null && developerSettings.isDeveloperMode) {
            2_000L // 2 sec
        } else {
            60_000L // 1 min
        }
        // Example: a 30_000 ms sending interval gives 30 s, and the normal 60 s grace raises
        // customTimeout to 60. In developer mode the grace is 2 s, so the timeout stays 30.
        val customTimeout = timeoutSeconds.coerceAtLeast(TimeUnit.MILLISECONDS.toSeconds(graceTime))

        val color = Freshness.fromAgeRelativeTo(seconds, customTimeout).colorRes
        setBackgroundColor(ContextCompat.getColor(context, color))
    }

    /**
     * Only onPausedChanged passes isPaused. Every other caller shows the playing text even while
     * playback is paused.
     */
    private fun showAudioGuideStatus(isPaused: Boolean = false) {
        status = Status.SHOW_AUDIO_GUIDE_STATUS

        val currentMedia: MediaItem? = AudioGuideManager.getInstance(context).currentMediaItem
        val audioTitle: String? = currentMedia?.mediaMetadata?.title?.toString()

        if (audioTitle != null) {
            if (isPaused) {
                val text = resources.getString(R.string.audio_guide_status_paused)
                // The string resource carries an {audio} placeholder that is replaced by the media
                // title.
                bannerText.text = text.replace("{audio}", audioTitle)
            } else {
                val text = resources.getString(R.string.audio_guide_status_playing)
                bannerText.text = text.replace("{audio}", audioTitle)
            }
        } else {
            bannerText.text = resources.getString(R.string.audio_guide_status_enabled)
        }

        // The colour follows the active preference only, not the pause state.
        val color: Int = when {
            audioGuideState.isActive -> R.color.oa_map_position_color
            else -> R.color.oa_gray_9f
        }
        setBackgroundColor(ContextCompat.getColor(context, color))
    }

    private fun refreshState() {
        // Runs the refresh immediately, replacing any pending run so only one self-reposting chain
        // exists on the handler.
        handler?.removeCallbacks(refreshRunnable)
        refreshRunnable.run()

        // Examples: beacon and audio guide both active gives 20 s; beacon inactive but
        // auto-sending gives 1 min. In any remaining case the previous interval is kept.
        refreshIntervalMillis = when {
            beaconSettings.isActive && !audioGuideState.isActive -> TimeUnit.SECONDS.toMillis(30)
            beaconSettings.isActive && audioGuideState.isActive -> TimeUnit.SECONDS.toMillis(20)
            !beaconSettings.isActive && beaconSettings.isAutoSending -> TimeUnit.MINUTES.toMillis(1)
            else -> refreshIntervalMillis
        }

        listener?.onVisibilityChanged(beaconSettings.isActive || beaconSettings.isAutoSending || audioGuideState.isActive)

        // Unregistering also drops this preferences listener, so a later activation is not noticed
        // until the view is attached again.
        if (!(beaconSettings.isActive || beaconSettings.isAutoSending || alwaysVisible || audioGuideState.isActive)) {
            unregisterListeners()
        }
    }

    private fun registerListeners() {
        BuddyBeaconManager.getInstance(context).addElapsedListener(this)
        BuddyBeaconPreferences.registerListener(context, this)
        AudioGuideManager.getInstance(context).addListener(this)
        AudioGuidePreferences.registerListener(context, this)
        // Posting instead of running defers the first refresh to the handler's queue, after attach
        // has finished.
        handler?.post(refreshRunnable)
    }

    /**
     * Callbacks are removed first, so a pending run cannot repost after the listeners are gone.
     */
    private fun unregisterListeners() {
        handler?.removeCallbacks(refreshRunnable)
        BuddyBeaconManager.getInstance(context).removeElapsedListener(this)
        BuddyBeaconPreferences.unregisterListener(context, this)
        AudioGuideManager.getInstance(context).removeListener(this)
        AudioGuidePreferences.unregisterListener(context, this)
    }

    /**
     * The value from the beacon manager is used as the last send timestamp when computing the age.
     */
    override fun onElapsed(time: Long) {
        showBeaconStatus(time)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key cannot match any watched key, so it returns early.
        key ?: return
        // Only these preference keys trigger a full refresh; any other key is ignored.
        when (key) {
            "audioguide_current_playing_media_id",
            "buddybeacon_last_sent_time",
            "audioguide_status_active",
            "buddybeacon_pref_sending_duration",
            "buddybeacon_status_active" -> refreshState()
        }
    }

    /**
     * The active flag is not used; showAudioGuideStatus reads the preference itself.
     */
    override fun onActiveChanged(active: Boolean) {
        showAudioGuideStatus()
    }

    /**
     * The new item is not used; the title is fetched again from AudioGuideManager.
     */
    override fun onMediaItemChanged(mediaItem: MediaItem?, ooi: OoiDetailed?) {
        showAudioGuideStatus()
    }

    override fun onPausedChanged(paused: Boolean) {
        showAudioGuideStatus(isPaused = paused)
    }

    /**
     * Visibility is set to VISIBLE only here and is never hidden by this class.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Uses the same condition as the unregister check in refreshState, plus alwaysVisible.
        if (beaconSettings.isActive || beaconSettings.isAutoSending || alwaysVisible || audioGuideState.isActive) {
            registerListeners()
            setVisibility(View.VISIBLE)
        }
    }

    override fun onDetachedFromWindow() {
        // Unregistering happens before super while the view is still attached, so the handler
        // still holds the pending runnable.
        unregisterListeners()
        super.onDetachedFromWindow()
    }

    /**
     * Implemented by the host to react to clicks and to the banner's active state.
     */
    interface StatusBannerListener {
        fun onStatusClicked(currentStatus: Status?)
        fun onVisibilityChanged(visible: Boolean)
    }
}
