/*
 * Keeps the route-navigation state of the tracking service and turns it into a JSON payload for
 * the watch. getPayload binds to TrackRecorderService when needed. Once connected, the service
 * calls back as tracking listener and route-course listener, and those callbacks fill the shared
 * fields (state, bundle, route, coordinates, routeCourse, navState) that getPayload later reads.
 * Route changes and tracking-state changes always notify listeners. Route-course updates notify
 * only when the derived navigation state id changes. sendRoute answers route sync requests with
 * the current route and the same change counter carried in each payload.
 */
package com.zendelix.showcase.wear.handlers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.erzgebirge.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.WearNavigationState
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.requests.RouteSyncRequest
import org.json.JSONException
import org.json.JSONObject

class NavigationModel : WearDataProvider("navigation"), DataCollector.DataCollectorListener,
    RouteCourseManager.Listener {

    /**
     * Set in onServiceConnected and cleared on disconnect; getPayload treats null as a reason to
     * bind.
     */
    private var service: TrackRecorderService? = null
    private var context: Context? = null
    private var bundle: DataCollectorBundle? = null
    private var state: DataCollector.TrackingState? = null
    private var routeCourse : RouteCourse? = null
    private var handler: Handler? = null
    private var route: GeoJsonFeatureCollection? = null
    private var coordinates: List<ApiLocation>? = null
    private var navState: WearNavigationState? = null

    /**
     * Incremented on every onRouteChanged, whether the route was set or cleared, and sent both in
     * payloads and with route sync responses.
     */
    private var routeChangedCounter = 0

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            val binder = service as TrackRecorderService.LocalBinder
            // Listeners are registered only here, so no tracking or route callbacks arrive before
            // the connection is up; until then getPayload sends the idle payload.
            this@NavigationModel.service = binder.service
            this@NavigationModel.service?.addTrackingListener(this@NavigationModel)
            this@NavigationModel.service?.addRouteCourseListener(this@NavigationModel)

        }

        override fun onServiceDisconnected(className: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            this@NavigationModel.service?.removeTrackingListener(this@NavigationModel)
            this@NavigationModel.service?.removeRouteCourseListener(this@NavigationModel)
            this@NavigationModel.service = null
        }
    }

    private fun bindService(context: Context) {
        handler = Handler()
        // Kept for refreshNavState, which builds WearNavigationState from it.
        this.context = context.applicationContext
        Intent(context, TrackRecorderService::class.java).also { intent ->
            context.startService(intent)
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Builds the JSON anew on each call from the current fields and returns its UTF-8 bytes, or
     * null when a JSONException occurs.
     */
    override fun getPayload(context: Context): ByteArray? {
        if (service == null) {
            bindService(context)
        }
        try {
            val obj = JSONObject()
            obj.put("modelId", name)

            // Navigation counts as active only once all four of bundle, coordinates, route and
            // state are set; any missing one gives the idle payload.
            var active = bundle != null && coordinates != null && route != null && state != null
            if (active) {
                // Only STARTED and PAUSED produce navigation data; every other state falls to the
                // idle branch.
                when(state) {
                    DataCollector.TrackingState.STARTED, DataCollector.TrackingState.PAUSED -> {
                        active = true
                        obj.put("valid", 20*1000)
                        obj.put("valid_ambient", 90*1000)
                        obj.put("update_after", 5*1000)
                        obj.put("navigating", true)
                        // Missing route-course values fall back to -1, or false for finishReached,
                        // except distanceToRoute, which falls back to 0.
                        obj.put("remainingDistance", routeCourse?.remainingDistance ?: -1)
                        obj.put("routeDistance", routeCourse?.routeDistance ?: -1)
                        obj.put("coveredDistance", routeCourse?.coveredDistance ?: -1)
                        obj.put("finishReached", routeCourse?.finishReached ?: false)
                        obj.put("remainingTime", routeCourse?.remainingTimeMillis ?: -1L)
                        obj.put("distanceToRoute", routeCourse?.locationMatch?.distanceToRoute ?: 0)
                        obj.put("routeChangedCounter", routeChangedCounter)
                        // navistate is the navState id only when a route course also exists;
                        // otherwise it is 0 and there are no dashboard texts.
                        val uiInfos = if (navState != null && routeCourse != null) {
                            obj.put("navistate", navState!!.id)
                            navState!!.dashboardTexts
                        } else {
                            obj.put("navistate", 0)
                            null
                        }
                        val remainingDistance = routeCourse?.remainingDistance
                        val distanceToRoute = routeCourse?.locationMatch?.distanceToRoute
                        // The dashboard texts are refreshed from the next crossing on the watch
                        // channel just before they are read.
                        if (uiInfos != null && routeCourse != null && remainingDistance != null && distanceToRoute != null) {
                            // Only used when the route course knows both remainingDistance and
                            // distanceToRoute. Otherwise the "please wait" text is shown.
                            uiInfos.update(routeCourse!!.nextCrossing(OutputChannel.WATCH), remainingDistance, distanceToRoute)
                            obj.put("dashboardUpperText", uiInfos.upperText ?: "")
                            obj.put("dashboardLowerText", uiInfos.lowerText ?: "")
                            obj.put("dashboardImage", uiInfos.image ?: "")
                            obj.put("dashboardColor", uiInfos.color)
                        } else {
                            obj.put("dashboardUpperText", "")
                            obj.put("dashboardLowerText", context.getString(R.string.pleaseWait))
                            obj.put("dashboardImage", "")
                            obj.put("dashboardColor", 0)
                        }
                        // bundle!! cannot fail here, since active required bundle to be non-null.
                        obj.put("userLat", bundle!!.latitude)
                        obj.put("userLon", bundle!!.longitude)

                    }
                    else -> {
                        // state is == STOPPED or Unknown, we can go into sleep mode
                        obj.put("navigating", false)
                        active = false
                    }
                }
            } else {
                obj.put("navigating", false)
            }

            // Both the unready case and non-running states land here, with longer timing values
            // (600000, 600000, 300000) than the running ones (20000, 90000, 5000).
            if (!active) {
                obj.put("valid", 600*1000)
                obj.put("valid_ambient", 600*1000)
                obj.put("update_after", 300*1000)

            }

            val msg = obj.toString()
            return msg.toByteArray()
        } catch (jEx: JSONException) {
            jEx.printStackTrace()
        }
        return null
    }

    /**
     * Rebuilds navState from the latest route course and notifies listeners only when its id
     * differs from the previous one, or when there was none.
     */
    private fun refreshNavState() {
        // The hold on current texts applies only for a non-zero id with a showUntil above 0 that
        // is still in the future; an id of 0 or a showUntil of 0 never blocks.
        if (bundle == null || state == null
            || ((navState?.id ?: 0) != 0
                    && navState!!.dashboardTexts != null
                    && (navState!!.dashboardTexts!!.showUntil > 0 && System.currentTimeMillis() < navState!!.dashboardTexts!!.showUntil))
            || context == null || routeCourse == null
            || coordinates == null || route == null) {
            // not enough data yet, or the current dashboard texts are still to be shown
            return
        }
        val oldState = navState
        navState = WearNavigationState(context!!, routeCourse!!)

        // Example: an old id of 3 and a new id of 3 replace the object without notifying; the new
        // object is still read by the next getPayload.
        if (oldState == null || navState!!.id != oldState.id) {
            notifyListeners()
        }
    }

    fun sendRoute(requestPackage: DataPackage, requestHandler: RequestHandler) {
        // Read into a local so the null check and the send use the same value.
        val route = route
        if (route != null) {
            requestHandler.sendResponse(
                requestPackage,
                RouteSyncRequest.RouteSyncPayload(route, routeChangedCounter)
            )
        } else {
            // When no route is set, the request is still answered, with a null payload.
            requestHandler.sendResponse(requestPackage, null)
        }
    }

    // Routecourse Listener
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    override fun onLocationsUpdated(locations: List<Location>) {
    }

    /**
     * Any value that is not a feature collection, including null, clears route, coordinates and
     * routeCourse. getPayload then goes idle and refreshNavState returns early until a new route
     * arrives.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (newRoute is GeoJsonFeatureCollection) {
            routeChangedCounter++
            route = newRoute as GeoJsonFeatureCollection
            // coordinates serve here only as a readiness check in getPayload and refreshNavState.
            coordinates = newRoute.joinedCoordinates()
        } else {
            route = null
            coordinates = null
            routeCourse = null
            routeChangedCounter++
        }
        notifyListeners()
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        this.routeCourse = routeCourse
        refreshNavState()
    }

    // DataCollector Listener
    override fun onStateChanged(
        previous: DataCollector.TrackingState,
        current: DataCollector.TrackingState
    ) {
        // Notifies so the watch learns of starts and stops right away; data updates below only
        // store.
        this.state = current
        notifyListeners()
    }

    /**
     * No notification: the new position is picked up by the next payload.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        this.bundle = data
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // empty on purpose, we do not need to do anything.
    }
}
