/*
 * Provides one shared LocationLiveData that asks for high-accuracy fixes every 3 seconds and
 * accepts them as often as once per second.
 */
package com.zendelix.location

import android.content.Context
import com.mapbox.android.core.location.LocationEngineRequest
import com.zendelix.framework.display.SingletonHolder

/**
 * [LocationLiveData] with a medium update frequency.
 *
 * Updates are requested every 3 seconds
 */
class BalancedLocationLiveData private constructor(context: Context) : LocationLiveData(context.applicationContext) {

    override fun createRequest(): LocationEngineRequest {
        return LocationEngineRequest.Builder(3000L)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(1000L)
                .build()
    }

    /**
     * The singleton is built from the first Context passed, and the constructor hands on its
     * applicationContext, so the shared instance keeps the application context rather than the
     * caller's.
     */
    companion object : SingletonHolder<BalancedLocationLiveData, Context>(::BalancedLocationLiveData)
}
