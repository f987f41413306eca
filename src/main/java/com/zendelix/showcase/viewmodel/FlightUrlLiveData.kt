/*
 * On each update, asks the client's projectX API for the 3D flight URL for the given id and
 * preview flag, then publishes the result asynchronously, null included.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.showcase.livedata.BroadcastLiveData

class FlightUrlLiveData(
    private val id: String,
    private val preview: Boolean,
    application: Application
): BroadcastLiveData<String>(application, null) {

    override fun update() {
        getClient()
            .projectX()
            .flight3DUrl(id, preview)
            .async { deliver(it) }
    }

    override fun deliver(url: String?) {
        value = url
    }
}
