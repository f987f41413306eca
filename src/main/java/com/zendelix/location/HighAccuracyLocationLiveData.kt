package com.zendelix.location

import android.content.Context
import com.mapbox.android.a.b.i
import com.zendelix.framework.display.SingletonHolder

/**
 * [LocationLiveData] for accurate location updates.
 *
 * Updates are requested every second
 */
class HighAccuracyLocationLiveData private constructor(context: Context) : LocationLiveData(context.applicationContext) {

    override fun createRequest(): i {
        // Interval 1000 ms, priority 0, fastest interval 500 ms.
        return i.a_2(1000L)
                .a(0)
                .b(500L)
                .a()
    }

    /**
     * The first Context passed creates the single instance; later contexts are ignored.
     */
    companion object : SingletonHolder<HighAccuracyLocationLiveData, Context>(::HighAccuracyLocationLiveData)
}
