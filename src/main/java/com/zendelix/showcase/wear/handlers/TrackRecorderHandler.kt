/*
 * Connects the phone's track recorder service to the wear app. It builds a JSON status payload,
 * answers sync requests with recorded points newer than a given time, and runs start, pause and
 * stop commands. The first getPayload call while no service is connected starts and binds
 * TrackRecorderService. Once it is connected, this object registers as tracking and route
 * listener, and the service's callbacks fill the cached state, bundle and locations that
 * getPayload and handleSyncRequest read. A command that arrives before the connection is held and
 * replayed from onServiceConnected.
 */
package com.zendelix.showcase.wear.handlers

import android.annotation.SuppressLint
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.datacollector.DataCollector.DataCollectorListener
import com.zendelix.datacollector.DataCollector.TrackingState
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.framework.LocationProvider
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.trackrecorder.TrackRecordingController.TrackTemplatePair
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import com.zendelix.wearcommunication.requests.TrackSyncRequest.TrackSyncPayload
import com.zendelix.wearcommunication.requests.TrackSyncRequest.TrackSyncPointPayload
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

/**
 * Handles messages from the wear app related to track recording
 */
@SuppressLint("MissingPermission")
class TrackRecorderHandler : WearDataProvider(MODEL_ID), DataCollectorListener, RouteCourseManager.Listener {
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; getPayload treats
     * null as the signal to start and bind.
     */
    private var service: TrackRecorderService? = null

    // Keep a reference to the context as the service connection might not be here when needed
    private var context: Context? = null

    /**
     * bundle, state and locations are filled only by listener callbacks and stay null until the
     * first callback arrives.
     */
    private var bundle: DataCollectorBundle? = null
    private var state: TrackingState? = null
    private var trackLiveData: LiveData<TrackTemplatePair>? = null
    private var track: Track? = null
    private var handler: Handler? = null
    private var locations: List<Location>? = null
    /**
     * Holds only the latest early command, so a second command before connecting replaces the
     * first.
     */
    var pendingPackage: DataPackage? = null
    var pendingHandler: RequestHandler? = null

    private fun startAndBindService(context: Context) {
        handler = Handler()
        this.context = context

        // Start the service from command or the service will be destroyed when unbinding
        val intent = Intent(context, TrackRecorderService::class.java)
        context.startService(intent)

        // Bind the service to register listeners
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun getPayload(context: Context): ByteArray? {
        // Binding completes asynchronously, so service is still null for this call and the payload
        // reflects whatever state is already cached.
        if (service == null) {
            // Start and bind the service
            startAndBindService(context)
        }

        return try {
            val jsonObject = JSONObject()
            jsonObject.put("modelId", name)

            // Set only in the STARTED or PAUSED branch; otherwise the idle defaults further down
            // are written.
            var recording = false
            val bundle = bundle
            val state = state
            if (bundle != null && state != null) {
                // duration is written whenever both bundle and state are known, including for a
                // stopped state.
                jsonObject.put("duration", bundle.trackedMilliseconds)

                if (state === TrackingState.STARTED || state === TrackingState.PAUSED) {
                    recording = true
                    // In this branch exactly one of recording and paused is true.
                    jsonObject.put("recording", state === TrackingState.STARTED)
                    jsonObject.put("paused", state === TrackingState.PAUSED)
                    // The timing values are in milliseconds, as the inline comments show.
                    jsonObject.put("valid", 20000) // 20 seconds
                    jsonObject.put("valid_ambient", 90000) // 90 seconds
                    jsonObject.put("update_after", 5000) // 5 seconds
                    jsonObject.put("length", bundle.totalDistance)

                    // totalAscent is NaN if no elevation is available
                    if (!bundle.totalAscent.isNaN()) {
                        // NaN is replaced with 0 because JSONObject.put rejects NaN doubles with a
                        // JSONException.
                        jsonObject.put("height_gain", bundle.totalAscent)
                    } else {
                        jsonObject.put("height_gain", 0)
                    }
                    if (!bundle.totalDescent.isNaN()) {
                        jsonObject.put("height_loss", bundle.totalDescent)
                    } else {
                        jsonObject.put("height_loss", 0)
                    }
                    this.locations?.let {
                        jsonObject.put("track_point_count", it.size)
                        if (it.isNotEmpty()) {
                            // Start and end times come from the first and last entries of the list
                            // in the order it was delivered.
                            jsonObject.put("track_start_time", it[0].time)
                            jsonObject.put("track_end_time", it[it.size - 1].time)
                        }
                    }
                }
            }

            // Example: with state STOPPED and a bundle present, the payload carries duration plus
            // recording=false, paused=false, valid=600000 and update_after=300000.
            if (!recording) {
                jsonObject.put("recording", false)
                jsonObject.put("paused", false)

                // Set long timeouts to prevent polling the data every few seconds
                jsonObject.put("valid", 600_000) // Update after 10 minutes
                jsonObject.put("valid_ambient", 600_000)
                jsonObject.put("update_after", 300_000) // Update valid after 5 minutes
            }
            jsonObject.toString().toByteArray()
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    // Handle request for start of track
    fun handleSyncRequest(requestPackage: DataPackage, requestHandler: RequestHandler) {
        // The payload must be a decimal timestamp; toLong throws NumberFormatException on any
        // other text.
        val startFrom = StringPayload(requestPackage.payload).string.toLong()

        // Make sure live data is initialized
        if (track == null) {
            // The refresh is posted to the main looper and runs later, so this request continues
            // with the locations already cached.
            scheduleLiveDataRefresh()
        }
        // When no locations have arrived yet, the method returns without sending a response.
        val locations = this.locations ?: return
        val point = ArrayList<TrackSyncPointPayload>()
        for (loc in locations) {
            // The comparison is strict: with startFrom=1000 and points at 1000 and 1500, only the
            // 1500 point is sent.
            if (loc.time > startFrom) {
                val payload = TrackSyncPointPayload(loc.time)
                payload.timestamp = loc.time
                payload.lat = loc.latitude
                payload.lon = loc.longitude
                point.add(payload)
            }
        }
        requestHandler.sendResponse(
            requestPackage,
            TrackSyncPayload(point)
        )
    }

    // Handle track commands like start, pause or stop from wear
    fun handleCommand(requestPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        // Posting to the main looper makes the service check and the LiveData observation run on
        // the main thread.
        Handler(Looper.getMainLooper()).post {
            val service = this.service
            if (service == null) {
                // Service is not ready yet, enqueue request
                pendingPackage = requestPackage
                pendingHandler = requestHandler
                return@post
            }
            // Cleared so that a later onServiceConnected does not replay a command that has
            // already been run.
            pendingPackage = null
            val type = StringPayload(requestPackage.payload).string
            when (type) {
                "start" -> {
                    // Load the user to verify that he is still logged in
                    UserProfileLiveData.getOrCreate(context.applicationContext as Application).register()
                    UserProfileLiveData.getOrCreate(context.applicationContext as Application).observeOnce { user ->
                        UserProfileLiveData.getOrCreate(context.applicationContext as Application).unregister()
                        // A null user yields LOGIN_REQUIRED. Missing permission or disabled
                        // location yields ERROR. The isEnabled check uses the context field set by
                        // startAndBindService, not the parameter.
                        if (user != null) {
                            if (LocationProvider.hasPermission(context) && LocationProvider.isEnabled(
                                    this.context
                                )
                            ) {
                                service.startRecording()
                                requestHandler.sendResponse(
                                    requestPackage,
                                    StringPayload("OK")
                                )
                            } else {
                                requestHandler.sendResponse(
                                    requestPackage,
                                    StringPayload("ERROR")
                                )
                            }
                        } else {
                            requestHandler.sendResponse(
                                requestPackage,
                                StringPayload("LOGIN_REQUIRED")
                            )
                        }
                    }
                }
                "pause" -> {
                    // OK is sent right after the service call, without checking its outcome.
                    service.pauseRecording()
                    requestHandler.sendResponse(
                        requestPackage,
                        StringPayload("OK")
                    )
                }
                "stop" -> {
                    // Same as pause: OK is sent right after the call, with no check of the
                    // outcome.
                    service.stopRecording()
                    requestHandler.sendResponse(
                        requestPackage,
                        StringPayload("OK")
                    )
                }
                else -> {
                }
            }
        }
    }

    // RouteCourseManager.Listener
    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        destinationReached: Boolean
    ) {
        // Wear needs to update the route
        notifyListeners()
    }

    // Connection to TrackRecorderService
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The binder must be TrackRecorderService.LocalBinder; any other binder type makes the
            // cast throw ClassCastException.
            val tmpService = (binder as TrackRecorderService.LocalBinder).service
            service = tmpService
            service?.addTrackingListener(this@TrackRecorderHandler)
            service?.addRouteCourseListener(this@TrackRecorderHandler)

            // Process any pending requests
            if (pendingPackage != null && context != null) {
                handleCommand(pendingPackage!!, context!!, pendingHandler!!)
            }
        }

        // Listeners are removed before service is cleared, so the next getPayload starts and binds
        // again.
        override fun onServiceDisconnected(className: ComponentName) {
            service?.removeTrackingListener(this@TrackRecorderHandler)
            service?.removeRouteCourseListener(this@TrackRecorderHandler)
            service = null
        }
    }

    // DataCollectorListener
    override fun onStateChanged(previous: TrackingState, current: TrackingState) {
        // The live data is reloaded only on the STOPPED to STARTED transition, that is a new
        // recording; resuming from PAUSED keeps the current observer.
        state = current
        if (previous === TrackingState.STOPPED && current === TrackingState.STARTED) {
            scheduleLiveDataRefresh()
        }
        notifyListeners()
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // Currently unused
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // Currently unused
    }

    private fun scheduleLiveDataRefresh() {
        Handler(Looper.getMainLooper()).post {
            // The observer is detached from the old LiveData before the swap, and track stays null
            // until the new source emits.
            trackLiveData?.removeObserver(observer)
            track = null
            // If no service is connected, trackLiveData becomes null and nothing is observed.
            trackLiveData = service?.trackLiveData()
            trackLiveData?.observeForever(observer)
        }
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // Ignored
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // The whole list is replaced, so readers always see the latest list the service delivered.
        this.locations = locations
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        bundle = data
    }

    // Observer for live data of currently recorded track
    private val observer = Observer { trackTemplatePair: TrackTemplatePair ->
        track = trackTemplatePair.track
    }

    companion object {
        const val MODEL_ID = "track_recorder"
    }
}
