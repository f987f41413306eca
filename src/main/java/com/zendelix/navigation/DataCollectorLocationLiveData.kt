/*
 * Publishes the newest location from the route course manager as LiveData, but only while the
 * manager's tracking state is STARTED. The listener is attached when the LiveData gains active
 * observers and detached when it loses them, so updates flow only while observed. All other
 * listener callbacks are ignored.
 */
package com.zendelix.navigation

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle

/**
 * The latest location(s) as LiveData, as reported by [DataCollector].
 */
class DataCollectorLocationLiveData(private val routeCourseManager: RouteCourseManager) :
    LiveData<Location>() {

    private val listener = object : DataCollector.DataCollectorListener {

        override fun onLocationsUpdated(locations: List<Location>) {
            // The state is read again at each callback, so batches in any other state are dropped
            // and the previous value stays.
            if (isStarted) {
                // An empty list sets the value to null.
                value = locations.lastOrNull()
            }
        }

        override fun onStateChanged(previous: DataCollector.TrackingState, current: DataCollector.TrackingState) {
            // Nothing
        }

        override fun onDataUpdated(data: DataCollectorBundle) {
            // Nothing
        }

        override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
            // Nothing
        }

        override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
            // Nothing
        }

    }

    val isStarted: Boolean
        get() {
            return routeCourseManager.state == DataCollector.TrackingState.STARTED
        }

    override fun onActive() {
        super.onActive()
        routeCourseManager.registerListener(listener)
    }

    override fun onInactive() {
        super.onInactive()
        routeCourseManager.unregisterListener(listener)
    }

}
