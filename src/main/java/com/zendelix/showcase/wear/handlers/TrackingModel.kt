package com.zendelix.showcase.wear.handlers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.IBinder
import androidx.lifecycle.Observer
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.trackrecorder.TrackRecordingController
import com.zendelix.showcase.trackrecorder.TrackRecorderService

/**
 * Base class for all data models that deal with tracking
 */
abstract class TrackingModel(modelId: String) : WearDataProvider(modelId),
    DataCollector.DataCollectorListener, RouteCourseManager.Listener {

    /**
     * Null until the service connection is established; subclasses use this to decide whether to
     * bind.
     */
    protected var service: TrackRecorderService? = null
    /**
     * Latest data from the collector; it stays null until the first data update after binding.
     */
    protected var bundle: DataCollectorBundle? = null
    protected var state: DataCollector.TrackingState? = null
    private var track: Track? = null
    /**
     * Keeps the latest track from a recording controller update. Its registration with any live
     * data is not done in this class.
     */
    private val trackLiveData =
        Observer<TrackRecordingController.TrackTemplatePair> { trackTemplatePair ->
            updateTrack(trackTemplatePair)
        }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            this@TrackingModel.service = (service as TrackRecorderService.LocalBinder).service
            // Registers for collector and route course callbacks so bundle and state keep updating
            // after binding.
            this@TrackingModel.service?.addTrackingListener(this@TrackingModel)
            this@TrackingModel.service?.addRouteCourseListener(this@TrackingModel)
            // Seeds the state from the service, because a state-change callback only fires on a
            // later transition.
            state = this@TrackingModel.service?.recordingState
            // Lets the subclass push an update as soon as the connection exists.
            onTrackingUpdate()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            this@TrackingModel.service?.removeTrackingListener(this@TrackingModel)
            this@TrackingModel.service?.removeRouteCourseListener(this@TrackingModel)
            this@TrackingModel.service = null
        }
    }

    protected abstract fun onTrackingUpdate()

    private fun updateTrack(trackTemplatePair: TrackRecordingController.TrackTemplatePair) {
        track = trackTemplatePair.track
    }


    /**
     * Functions to handle service binding / updates
     */
    protected fun bindTrackService(context: Context) {
        // Starting the service before binding keeps it alive past an unbind. Binding alone would
        // tie its lifetime to this connection.
        Intent(context, TrackRecorderService::class.java).also { intent ->
            context.startService(intent)
            // Binding is asynchronous. The service field is set later in onServiceConnected, so
            // repeated calls before that bind again.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Only records the state. Subclasses decide whether to notify listeners.
     */
    override fun onStateChanged(
        previous: DataCollector.TrackingState,
        current: DataCollector.TrackingState
    ) {
        this.state = current
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        this.bundle = data
    }

    // Unused parent methods
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }
    override fun onLocationsUpdated(locations: List<Location>) {
    }
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
    }
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
    }
}
