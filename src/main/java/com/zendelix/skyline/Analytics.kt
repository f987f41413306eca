/*
 * Process-wide wrapper around Firebase Analytics that logs fixed Skyline usage events.
 */
package com.zendelix.skyline

import android.app.Application
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.JvmStatic

object Analytics {
    /**
     * Stays null until initialize runs, so every logging method does nothing before then.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    
    @JvmStatic
    fun initialize(application: Application) {
        FirebaseApp.initializeApp(application.applicationContext)

        // Collection is enabled on every call, with no option to leave it off.
        firebaseAnalytics = FirebaseAnalytics.getInstance(application)
        firebaseAnalytics?.setAnalyticsCollectionEnabled(true)
    }

    @JvmStatic
    fun userEnteredSkyline() {
        firebaseAnalytics?.logEvent("skyline_entered", null)
    }

    @JvmStatic
    fun userAppliedFilters(filters: ArrayList<String>) {
        // The filter names are sent as a single string list under the "item_list" parameter.
        firebaseAnalytics?.logEvent("skyline_filters_applied",
            Bundle().apply { putStringArrayList("item_list", filters) })
    }

    @JvmStatic
    fun userTookSkylinePhoto() {
        firebaseAnalytics?.logEvent("skyline_photo_taken", null)
    }

    @JvmStatic
    fun userSharedSkylinePhoto() {
        firebaseAnalytics?.logEvent("skyline_photo_shared", null)
    }

}
