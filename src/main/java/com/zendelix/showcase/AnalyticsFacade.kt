/*
 * Gives screens one static entry point for analytics: most methods forward their arguments
 * unchanged to a single AnalyticsTracker call, sometimes one whose name differs from the facade
 * method's. start must run first, because it initialises AnalyticsTracker and SignUpTracker and
 * applies the stored consent flag to both. Two on/off flags, analytics and error reporting, live
 * in the private shared preferences file preferences_analytics and default to true when never set.
 * A further group of methods returns Unit without doing anything, and several aliases delegate to
 * other facade methods, so they behave exactly like their targets.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

@Suppress("unused", "UNUSED_PARAMETER")
object AnalyticsFacade {

    /**
     * Both trackers are initialised before the stored flag is read and pushed to them; on first
     * run the flag is true, so tracking starts enabled.
     */
    @JvmStatic
    fun start(application: Application) {
        SignUpTracker.init(application)
        AnalyticsTracker.init(application)

        val isEnabled = isAnalyticsEnabled(application)

        AnalyticsTracker.setDebug(isEnabled)
        SignUpTracker.setEnabled(isEnabled)
    }

    @JvmStatic
    fun trackScreen(screenName: String?, fragment: Fragment?) {
        AnalyticsTracker.trackScreen(screenName, fragment)
    }

    /**
     * Forwarded as a key/value pair; nulls pass through unchanged, so AnalyticsTracker decides
     * what to do with a missing key or value.
     */
    @JvmStatic
    fun trackEvent(key: String?, value: String?) {
        AnalyticsTracker.trackProperty(key, value)
    }

    @JvmStatic
    fun trackMetric(key: String?, value: String?) {
        AnalyticsTracker.trackUserProperty(key, value)
    }

    @JvmStatic
    fun trackAction(action: String?) {
        AnalyticsTracker.trackEvent(action)
    }

    /**
     * The default value helps only Kotlin callers; without JvmOverloads, Java callers must pass
     * the sign-up method explicitly.
     */
    @JvmStatic
    fun trackSignUp(signUpMethod: String = "Zendelix") {
        AnalyticsTracker.trackSignUp(signUpMethod)
    }

    @JvmStatic
    fun trackLaunch() {
        AnalyticsTracker.trackAppStart()
    }

    @JvmStatic
    fun trackSessionEnd() {
        AnalyticsTracker.stopNavigation()
    }

    /**
     * Unlike trackSignUp, a login is reported to both trackers with the same method string.
     */
    @JvmStatic
    fun trackLogin(signUpMethod: String = "Zendelix") {
        AnalyticsTracker.trackLogin(signUpMethod)
        SignUpTracker.trackSignUp(signUpMethod)
    }

    /**
     * This method and trackShare, trackSave, trackSearch and trackRating share one signature:
     * type, optional subType, id and name, forwarded in that order.
     */
    @JvmStatic
    fun trackItem(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.trackItem(type, subType, id, name)
    }

    @JvmStatic
    fun trackShare(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.trackShare(type, subType, id, name)
    }

    @JvmStatic
    fun trackSave(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.trackSave(type, subType, id, name)
    }

    @JvmStatic
    fun trackError(key: String?, value: String?) {
        AnalyticsTracker.trackError(key, value)
    }

    @JvmStatic
    fun trackOrientation(orientation: String) {
        AnalyticsTracker.trackOrientation(orientation)
    }

    @JvmStatic
    fun trackResume() {
        AnalyticsTracker.trackAppStop()
    }

    @JvmStatic
    fun trackPause() {
        AnalyticsTracker.trackLogout()
    }

    @JvmStatic
    fun trackSelection(type: ImpressionType) {
        AnalyticsTracker.trackSelection(type)
    }

    @JvmStatic
    fun trackSelectionCleared(type: ImpressionType) {
        AnalyticsTracker.trackSelectionCleared(type)
    }

    @JvmStatic
    fun trackNavigation() {
        AnalyticsTracker.trackRefresh()
    }

    @JvmStatic
    fun trackFeatureStart() {
        AnalyticsTracker.trackReset()
    }

    @JvmStatic
    fun trackFeatureEnd() {
        AnalyticsTracker.flush()
    }

    @JvmStatic
    fun trackPurchaseStart() {
        AnalyticsTracker.resetSession()
    }

    @JvmStatic
    fun trackOoiView(ooiType: OoiType) {
        AnalyticsTracker.trackOoiView(ooiType)
    }

    @JvmStatic
    fun trackMapSelect(mapType: String) {
        AnalyticsTracker.trackMapSelect(mapType)
    }

    /**
     * Numeric values are passed on as Doubles unchanged; the aliases trackOoiScore and
     * trackMapScore route here and to trackMapZoom.
     */
    @JvmStatic
    fun trackOoiValue(ooiType: OoiType, value: Double) {
        AnalyticsTracker.trackOoiValue(ooiType, value)
    }

    @JvmStatic
    fun trackMapZoom(mapType: String, value: Double) {
        AnalyticsTracker.trackMapZoom(mapType, value)
    }

    @JvmStatic
    fun trackOoiCount(ooiType: OoiType, value: Double) {
        AnalyticsTracker.trackOoiCount(ooiType, value)
    }

    @JvmStatic
    fun trackMapPan(mapType: String, value: Double) {
        AnalyticsTracker.trackMapPan(mapType, value)
    }

    @JvmStatic
    fun trackItemSelection(id: String, name: String) {
        AnalyticsTracker.trackTiming(id, name)
    }

    @JvmStatic
    fun trackItemView(id: String, name: String) {
        AnalyticsTracker.trackDeepLink(id, name)
    }

    @JvmStatic
    fun trackPermission() {
        AnalyticsTracker.endSession()
    }

    @JvmStatic
    fun trackNotificationOpen() {
        AnalyticsTracker.startNavigation()
    }

    @JvmStatic
    fun trackItemShare(id: String, name: String) {
        AnalyticsTracker.trackNotification(id, name)
    }

    @JvmStatic
    fun trackRatingPrompt() {
        AnalyticsTracker.pauseTracking()
    }

    @JvmStatic
    fun trackReviewPrompt() {
        AnalyticsTracker.resumeTracking()
    }

    @JvmStatic
    fun trackSearch(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.trackSearch(type, subType, id, name)
    }

    @JvmStatic
    fun trackRating(type: String, subType: String?, id: String, name: String) {
        AnalyticsTracker.trackRating(type, subType, id, name)
    }

    /**
     * Without JvmStatic, Java callers reach this method and trackNamedEvent through
     * AnalyticsFacade.INSTANCE rather than as static methods.
     */
    fun trackCustomEvent(id: String, name: String, type: String, subType: String?, platformName: String) {
        AnalyticsTracker.trackEventDetails(id, name, type, subType, platformName)
    }

    fun trackNamedEvent(eventName: String) {
        AnalyticsTracker.trackCustomEvent(eventName)
    }

    @JvmStatic
    fun trackAppUpdate() {
        AnalyticsTracker.onForeground()
    }

    @JvmStatic
    fun trackLocationUpdate() {
        AnalyticsTracker.clearCache()
    }

    @JvmStatic
    fun trackToggle(title: String, value: Boolean) {
        AnalyticsTracker.trackToggle(title, value)
    }

    @JvmStatic
    fun trackCampaign() {
        AnalyticsTracker.openMap()
    }

    @JvmStatic
    fun trackWidget() {
        AnalyticsTracker.closeMap()
    }

    /**
     * These three banner methods also lack JvmStatic; Analytics2 re-exposes trackBannerView and
     * trackBannerClick as static methods.
     */
    fun trackBannerClick() {
        AnalyticsTracker.onBackground()
    }

    fun trackBannerView() {
        AnalyticsTracker.refreshSettings()
    }

    fun trackBannerClose() {
        AnalyticsTracker.syncData()
    }

    @JvmStatic
    fun trackRegistration() {
        AnalyticsTracker.requestPermission()
    }

    @JvmStatic
    fun trackDeepLink() {
        AnalyticsTracker.dismissPrompt()
    }

    /**
     * Reads the same key that start uses; the true default means users who never touched the
     * setting count as enabled.
     */
    @JvmStatic
    fun isAnalyticsEnabled(application: Application): Boolean {
        return application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_analytics_state", true)
    }

    /**
     * Applies the flag to both trackers first and then persists it; apply updates the in-memory
     * preference immediately while the disk write happens in the background.
     */
    @JvmStatic
    fun setAnalyticsEnabled(application: Application, enabled: Boolean) {
        AnalyticsTracker.setDebug(enabled)
        SignUpTracker.setEnabled(enabled)
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).edit()
            .putBoolean("preferences_analytics_state", enabled)
            .apply()
    }

    /**
     * Shares the preferences file with the analytics flag but uses its own key, also defaulting to
     * true; nothing in this facade reads it.
     */
    @JvmStatic
    fun isErrorReportingEnabled(application: Application): Boolean {
        return application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_error_report_state", true)
    }

    /**
     * Only persists the flag; unlike setAnalyticsEnabled, it tells no tracker, so any effect
     * depends on code that reads isErrorReportingEnabled.
     */
    @JvmStatic
    fun setErrorReportingEnabled(application: Application, enabled: Boolean) {
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).edit()
            .putBoolean("preferences_error_report_state", enabled).apply()
    }

    /**
     * Identifies the screen or panel an impression or selection belongs to; each constant carries
     * a lowercase string identifier that is private to the enum.
     */
    enum class ImpressionType(private val impressionType: String) {
        MY_PAGE("mypage"),
        MAP_LAYER_BANNER("map_layer_panel"),
        MAP_LAYER_PRO_FEATURE("map_layer_panel_pro_feature"),
        MENU("menu"),
        SNIPPET_LIST("snippet_list"),
        SETTINGS("settings"),
        CREATE_LIST("create_list"),
        OFFLINE_DOWNLOAD("offline_download"),
        MY_MAP("mymap"),
        DYNAMICLINK("dynamiclink"),
        FLIGHT_VIDEO_PRO_AND_PRO_PLUS("flight_video_pro_and_plus"),
        FLIGHT_VIDEO_PRO_PLUS("flight_video_pro_plus_only"),
        COORDINATES("coordinates");
    }

    // The calls the screens make under other names; no-ops like the rest.

    /** Where an impression comes from, as the settings screens pass it. */
    enum class Origin {
        /**
         * The only origin; the impression methods take Any?, so either an Origin or an
         * ImpressionType is accepted.
         */
        SETTINGS
    }

    /** The banner calls, under the name the video screen reaches them by. */
    object Analytics2 {
        /**
         * Each call forwards to the facade method of the same name, so the behaviour is identical.
         */
        @JvmStatic
        fun trackBannerView() = AnalyticsFacade.trackBannerView()

        @JvmStatic
        fun trackBannerClick() = AnalyticsFacade.trackBannerClick()
    }

    /**
     * This method and those after it through trackSearchSuggestionSelected return Unit and ignore
     * their arguments, so calling them records nothing.
     */
    @JvmStatic
    fun trackImpression(origin: Any?) = Unit

    @JvmStatic
    fun trackImpressionStart(origin: Any?) = Unit

    @JvmStatic
    fun trackImpressionEnd(origin: Any?) = Unit

    @JvmStatic
    fun trackNavigationStart() = Unit

    @JvmStatic
    fun trackNavigationReroute() = Unit

    @JvmStatic
    fun trackNavigationAbort() = Unit

    @JvmStatic
    fun trackOoiOpen(ooiTypeValue: String?, ooiCategoryId: String?, ooiId: String?, ooiTitle: String?) = Unit

    @JvmStatic
    fun trackOoiAction(ooiTypeValue: String?, ooiCategoryId: String?, ooiId: String?, ooiTitle: String?) = Unit

    @JvmStatic
    fun trackOoiShare(ooiTypeValue: String?, ooiCategoryId: String?, ooiId: String?, ooiTitle: String?) = Unit

    /**
     * Delegates to trackImpressionEnd, which does nothing, so this records nothing either.
     */
    @JvmStatic
    fun trackImpressionDone(type: ImpressionType) = trackImpressionEnd(type)

    @JvmStatic
    fun trackChallengeSignup(challengeId: String?, challengeTitle: String?) = Unit

    @JvmStatic
    fun trackChallengeLeave(challengeId: String?, challengeTitle: String?) = Unit

    @JvmStatic
    fun trackShopUrlOpened(categoryTitle: String?, shopUrl: String?) = Unit

    @JvmStatic
    fun trackSuggestionSelected(query: String?, title: String?) = Unit

    @JvmStatic
    fun trackSearchSuggestionSelected(query: String?, title: String?) = Unit

    /** The offline download's calls, under the names it uses. */
    @JvmStatic
    fun trackOoiType(ooiType: OoiType) = trackOoiView(ooiType)

    /**
     * This method and the neighbouring aliases pass their arguments straight to the facade methods
     * named in their bodies and add no behaviour of their own.
     */
    @JvmStatic
    fun trackMapType(mapType: String) = trackMapSelect(mapType)

    @JvmStatic
    fun trackOoiScore(ooiType: OoiType, value: Double) = trackOoiValue(ooiType, value)

    @JvmStatic
    fun trackMapScore(mapType: String, value: Double) = trackMapZoom(mapType, value)

    @JvmStatic
    fun trackMapValue(mapType: String, value: Double) = trackMapPan(mapType, value)
}
