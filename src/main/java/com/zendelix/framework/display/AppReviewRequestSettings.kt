/*
 * Keeps a start counter, a handled flag and the last dismissal time in a private preferences file;
 * shouldShowRequest combines them and the other methods update one each. A null context turns
 * every method into a no-op and the request into never shown.
 */
package com.zendelix.framework.display

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

/**
 * When to ask for an app store review: after some app starts, never again once handled, and not
 * again within a while after it was dismissed.
 */
class AppReviewRequestSettings(context: Context?) {

    private val preferences: SharedPreferences? =
        context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun shouldShowRequest(): Boolean {
        val prefs = preferences ?: return false
        if (prefs.getBoolean(KEY_HANDLED, false)) return false
        if (prefs.getInt(KEY_APP_STARTS, 0) < MIN_APP_STARTS) return false
        // With no dismissal stored the time is 0, so only the count and the flag decide. Example:
        // dismissed 10 days ago, 10 < 30 days, so false.
        return System.currentTimeMillis() - prefs.getLong(KEY_DISMISSED_AT, 0L) >= PAUSE_AFTER_DISMISS_MILLIS
    }

    fun onRequestHandled() {
        preferences?.edit()?.putBoolean(KEY_HANDLED, true)?.apply()
    }

    fun onDismissed() {
        preferences?.edit()?.putLong(KEY_DISMISSED_AT, System.currentTimeMillis())?.apply()
    }

    fun onAppStarted() {
        val prefs = preferences ?: return
        // The fifth call makes the count reach MIN_APP_STARTS.
        prefs.edit().putInt(KEY_APP_STARTS, prefs.getInt(KEY_APP_STARTS, 0) + 1).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "app_review_request"
        private const val KEY_HANDLED = "handled"
        private const val KEY_DISMISSED_AT = "dismissed_at"
        private const val KEY_APP_STARTS = "app_starts"
        private const val MIN_APP_STARTS = 5
        private val PAUSE_AFTER_DISMISS_MILLIS = TimeUnit.DAYS.toMillis(30)
    }
}
