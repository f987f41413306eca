package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng

class CameraPositionStore(context: Context) {

    private val appContext = context
    private val preferences: SharedPreferences =
        context.getSharedPreferences("map_settings", Context.MODE_PRIVATE)

    /**
     * Returns null if any key is missing or fails to parse, so a position that was never saved or
     * was cleared gives null rather than a partly filled camera.
     */
    fun loadCameraPosition(): CameraPosition? {

        val cameraLat = preferences.getString(PREFS_MAP_LATITUDE, null)?.toDoubleOrNull()
            ?: return null
        val cameraLon = preferences.getString(PREFS_MAP_LONGITUDE, null)?.toDoubleOrNull()
            ?: return null
        val cameraZoom = preferences.getString(PREFS_MAP_ZOOM, null)?.toDoubleOrNull()
            ?: return null
        val cameraBearing = preferences.getString(PREFS_MAP_BEARING, null)?.toDoubleOrNull()
            ?: return null
        val cameraTilt = preferences.getString(PREFS_MAP_TILT, null)?.toDoubleOrNull()
            ?: return null
        // Parts that do not parse are dropped by mapNotNull rather than failing the whole value,
        // so the size check below is what rejects them; for example "0.0,x,0.0,0.0" becomes three
        // values.
        val cameraPadding = preferences.getString(PREFS_MAP_PADDING, null)?.split(",")
            ?.mapNotNull { str ->
                str.toDoubleOrNull()
            }?.toDoubleArray() ?: return null

        // Padding must hold exactly four values, such as "0.0,0.0,0.0,0.0" saved from a
        // four-element padding array.
        if (cameraPadding.size != 4) return null

        return CameraPosition.Builder()
            .target(LatLng(cameraLat, cameraLon))
            .zoom(cameraZoom)
            .bearing(cameraBearing)
            .tilt(cameraTilt)
            .padding(cameraPadding)
            .build()
    }

    /**
     * Writes go through apply, which commits in memory at once and writes to disk in the
     * background, so a load straight after a save already sees the new values.
     */
    fun saveCameraPosition(position: CameraPosition?) {
        if (position != null) {
            preferences
                .edit()
                .putString(PREFS_MAP_LATITUDE, position.target.latitude.toString())
                .putString(PREFS_MAP_LONGITUDE, position.target.longitude.toString())
                .putString(PREFS_MAP_ZOOM, position.zoom.toString())
                .putString(PREFS_MAP_BEARING, position.bearing.toString())
                .putString(PREFS_MAP_TILT, position.tilt.toString())
                .putString(PREFS_MAP_PADDING, position.padding.joinToString(",") { it.toString() })
                .apply()
        } else {
            // Removing every key, rather than only some, keeps load from ever mixing old and new
            // fields.
            preferences
                .edit()
                .remove(PREFS_MAP_LATITUDE)
                .remove(PREFS_MAP_LONGITUDE)
                .remove(PREFS_MAP_ZOOM)
                .remove(PREFS_MAP_BEARING)
                .remove(PREFS_MAP_TILT)
                .remove(PREFS_MAP_PADDING)
                .apply()
        }
    }

    companion object {
        private const val PREFS_MAP_LATITUDE = "last_camera_position_latitude"
        private const val PREFS_MAP_LONGITUDE = "last_camera_position_longitude"
        private const val PREFS_MAP_ZOOM = "last_camera_position_zoom"
        private const val PREFS_MAP_BEARING = "last_camera_position_bearing"
        private const val PREFS_MAP_TILT = "last_camera_position_tilt"
        private const val PREFS_MAP_PADDING = "last_camera_position_padding"
    }
}
