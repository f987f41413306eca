/*
 * Merges the latest accelerometer and magnetometer readings into a rotation matrix, turns it into
 * azimuth, pitch and roll in degrees, and sends them to every listener. The first listener starts
 * the sensor updates; removing the last stops them and forgets both readings, so a heading appears
 * only after each sensor has reported again. Accuracy comes from the magnetometer alone.
 */
package com.zendelix.framework.stats

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Device heading from the accelerometer and the magnetometer. The sensors run only while
 * listeners are registered.
 */
class CompassSensor private constructor(context: Context?) : SensorEventListener {

    /**
     * Both callbacks default to doing nothing, and each update calls both, onPositionUpdate first.
     */
    interface CompassListener {
        /** Azimuth in degrees 0..359, pitch and roll in degrees, and the sensor accuracy. */
        fun onPositionUpdate(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {}

        /** Azimuth in degrees 0..359 with its sine and cosine, and the sensor accuracy. */
        fun onCompassChanged(degrees: Int, sinus: Float, cosinus: Float, accuracy: Int) {}
    }

    private val sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    /**
     * A set, so a listener added twice is held once and one remove takes it out.
     */
    private val listeners = mutableSetOf<CompassListener>()
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    /**
     * Unreliable until the magnetometer reports; not reset by stop.
     */
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE

    fun addListener(listener: CompassListener) {
        val wasEmpty = listeners.isEmpty()
        listeners.add(listener)
        if (wasEmpty) start()
    }

    fun removeListener(listener: CompassListener) {
        // Removing an unknown listener changes nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) stop()
    }

    private fun start() {
        // Without a manager or either sensor no update ever reaches the listeners.
        val manager = sensorManager ?: return
        manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let {
            manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    private fun stop() {
        sensorManager?.unregisterListener(this)
        hasGravity = false
        hasGeomagnetic = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Only x, y and z are copied.
                event.values.copyInto(gravity, endIndex = 3)
                hasGravity = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                event.values.copyInto(geomagnetic, endIndex = 3)
                hasGeomagnetic = true
            }
        }
        if (hasGravity && hasGeomagnetic) update()
    }

    private fun update() {
        val rotation = FloatArray(9)
        // False when the readings are unusable, for example in free fall; nothing is reported
        // then.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        val azimuth = normalize(Math.toDegrees(orientation[0].toDouble()).toFloat())
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
        val radians = Math.toRadians(azimuth.toDouble())
        // Iterates a copy so a listener may add or remove listeners from its callback.
        for (listener in listeners.toList()) {
            listener.onPositionUpdate(azimuth, pitch, roll, accuracy)
            listener.onCompassChanged(azimuth, sin(radians).toFloat(), cos(radians).toFloat(), accuracy)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) this.accuracy = accuracy
    }

    companion object {
        /** Maps any angle in degrees into 0..359. */
        @JvmStatic
        fun normalize(degrees: Float): Int = ((degrees.roundToInt() % 360) + 360) % 360

        @JvmStatic
        fun create(context: Context?): CompassSensor = CompassSensor(context)
    }
}
