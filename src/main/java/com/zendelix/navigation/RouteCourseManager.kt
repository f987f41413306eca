/*
 * Wraps one DataCollector and passes every collector callback on to the registered data listeners.
 * For each location update it also hands the newest location to the current route matcher. A match
 * made while tracking is STARTED becomes a RouteCourse, which goes to the route listeners. A
 * course that reaches the finish clears the matcher and reports a route change with
 * destinationReached true. Call initialize before start so the manager hears the collector, and
 * call release when done.
 */
package com.zendelix.navigation

import android.content.Context
import android.location.Location
import android.util.Log
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.datacollector.LocationHolder
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.geojson.GeoJson
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the data collector of a recording and, while a route is set, matches each new location to
 * the route and reports the resulting [RouteCourse]. Reaching the finish ends the route.
 */
class RouteCourseManager(
    context: Context,
    private val developerMode: Boolean,
    private val routeMatchingDisabled: Boolean,
    locationHolder: LocationHolder,
) : DataCollector.DataCollectorListener {

    /**
     * onRouteChanged gets destinationReached false when setRouteMatcher changes the route, and
     * true when a match reaches the finish and the route is dropped.
     */
    interface Listener {
        fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)
        fun onRouteCourseUpdated(routeCourse: RouteCourse)
    }

    /**
     * The manager owns this collector; every start, pause, stop and restore goes through it.
     */
    private val dataCollector = DataCollector(context.applicationContext, true, locationHolder)
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener may register or unregister
     * listeners while it is being notified; addIfAbsent keeps out duplicates.
     */
    private val dataListeners = CopyOnWriteArrayList<DataCollector.DataCollectorListener>()
    private val routeListeners = CopyOnWriteArrayList<Listener>()
    private var routeMatcher: RouteMatcher? = null

    /** The recorded locations, as last reported by the data collector. */
    var latestLocations: List<Location> = emptyList()
        /**
         * Only recoverState and onLocationsUpdated write this, and each stores its own ArrayList
         * copy, so later changes to the caller's list do not show here.
         */
        private set

    /** The recorded locations as they came from the device, not snapped to the route. */
    val originalLocations: List<Location>
        get() = latestLocations

    /**
     * Read from the collector on each access, never cached.
     */
    val latestData: DataCollectorBundle
        get() = dataCollector.bundle

    val state: DataCollector.TrackingState
        get() = dataCollector.getState()

    /** A recording runs (started or paused), with or without a route to follow. */
    val isActive: Boolean
        get() = state != DataCollector.TrackingState.STOPPED

    /**
     * Without this call, no location reaches route matching and no callback reaches the data
     * listeners.
     */
    fun initialize() {
        dataCollector.addListener(this)
    }

    /**
     * Unhooks from the collector before releasing its location updates.
     */
    fun release() {
        dataCollector.removeListener(this)
        dataCollector.releaseLocationUpdates()
    }

    fun start() = dataCollector.start()

    fun pause() = dataCollector.pause()

    fun stop() = dataCollector.stop()

    fun recoverState(bundle: DataCollectorBundle, locations: List<Location>, state: DataCollector.TrackingState) {
        // The copy is stored before the collector is restored with the same list.
        latestLocations = ArrayList(locations)
        dataCollector.restore(bundle, locations, state)
    }

    /** Sets the route to follow, or none; the listeners hear of it only when the route changes. */
    fun setRouteMatcher(matcher: RouteMatcher?) {
        val oldRoute = routeMatcher?.route
        routeMatcher = matcher
        // Routes are compared with equals, so a new matcher for an equal route replaces the old
        // one silently; null to null notifies nobody either.
        if (oldRoute != matcher?.route) {
            routeListeners.forEach { it.onRouteChanged(oldRoute, matcher?.route, false) }
        }
    }

    fun registerListener(listener: DataCollector.DataCollectorListener) {
        dataListeners.addIfAbsent(listener)
    }

    fun unregisterListener(listener: DataCollector.DataCollectorListener) {
        dataListeners.remove(listener)
    }

    fun registerListener(listener: Listener) {
        routeListeners.addIfAbsent(listener)
    }

    fun unregisterListener(listener: Listener) {
        routeListeners.remove(listener)
    }

    /**
     * Data listeners get the list as the collector passed it; only the newest location is matched.
     */
    override fun onLocationsUpdated(locations: List<Location>) {
        latestLocations = ArrayList(locations)
        dataListeners.forEach { it.onLocationsUpdated(locations) }
        // An empty list returns here, after the listeners have been told.
        matchRoute(locations.lastOrNull() ?: return)
    }

    private fun matchRoute(location: Location) {
        val matcher = routeMatcher ?: return
        // A paused or stopped recording, or disabled matching, leaves the route untouched even
        // with a matcher set.
        if (routeMatchingDisabled || state != DataCollector.TrackingState.STARTED) return
        // A null match, such as when no match is found, produces no course update.
        val match = matcher.match(location) ?: return
        val routeCourse = RouteCourse(matcher.route, match, state, dataCollector.bundle)
        if (developerMode) {
            Log.d(TAG, "on route ${routeCourse.onRoute}, remaining ${routeCourse.remainingDistance} m")
        }
        routeListeners.forEach { it.onRouteCourseUpdated(routeCourse) }
        if (routeCourse.finishReached) {
            // The matcher is cleared before the listeners hear of the finish, so a listener that
            // sets a new route in onRouteChanged keeps it, and its setRouteMatcher sees no old
            // route.
            routeMatcher = null
            routeListeners.forEach { it.onRouteChanged(matcher.route, null, true) }
        }
    }

    override fun onStateChanged(oldState: DataCollector.TrackingState, newState: DataCollector.TrackingState) {
        dataListeners.forEach { it.onStateChanged(oldState, newState) }
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        dataListeners.forEach { it.onDataUpdated(data) }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        dataListeners.forEach { it.onGPSSignalStateChanged(gpsSignalMissing, gpsEnabled) }
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        dataListeners.forEach { it.onTrackingThresholdCrossed(isLowSpeed) }
    }

    companion object {
        private const val TAG = "RouteCourseManager"
    }
}
