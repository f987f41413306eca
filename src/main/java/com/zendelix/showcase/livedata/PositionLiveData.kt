/*
 * Publishes compass orientation readings as LiveData, obtained through FACTORY. The sensor
 * listener is attached only while there are active observers and detached on inactivity. Each
 * callback replaces the value with a new OrientationReading.
 */
package com.zendelix.showcase.livedata

import android.content.Context
import androidx.lifecycle.LiveData
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.framework.stats.CompassSensor
import com.zendelix.showcase.map.overlay.OrientationReading

/**
 * Instances are shared through the companion's singleton holder.
 */
internal class PositionLiveData private constructor(context: Context) : LiveData<OrientationReading>(), CompassSensor.CompassListener {
    /**
     * Created once per instance from the context given to FACTORY.
     */
    private val positionSource = CompassSensor.create(context)

    override fun onActive() {
        super.onActive()
        positionSource.addListener(this)
    }

    override fun onInactive() {
        super.onInactive()
        positionSource.removeListener(this)
    }

    override fun onPositionUpdate(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
        // Assigning value calls setValue, which LiveData allows only on the main thread, so this
        // callback must arrive there.
        value = OrientationReading(azimuth, pitch, roll, accuracy)
    }

    companion object FACTORY : SingletonHolder<PositionLiveData, Context>(::PositionLiveData)
}
