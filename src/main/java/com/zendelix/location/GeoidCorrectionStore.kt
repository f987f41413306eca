package com.zendelix.location

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.geoid.GeoidAltitudeFixer

/**
 * Stores and retrieves geoid correction data.
 *
 * Geoid correction data are used to adjust GPS altitude measurements for the Earth's geoid.
 */
class GeoidCorrectionStore(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("location_settings", Context.MODE_PRIVATE)

    /**
     * Loads geoid correction data from SharedPreferences.
     * @return [GeoidAltitudeFixer.GeoidFix] if data exists in SharedPreferences,
     * null if no data is available
     */
    fun load(): GeoidAltitudeFixer.GeoidFix? {
        // Doubles are stored as strings, so an unparsable value reads as missing data.
        val lat = prefs.getString(KEY_LATITUDE, null)?.toDoubleOrNull()
        val lon = prefs.getString(KEY_LONGITUDE, null)?.toDoubleOrNull()
        val geoidSep = prefs.getString(KEY_GEOIDAL_SEPARATION, null)?.toDoubleOrNull()
        // A timestamp of 0 is treated as absent, so a fix saved with timestamp 0 is never loaded.
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0L)

        // All four values must be present; otherwise null is returned and nothing is cleared.
        return if (lat != null && lon != null && geoidSep != null && timestamp != 0L) {
            GeoidAltitudeFixer.GeoidFix(lat, lon, geoidSep, timestamp)
        } else {
            null  // No persisted data available
        }
    }

    /**
     * Saves geoid correction data to SharedPreferences, or clears them when null is passed.
     */
    fun save(geoidFix: GeoidAltitudeFixer.GeoidFix?) {
        if (geoidFix != null) {
            // apply() writes asynchronously, so a load right after save sees the in-memory value
            // but the disk write may still be pending.
            prefs.edit()
                    .putString(KEY_LATITUDE, geoidFix.latitude.toString())
                    .putString(KEY_LONGITUDE, geoidFix.longitude.toString())
                    .putString(KEY_GEOIDAL_SEPARATION, geoidFix.geoidal_separation.toString())
                    .putLong(KEY_TIMESTAMP, geoidFix.timestamp)
                    .apply()
        } else {
            // clear() removes every entry in "location_settings", not only the four geoid keys.
            prefs.edit().clear().apply()
        }
    }

    companion object {
        private const val KEY_LATITUDE = "geoid_correction_latitude"
        private const val KEY_LONGITUDE = "geoid_correction_longitude"
        private const val KEY_GEOIDAL_SEPARATION = "geoid_correction_geoidal_separation"
        private const val KEY_TIMESTAMP = "geoid_correction_timestamp"
    }
}
