/*
 * Persists track recorder settings in a private shared preferences file. The state falls back to
 * STOPPED, and the active track id is only exposed while the state is STARTED or PAUSED. The
 * recorder mode is only returned while that id is present, so the state and the track id gate
 * every mode query. Listeners can watch the same file through the companion functions.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.datacollector.DataCollector
import com.zendelix.showcase.navigation.NavigationSupport

class TrackingSettings(private val context: Context) {

    private val preferences = context.getSharedPreferences("track_recorder_settings", Context.MODE_PRIVATE)

    /**
     * The configurable template for track recording.
     */

    fun getRecorderMode(): TrackRecordingController.TemplateMode? {
        if (hasActiveTrack().not()) {
            return null
        }

        // The mode is stored as an enum ordinal, so reordering TemplateMode constants changes the
        // meaning of saved values.
        val value = preferences.getInt("active_template_recorder_mode", -1)
        // -1 (a saved null) or any out-of-range ordinal reads as NONE while a track is active.
        return if (value >= 0 && value <= TrackRecordingController.TemplateMode.values().size - 1) {
            TrackRecordingController.TemplateMode.values()[value]
        } else {
            TrackRecordingController.TemplateMode.NONE
        }
    }

    fun setRecorderMode(recorderMode: TrackRecordingController.TemplateMode?) {
        preferences.edit().putInt("active_template_recorder_mode", recorderMode?.ordinal ?: -1).apply()
    }

    /**
     * The current tracking state. Default: STOPPED.
     */

    fun getState(): DataCollector.TrackingState {
        return try {
            DataCollector.TrackingState.valueOf(
                preferences.getString("state", DataCollector.TrackingState.STOPPED.name) ?: DataCollector.TrackingState.STOPPED.name
            )
        } catch (e: IllegalArgumentException) {
            DataCollector.TrackingState.STOPPED
        }
    }

    fun setState(state: DataCollector.TrackingState) {
        preferences.edit().putString("state", state.name).apply()
    }

    fun isRecording():  Boolean {
        return getState() == DataCollector.TrackingState.STARTED
            || getState() == DataCollector.TrackingState.PAUSED
    }

    /**
     * The active track, currently being worked on.
     */

    val activeTrackId: String? get() = if (isRecording()) readActiveTrackId() else null

    /**
     * Removing the key on null makes readActiveTrackId return null; a stored id survives a STOPPED
     * state but stays hidden until the state is STARTED or PAUSED.
     */
    fun setActiveTrackId(trackId: String?) {
        if (trackId != null) {
            preferences.edit().putString("active_track_id", trackId).apply()
        } else {
            preferences.edit().remove("active_track_id").apply()
        }
    }

    fun hasActiveTrack(): Boolean {
        return activeTrackId != null
    }

    /**
     * If the active track is recorded in navigation mode.
     * Default: false.
     */

    fun isNavigating(): Boolean {
        // getRecorderMode is null without an active track, so this is false whenever nothing is
        // recording.
        return getRecorderMode() == TrackRecordingController.TemplateMode.NAVIGATION
    }

    /**
     * Does navigation TTS need to be supported?
     * Default: true.
     */

    fun isTtsEnabled(): Boolean {
        // The stored flag only matters while NavigationSupport allows navigation; otherwise this
        // returns false.
        return NavigationSupport.isNavigationEnabled(context) && preferences.getBoolean("navigation_tts_enabled", true)
    }

    fun setTtsEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("navigation_tts_enabled", enabled).apply()
    }

    private fun readActiveTrackId(): String? {
        return preferences.getString("active_track_id", null)
    }

    companion object {
        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // A fresh instance works because Android returns the same SharedPreferences object for
            // a given name in one process. That object holds listeners weakly, so callers must
            // keep their own reference.
            TrackingSettings(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            TrackingSettings(context).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
