/*
 * Exposes a RouteCourseManager as the map's tracking source: a DataCollectorLocationLiveData built
 * on it supplies the locations, and tracking counts as enabled while that collector is started.
 */
package com.zendelix.showcase.trackrecorder

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.navigation.DataCollectorLocationLiveData
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.map.MapBoxFragment

class RouteCourseSnapshot(routeCourseManager: RouteCourseManager) :
    MapBoxFragment.TrackingSource {

    private val collector = DataCollectorLocationLiveData(routeCourseManager)

    override fun getLocationLiveData(): LiveData<Location> = collector
    override fun isTrackingEnabled() = collector.isStarted
}
