package com.zendelix.location

import android.content.Context
import com.mapbox.android.core.location.LocationEngineRequest
import com.zendelix.framework.display.SingletonHolder

/**
 * [LocationLiveData] with a low update frequency.
 *
 * Updates are requested every 2 minutes
 */
class LowPowerLocationLiveData private constructor(context: Context) : LocationLiveData(context.applicationContext) {

    private val priority: Int

    init {
        // This runs after the base constructor, so the engine choice is already made when it is
        // read.
        priority = when {
            // priority depends on the selected location engine
            isUsingFusedEngine() -> LocationEngineRequest.PRIORITY_BALANCED_POWER_ACCURACY
            else -> LocationEngineRequest.PRIORITY_LOW_POWER
        }
    }

    override fun createRequest(): LocationEngineRequest {
        // The fastest interval stays 1000 ms, so updates requested by others can still arrive
        // every second.
        return LocationEngineRequest.Builder(120000L) // 2 minutes
                .setPriority(priority)
                .setFastestInterval(1000L)
                .build()
    }

    companion object : SingletonHolder<LowPowerLocationLiveData, Context>(::LowPowerLocationLiveData)
}
