/*
 * Creates one FlightUrlLiveData on the first loadFlight3DUrl call, registers and caches it, and
 * returns that same instance on later calls whatever id or preview they pass; onCleared
 * unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.showcase.livedata.BroadcastLiveData

class FlightUrlViewModel(application: Application) : AndroidViewModel(application) {

    private var flightUrlData: BroadcastLiveData<String>? = null

    fun loadFlight3DUrl(id: String, preview: Boolean): LiveData<String> {
        flightUrlData?.let { return it }

        val data = FlightUrlLiveData(id, preview, getApplication())
        flightUrlData = data
        data.register()
        return data
    }

    override fun onCleared() {
        super.onCleared()
        flightUrlData?.unregister()
    }
}
