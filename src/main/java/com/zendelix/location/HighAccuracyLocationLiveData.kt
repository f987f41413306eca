/*
 * Provides one shared LocationLiveData that asks for high-accuracy fixes every second and accepts
 * them as often as every 500 ms.
 */
package com.zendelix.location

import android.content.Context
import com.mapbox.android.core.location.LocationEngineRequest
import com.zendelix.framework.display.SingletonHolder

/**
 * [LocationLiveData] for accurate location updates.
 *
 * Updates are requested every second
 */
class HighAccuracyLocationLiveData private constructor(context: Context) : LocationLiveData(context.applicationContext) {

    override fun createRequest(): LocationEngineRequest {
        return LocationEngineRequest.Builder(1000L)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(500L)
                .build()
    }

    /**
     * The singleton is built from the first Context passed, and the constructor hands on its
     * applicationContext, so the shared instance keeps the application context rather than the
     * caller's.
     */
    companion object : SingletonHolder<HighAccuracyLocationLiveData, Context>(::HighAccuracyLocationLiveData)
}
