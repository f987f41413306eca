/*
 * Passes orientation readings handed to updateCompass on to the registered compass listeners. It
 * keeps the last reading so the getters can report it. Bearing and accuracy are each compared with
 * that reading separately, and each listener callback fires only for the value that changed.
 */
package com.zendelix.showcase.map

import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.CompassListener
import com.zendelix.showcase.map.overlay.OrientationReading

internal class CompassDataDispatcher : CompassEngine {

    private var lastCompassData: OrientationReading? = null

    private val compassListeners = mutableListOf<CompassListener>()

    fun updateCompass(compassData: OrientationReading) {
        val newBearing = compassData.azimuth
        // With no earlier reading both flags are true, so the first update fires both callbacks.
        // An azimuth of 90 repeated with accuracy 2 then 3 fires only the accuracy callback.
        val bearingChanged = lastCompassData == null || newBearing != lastCompassData!!.azimuth

        val newAccuracy = compassData.accuracy
        val accuracyChanged = lastCompassData == null || newAccuracy != lastCompassData!!.accuracy
        lastCompassData = compassData

        if (bearingChanged) {
            for (listener in compassListeners) {
                listener.onCompassChanged(newBearing.toFloat())
            }
        }

        if (accuracyChanged) {
            for (listener in compassListeners) {
                listener.onCompassAccuracyChange(newAccuracy)
            }
        }
    }

    override fun addCompassListener(compassListener: CompassListener) {
        // Duplicates are skipped so one listener hears each change once.
        if (!compassListeners.contains(compassListener)) {
            compassListeners.add(compassListener)
        }
    }

    override fun removeCompassListener(compassListener: CompassListener) {
        compassListeners.remove(compassListener)
    }

    override fun getLastAccuracySensorStatus(): Int {
        return lastCompassData?.accuracy ?: 0
    }

    override fun getLastHeading(): Float {
        return lastCompassData?.let { lastCompassData!!.azimuth.toFloat() } ?: 0f
    }

}
