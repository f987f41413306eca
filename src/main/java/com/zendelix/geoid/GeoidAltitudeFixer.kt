/*
 * Corrects device altitudes using the geoidal separation read from NMEA GGA sentences. Once
 * started, an NMEA listener parses each GPGGA sentence into a GeoidFix. The newest fix becomes
 * currentFix, and a fix is persisted at most every five minutes. applyAltitudeFix subtracts that
 * separation from a Location's altitude, but only while the fix is under an hour old or within 50
 * km. A flag in the location's extras keeps the same location from being corrected twice. start
 * must run before any fix is available, either loaded from storage or parsed live.
 */
package com.zendelix.geoid

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.zendelix.location.GeoidCorrectionStore
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor

class GeoidAltitudeFixer {

    private var nmeaListener: OnNmeaMessageListener? = null
    private var geoidFixStorage: GeoidCorrectionStore? = null
    /**
     * Last fix handed to storage (or loaded from it), used only to throttle saves.
     */
    private var lastStoredFix: GeoidFix? = null
    /**
     * Newest fix by timestamp; it is the one applyAltitudeFix subtracts.
     */
    private var currentFix: GeoidFix? = null

    // apply current fix to raw device altitude
    fun applyAltitudeFix(location: Location?) {
        // Returns early so an already-corrected location is never shifted a second time, and so
        // nothing happens before start has produced a fix.
        if (location == null || !location.hasAltitude() || isFixApplied(location) || currentFix == null) {
            Log.d("javaClass", "Altitude fix not applied: location is null or has no altitude or geoidfix is missing")
            return
        }
        Log.d("javaClass", "trying to apply altitude fix: altitude=" + location.altitude + ", geoidal_separation=" + currentFix!!.geoidal_separation)

        // The first validity test is time: the location and the fix must be less than one hour
        // apart in either direction.
        if (abs(location.time - currentFix!!.timestamp) < TimeUnit.HOURS.toMillis(1)) { // it is valid
            // apply altitude fix (altitude = altitude - geoidal_separation)
            location.altitude = location.altitude - currentFix!!.geoidal_separation
            // Sets the extras flag that the isFixApplied guard checks on later calls. For example,
            // 500 m with a separation of 47 m becomes 453 m exactly once.
            markFixApplied(location)
            Log.d("javaClass", "Applied altitude fix (time-based): new altitude=" + location.altitude)
        } else {
            // When the fix is too old, it may still be used by position: the distance in metres
            // from the fix to the location is written into this one-element array.
            val distanceResult = FloatArray(1)
            Location.distanceBetween(currentFix!!.latitude, currentFix!!.longitude, location.latitude, location.longitude, distanceResult)
            if (distanceResult[0] <= 50000) { // in a 50km radius it is valid
                location.altitude = location.altitude - currentFix!!.geoidal_separation
                markFixApplied(location)
                Log.d("javaClass", "Applied altitude fix (distance=" + distanceResult[0] + "): new altitude=" + location.altitude)
            } else {
                Log.d("javaClass", "Altitude fix not applied: geoidfix is no more valid")
            }
        }
    }

    /**
     * Creates extras when absent, because putBoolean needs a Bundle to write into.
     */
    private fun markFixApplied(location: Location) {
        if (location.extras == null) { // ensure location extras are not null
            location.extras = Bundle()
        }
        location.extras!!.putBoolean(FIX_APPLIED_KEY, true)
    }

    private fun isFixApplied(location: Location): Boolean {
        return location.extras != null &&
                location.extras.getBoolean(FIX_APPLIED_KEY, false)
    }

    /**
     * True for the first fix, or when this fix is at least FIX_UPDATE_INTERVAL_MINUTES newer than
     * the last stored one.
     */
    private fun shouldStoreFix(fix: GeoidFix): Boolean {
        return (lastStoredFix == null
                || (fix.timestamp - lastStoredFix!!.timestamp >= TimeUnit.MINUTES.toMillis(FIX_UPDATE_INTERVAL_MINUTES.toLong()))
                )
    }

    private fun updateCurrentFix(fix: GeoidFix?) {
        // Ignores null and out-of-order fixes, so currentFix only moves forward in time.
        if (fix != null && (currentFix == null || currentFix!!.timestamp < fix.timestamp)) {
            currentFix = fix
        }
    }

    /**
     * Called on the NMEA listener for every sentence; non-GGA or malformed sentences yield null
     * and are dropped.
     */
    private fun handleNmeaSentence(timestamp: Long, sentence: String?) {
        val result = parseGgaSentence(timestamp, sentence)

        result?.apply {
            Log.d(GeoidAltitudeFixer::class.java.name, "created geoidfix: $this")
            Log.d(GeoidAltitudeFixer::class.java.name, "nmea-ts: $timestamp, current: ${System.currentTimeMillis()}")
            updateCurrentFix(this)
            if (shouldStoreFix(this)) {
                geoidFixStorage?.save(this)
                lastStoredFix = this
                Log.d(GeoidAltitudeFixer::class.java.name, "updated geoidfix in storage")
            }
        }
    }

    /**
     * Parse a NMEA GPGGA sentence.
     * Returns the geoid fix or null if invalid.
     */
    private fun parseGgaSentence(timestamp: Long, sentence: String?): GeoidFix? {
        // Only sentences beginning with the GPGGA talker prefix are parsed; every other sentence
        // returns null.
        if (sentence?.startsWith("\$GPGGA") != true) return null

        // Trailing empty fields are removed before the count check, so the count reflects only the
        // populated fields up to the last non-empty one.
        val parts = sentence.split(",").dropLastWhile({ it.isEmpty() }).toTypedArray()
        if (parts.size > 15 || parts.size < 12) return null

        // Standard NMEA parsing
        val latitude = parseCoordinate(parts[2], parts[3]) ?: return null
        val longitude = parseCoordinate(parts[4], parts[5]) ?: return null
        // Field 11 is the geoidal separation in GGA; a blank or non-numeric value rejects the
        // sentence.
        val geoidal_separation = parts[11].toDoubleOrNull() ?: return null

        return GeoidFix(latitude, longitude, geoidal_separation, timestamp)
    }

    /**
     * Converts NMEA ddmm.mmmm to signed decimal degrees. For example, "4807.038","N" gives degrees
     * 48 and (48.07038 - 48) / 0.6 = 0.1173, so 48.1173; the same value with "S" gives -48.1173.
     */
    private fun parseCoordinate(value: String?, direction: String?): Double? {
        if (value == null || value.isEmpty() || direction == null || direction.isEmpty()) {
            return null
        }
        val doubleValue = value.toDoubleOrNull() ?: return null
        val degrees = floor(doubleValue / 100)
        val minutes = (doubleValue / 100 - degrees) / 0.6
        // Any hemisphere letter other than N, S, E or W makes the coordinate null.
        return when (direction) {
            "N" -> degrees + minutes
            "S" -> -(degrees + minutes)
            "E" -> degrees + minutes
            "W" -> -(degrees + minutes)
            else -> null
        }
    }

    fun start(ctx: Context) {
        geoidFixStorage = GeoidCorrectionStore(ctx)
        // Seeds both the save throttle and currentFix from storage, so corrections work before the
        // first live sentence arrives.
        lastStoredFix = geoidFixStorage!!.load()
        updateCurrentFix(lastStoredFix)
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // OnNmeaMessageListener needs API level N, so on older devices no listener is
            // registered and only the stored fix is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nmeaListener = OnNmeaMessageListener { message, timestamp -> handleNmeaSentence(timestamp, message) }
                locationManager.addNmeaListener(nmeaListener!!, null)
            }
        }
    }

    /**
     * Removes the listener that start registered; if start never registered one, nothing is
     * removed.
     */
    fun stop(ctx: Context) {
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && nmeaListener != null) {
                locationManager.removeNmeaListener(nmeaListener!!)
            }
        }
    }

    /**
     * The timestamp is the NMEA message time in milliseconds, compared against Location.time.
     */
    data class GeoidFix(val latitude: Double, val longitude: Double, val geoidal_separation: Double, val timestamp: Long)

    companion object {
        /**
         * Minimum spacing between persisted fixes.
         */
        private val FIX_UPDATE_INTERVAL_MINUTES: Int = 5
        private val FIX_APPLIED_KEY: String = "geoid_fix_applied"
    }
}
