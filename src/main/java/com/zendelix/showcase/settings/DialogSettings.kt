/*
 * Stores the names of dialogs the user should no longer see, plus a count of app starts, in a
 * private preferences file. shouldShowSurvey combines a boolean resource flag, that suppression
 * set and the start count to decide whether the survey is offered.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.res.Resources
import com.zendelix.showcase.framework.ResourceUtils

/**
 * Handles dialog suppression preferences
 */
class DialogSettings(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    fun suppressDialog(dialogString: String) {
        // This reads, changes and writes back the whole set; adding a name that is already there
        // changes nothing.
        val set = getSuppressedDialogs()
        set.add(dialogString)
        prefs.edit().putStringSet(KEY_SUPPRESSED_DIALOGS, set).apply()
    }

    fun unsuppressDialog(dialogString: String) {
        val set = getSuppressedDialogs()
        set.remove(dialogString)
        prefs.edit().putStringSet(KEY_SUPPRESSED_DIALOGS, set).apply()
    }

    fun shouldShowDialog(dialogString: String): Boolean {
        val suppressedSet = getSuppressedDialogs()
        return !suppressedSet.contains(dialogString)
    }

    fun clearSuppressedDialogs() {
        // Only the suppression set is removed; the app start count is kept.
        prefs.edit().remove(KEY_SUPPRESSED_DIALOGS).apply()
    }

    private fun getSuppressedDialogs(): MutableSet<String> {
        val savedSet = prefs.getStringSet(KEY_SUPPRESSED_DIALOGS, LinkedHashSet())
        // A copy is returned, so callers can edit it and write it back without changing the
        // instance held by the preferences; a missing key gives an empty set.
        return savedSet?.toMutableSet() ?: LinkedHashSet()
    }

    fun incrementAppStartCount() {
        val currentCount = prefs.getInt(KEY_APP_STARTS_COUNT, 0)
        prefs.edit().putInt(KEY_APP_STARTS_COUNT, currentCount + 1).apply()
    }

    fun shouldShowSurvey(context: Context): Boolean {
        val shouldOfferSurveyResId = ResourceUtils.getResourceId(context, "survey__enabled", "bool")

        // When the survey__enabled lookup gives Resources.ID_NULL or the flag is false, the survey
        // is never offered.
        return if ((shouldOfferSurveyResId != Resources.ID_NULL) &&
            context.resources.getBoolean(shouldOfferSurveyResId)
        ) {
            if (!shouldShowDialog(DIALOG_SURVEY)) {
                false
            } else {
                val appStartCounter = prefs.getInt(KEY_APP_STARTS_COUNT, 0)
                // not offered during the first app starts
                if (appStartCounter in 0..4) {
                    false
                } else {
                    // For example, a count of 5 or 6 offers the survey, while 7 or more suppresses
                    // it permanently, so this and every later call return false until
                    // clearSuppressedDialogs runs.
                    if (appStartCounter > START_FREQUENCY_APP_STARTS_STRICT_END) {
                        suppressDialog(DIALOG_SURVEY)
                    }
                    shouldShowDialog(DIALOG_SURVEY)
                }
            }
        } else {
            false
        }
    }

    companion object {

        private const val PREFS_FILE_NAME = "dialog_settings"
        private const val KEY_SUPPRESSED_DIALOGS = "suppressed_dialogs"
        private const val KEY_APP_STARTS_COUNT = "count_app_starts"

        private const val START_FREQUENCY_APP_STARTS_STRICT_END = 6

        const val DIALOG_SURVEY = "survey_dialog"
    }
}
