package com.zendelix.framework.display

import android.content.Context

/**
 * Updates the app-display state kept across starts; called once per app open.
 */
class AppDisplayHelper(context: Context) {

    private val reviewRequestSettings = AppReviewRequestSettings(context)

    fun refresh() {
        reviewRequestSettings.onAppStarted()
    }
}
