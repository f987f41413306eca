/*
 * Carries a snapshot of track statistics (gain, distance, altitude, speed, pace, times, position
 * and GPS state) between Android components as a Parcelable. The private parcel constructor,
 * reached through CREATOR, reads the values back in exactly the order writeToParcel writes them,
 * so the two lists must be changed together. Fields left out of both lists keep their initial
 * values in a copy rebuilt from a parcel.
 */
package com.zendelix.datacollector

import android.os.Parcel
import android.os.Parcelable

class DataCollectorBundle() : Parcelable {
    // Gain
    var totalAscent: Double = 0.0
    var totalDescent: Double = 0.0

    // Distances
    var totalDistance: Double = 0.0
    var movedDistance: Double = 0.0

    // Altitude
    var minAltitude: Double = 0.0
    var maxAltitude: Double = 0.0
    var currentAltitude: Double = 0.0

    // Speeds
    var currentSpeed: Double = 0.0
    var maxSpeed: Double = 0.0
    var averageSpeed: Double = 0.0
    var totalAverageSpeed: Double = 0.0
    var acceleration: Double = 0.0

    /**
     * @return [min / m]
     */
    var minutesPerMeter: Double = 0.0

    /**
     * @return [min / m]
     */
    var averageMinutesPerMeter: Double = 0.0

    /**
     * @return [m / min]
     */
    var metersPerMinute: Double = 0.0

    /**
     * @return [m / min]
     */
    var averageMetersPerMinute: Double = 0.0
    var climbRate: Double = 0.0

    // Misc
    var bearing: Float = 0.0f

    // Times
    var trackedMilliseconds: Long = 0
    var recordedMilliseconds: Long = 0
    var movedMilliseconds: Long = 0
    var pausedMilliseconds: Long = 0

    var gpsAccuracy: Float = 0.0f

    var latitude: Double = 0.0
    var longitude: Double = 0.0

    var gpsSignalStrength: Int = 0

    var isMoving: Boolean = false
    /**
     * Starts true, unlike isMoving, so a fresh bundle reports low speed while not moving.
     */
    var isLowSpeed: Boolean = true
    /**
     * Not written to or read from a parcel, so a copy rebuilt from a parcel always holds 0 here.
     */
    var pausedSinceMilliseconds: Long = 0

    /**
     * NaN marks that no heart rate value has been set. Like maxHeartRate, it is not parcelled, so
     * copies rebuilt from a parcel hold NaN.
     */
    var averageHeartRate: Double = Double.NaN
    var maxHeartRate: Double = Double.NaN

    /**
     * A Parcel has no field names, so values are read by position. Each read must match the type
     * and position of its write, or every later field gets shifted bytes.
     */
    private constructor(parcel: Parcel) : this() {
        totalAscent = parcel.readDouble()
        totalDescent = parcel.readDouble()
        totalDistance = parcel.readDouble()
        movedDistance = parcel.readDouble()
        minAltitude = parcel.readDouble()
        maxAltitude = parcel.readDouble()
        currentAltitude = parcel.readDouble()
        currentSpeed = parcel.readDouble()
        maxSpeed = parcel.readDouble()
        averageSpeed = parcel.readDouble()
        totalAverageSpeed = parcel.readDouble()
        acceleration = parcel.readDouble()
        minutesPerMeter = parcel.readDouble()
        averageMinutesPerMeter = parcel.readDouble()
        metersPerMinute = parcel.readDouble()
        averageMetersPerMinute = parcel.readDouble()
        climbRate = parcel.readDouble()
        bearing = parcel.readFloat()
        trackedMilliseconds = parcel.readLong()
        recordedMilliseconds = parcel.readLong()
        movedMilliseconds = parcel.readLong()
        pausedMilliseconds = parcel.readLong()
        gpsAccuracy = parcel.readFloat()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        gpsSignalStrength = parcel.readInt()
        // Booleans travel as one byte each, and any positive byte reads as true. isLowSpeed comes
        // before isMoving to mirror the write order, not the declaration order.
        isLowSpeed = parcel.readByte() > 0
        isMoving = parcel.readByte() > 0
    }

    /**
     * flags is ignored, so the layout is the same for every write.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(totalAscent)
        dest.writeDouble(totalDescent)
        dest.writeDouble(totalDistance)
        dest.writeDouble(movedDistance)
        dest.writeDouble(minAltitude)
        dest.writeDouble(maxAltitude)
        dest.writeDouble(currentAltitude)
        dest.writeDouble(currentSpeed)
        dest.writeDouble(maxSpeed)
        dest.writeDouble(averageSpeed)
        dest.writeDouble(totalAverageSpeed)
        dest.writeDouble(acceleration)
        dest.writeDouble(minutesPerMeter)
        dest.writeDouble(averageMinutesPerMeter)
        dest.writeDouble(metersPerMinute)
        dest.writeDouble(averageMetersPerMinute)
        dest.writeDouble(climbRate)
        dest.writeFloat(bearing)
        dest.writeLong(trackedMilliseconds)
        dest.writeLong(recordedMilliseconds)
        dest.writeLong(movedMilliseconds)
        dest.writeLong(pausedMilliseconds)
        dest.writeFloat(gpsAccuracy)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeInt(gpsSignalStrength)
        dest.writeByte((if (isLowSpeed) 1 else 0).toByte())
        dest.writeByte((if (isMoving) 1 else 0).toByte())
    }

    /**
     * Zero signals that the bundle holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataCollectorBundle> {
            override fun createFromParcel(parcel: Parcel): DataCollectorBundle {
                return DataCollectorBundle(parcel)
            }

            // Every entry starts as null and is left for the caller to fill.
            override fun newArray(size: Int): Array<DataCollectorBundle?> {
                return arrayOfNulls(size)
            }
        }
    }
}
