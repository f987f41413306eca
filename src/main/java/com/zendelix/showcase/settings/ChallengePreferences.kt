/*
 * Keeps a single onboarding-shown flag in the private "challenge_preferences" file. The flag reads
 * false until it is written.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

class ChallengePreferences(private val context: Context) {

    private val preferences: SharedPreferences =
            context.getSharedPreferences("challenge_preferences", Context.MODE_PRIVATE)

    var isOnboardingShown: Boolean
        get() = preferences.getBoolean(PREFERENCE_KEY_ONBOARDING_SHOWN, false)
        set(value) =
            preferences.edit().putBoolean(PREFERENCE_KEY_ONBOARDING_SHOWN, value).apply()

    /**
     * Has the same effect as setting isOnboardingShown to false. apply() updates memory
     * immediately and writes to disk later.
     */
    fun resetOnboarding() = preferences.edit().putBoolean(PREFERENCE_KEY_ONBOARDING_SHOWN, false).apply()

    companion object {

        private const val PREFERENCE_KEY_ONBOARDING_SHOWN = "challenge_pref_onboarding_shown"
    }
}
