/*
 * Accepts the app's analytics calls and discards them. Every method body is empty and returns
 * Unit, except createLogger, which returns a new StackedLogger. Nothing is recorded, forwarded or
 * kept between calls, so calls may come in any order and any number of times, with null or empty
 * arguments. Most members carry @JvmStatic so Java code can call them as static methods on the
 * class.
 */
package com.zendelix.showcase

import android.app.Application
import androidx.fragment.app.Fragment
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * A Kotlin object, so there is one shared instance, created lazily on first access; it holds no
 * fields.
 */
object AnalyticsTracker {

    @JvmStatic
    fun resetSession() = Unit

    @JvmStatic
    fun requestPermission() = Unit

    @JvmStatic
    fun trackNotification(id: String, name: String) = Unit

    @JvmStatic
    fun trackSelection(type: AnalyticsFacade.ImpressionType) = Unit

    @JvmStatic
    fun trackSave(type: String, category: String?, id: String, name: String) = Unit

    @JvmStatic
    fun closeMap() = Unit

    @JvmStatic
    fun resumeTracking() = Unit

    @JvmStatic
    fun setDebug(debug: Boolean) = Unit

    fun trackCustomEvent(eventName: String) = Unit

    @JvmStatic
    fun trackEvent(eventName: String?) = Unit

    @JvmStatic
    fun trackScreenStart(activity: MainActivity) = Unit

    @JvmStatic
    fun trackSearch(type: String, category: String?, id: String, name: String) = Unit

    /**
     * The Application is not stored, so calling init before, after or without the other methods
     * changes nothing.
     */
    @JvmStatic
    fun init(application: Application) = Unit

    /** Create a logger; the given tags are not used. */
    @JvmStatic
    fun createLogger(vararg logTagsToRecord: String): Logger = StackedLogger()

    @JvmStatic
    fun trackTiming(title: String?, category: String?) = Unit

    @JvmStatic
    fun trackAppStart() = Unit

    @JvmStatic
    fun trackDeepLink(id: String?, uri: String?) = Unit

    fun refreshSettings() = Unit

    /**
     * The Double is ignored without a check, so fractional, negative or NaN counts all pass
     * silently.
     */
    @JvmStatic
    fun trackOoiCount(ooiType: OoiType, count: Double) = Unit

    @JvmStatic
    fun trackSelectionCleared(type: AnalyticsFacade.ImpressionType) = Unit

    @JvmStatic
    fun flush() = Unit

    @JvmStatic
    fun trackScreen(screenName: String?, fragment: Fragment?) = Unit

    @JvmStatic
    fun openMap() = Unit

    @JvmStatic
    fun pauseTracking() = Unit

    @JvmStatic
    fun trackScreenStop(activity: MainActivity) = Unit

    @JvmStatic
    fun trackItem(type: String, title: String?, id: String, name: String) = Unit

    @JvmStatic
    fun trackRating(type: String, category: String?, id: String, name: String) = Unit

    @JvmStatic
    fun trackOrientation(orientation: String) = Unit

    @JvmStatic
    fun trackOoiValue(ooiType: OoiType, value: Double) = Unit

    @JvmStatic
    fun endSession() = Unit

    @JvmStatic
    fun trackUserProperty(key: String?, value: String?) = Unit

    @JvmStatic
    fun trackError(id: String?, name: String?) = Unit

    @JvmStatic
    fun stopNavigation() = Unit

    @JvmStatic
    fun trackLogin(signUpMethod: String) = Unit

    fun onBackground() = Unit

    @JvmStatic
    fun trackMapZoom(mapName: String, zoom: Double) = Unit

    /**
     * All five arguments are dropped, including the nullable route.
     */
    fun trackEventDetails(id: String, name: String, type: String, route: String?, platformName: String) = Unit

    fun syncData() = Unit

    @JvmStatic
    fun trackAppStop() = Unit

    @JvmStatic
    fun trackShare(type: String, category: String?, id: String, name: String) = Unit

    fun onForeground() = Unit

    @JvmStatic
    fun trackLogout() = Unit

    @JvmStatic
    fun trackMapSelect(mapName: String) = Unit

    @JvmStatic
    fun closePrompt() = Unit

    @JvmStatic
    fun trackProperty(id: String?, name: String?) = Unit

    @JvmStatic
    fun startNavigation() = Unit

    @JvmStatic
    fun trackToggle(title: String, enabled: Boolean) = Unit

    @JvmStatic
    fun trackMapPan(mapName: String, value: Double) = Unit

    @JvmStatic
    fun trackReset() = Unit

    @JvmStatic
    fun trackSignUp(signUpMethod: String) = Unit

    @JvmStatic
    fun trackOoiType(ooiType: OoiType) = Unit

    // The calls the facade makes under other names; no-ops as well.

    @JvmStatic
    fun trackRefresh() = Unit

    @JvmStatic
    fun trackOoiView(ooiType: OoiType) = Unit

    @JvmStatic
    fun clearCache() = Unit

    @JvmStatic
    fun dismissPrompt() = Unit

    /**
     * Pairing or ordering onStart with onStop has no effect, since neither keeps state.
     */
    fun onStart() = Unit

    fun onStop() = Unit

}
