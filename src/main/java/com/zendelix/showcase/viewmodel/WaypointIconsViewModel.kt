/*
 * Exposes the platform's waypoint icons as live data. The store is created and registered on first
 * request, reloaded on demand, and unregistered when the view model is cleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.showcase.livedata.BroadcastLiveData

class WaypointIconsViewModel(application: Application) : AndroidViewModel(application) {

    private var waypointIcons: BroadcastLiveData<List<WaypointIcon>>? = null

    fun getWaypointIcons(): LiveData<List<WaypointIcon>> {
        return waypointIcons ?: WaypointIconsLiveData(getApplication()).also {
            it.register()
            waypointIcons = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        waypointIcons?.unregister()
    }

    fun reload() {
        waypointIcons?.reload()
    }

    class WaypointIconsLiveData(application: Application) :
        BroadcastLiveData<List<WaypointIcon>>(application, null) {

        /**
         * Asks the platform client for the icon list asynchronously and publishes the result as
         * the new value when it arrives.
         */
        override fun reload() {
            client.platformData()
                .loadWaypointIcons()
                .async { waypointIcons ->
                    value = waypointIcons
                }
        }

    }

}
