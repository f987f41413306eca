/*
 * Wraps one private SharedPreferences file with typed properties. Each getter reads the file
 * again, and each setter writes to it with apply(), so separate instances see the same values. The
 * companion registers and unregisters change listeners on that same file.
 */
package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.content.SharedPreferences

/**
 * Access to the audio guide preferences: whether the guide runs, what it plays and whether its
 * knowledge pages were shown.
 */
class AudioGuidePreferences(appContext: Context) {

    /**
     * Every instance opens the file by the same name, so the short-lived instances in the
     * companion reach the same preferences as all the others.
     */
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        "audioguide_preferences", Context.MODE_PRIVATE
    )

    var isActive: Boolean
        get() = preferences.getBoolean(KEY_AUDIO_GUIDE_ACTIVE, false)
        set(active) = preferences.edit().putBoolean(KEY_AUDIO_GUIDE_ACTIVE, active).apply()

    var currentOoiId: String?
        get() = preferences.getString(KEY_CURRENT_OOI_ID, null)
        set(id) = preferences.edit().putString(KEY_CURRENT_OOI_ID, id).apply()

    var currentMediaId: String?
        get() = preferences.getString(KEY_CURRENT_MEDIA_ID, null)
        set(id) = preferences.edit().putString(KEY_CURRENT_MEDIA_ID, id).apply()

    var isKnowledgePagesShown: Boolean
        get() = preferences.getBoolean(KEY_KNOWLEDGE_PAGES_SHOWN, false)
        set(shown) = preferences.edit().putBoolean(KEY_KNOWLEDGE_PAGES_SHOWN, shown).apply()

    fun resetKnowledgePagesShown() {
        isKnowledgePagesShown = false
    }

    companion object {
        const val KEY_AUDIO_GUIDE_ACTIVE = "audioguide_status_active"
        const val KEY_CURRENT_OOI_ID = "audioguide_current_ooi_id"
        const val KEY_CURRENT_MEDIA_ID = "audioguide_current_media_id"
        private const val KEY_KNOWLEDGE_PAGES_SHOWN = "audioguide_knowledge_pages_shown"

        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            AudioGuidePreferences(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        /**
         * Only removes a listener when it gets the same object that was registered.
         */
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            AudioGuidePreferences(context).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
