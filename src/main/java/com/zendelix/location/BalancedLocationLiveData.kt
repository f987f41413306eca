package com.zendelix.location

import android.content.Context
import com.mapbox.android.a.b.i
import com.zendelix.framework.display.SingletonHolder

/**
 * [LocationLiveData] with a medium update frequency.
 *
 * Updates are requested every 3 seconds
 */
class BalancedLocationLiveData private constructor(context: Context) : LocationLiveData(context.applicationContext) {

    override fun createRequest(): i {
        // Interval 3000 ms, priority 0, fastest interval 1000 ms.
        return i.a_2(3000L)
                .a(0)
                .b(1000L)
                .a()
    }

    /**
     * The first Context passed creates the single instance; later contexts are ignored.
     */
    companion object : SingletonHolder<BalancedLocationLiveData, Context>(::BalancedLocationLiveData)
}
