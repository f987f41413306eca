/*
 * Keeps one boolean in a private SharedPreferences file for whether onboarding was shown; an unset
 * key reads as false, and writes use apply, so they are saved asynchronously.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

class OnboardingPreferences(private val context: Context) {

    companion object {
        private const val PREFS_FILE = "skyline_preferences"
        private const val KEY_ONBOARDING_SHOWN = "skyline_pref_onboarding_shown"
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun isOnboardingShown(): Boolean = preferences.getBoolean(KEY_ONBOARDING_SHOWN, false)

    fun setOnboardingShown(shown: Boolean) {
        preferences.edit().putBoolean(KEY_ONBOARDING_SHOWN, shown).apply()
    }

    /**
     * Has the same effect as setOnboardingShown(false).
     */
    fun resetOnboarding() {
        preferences.edit().putBoolean(KEY_ONBOARDING_SHOWN, false).apply()
    }
}
