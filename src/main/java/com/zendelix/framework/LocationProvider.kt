/*
 * Answers whether location is switched on and permitted, asks a fragment for the permission, reads
 * the grant results that come back, and returns the freshest cached fix. Each check gets
 * LocationManager from a nullable context and treats a missing context or service as off, absent
 * or null. Many public functions only forward to isLocationEnabled, hasLocationPermission,
 * ensureLocationPermission, handlePermissionResult or getLastKnownLocation under other names.
 */
package com.zendelix.framework

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Location permission and provider checks, and the last known device location.
 */
object LocationProvider {

    /**
     * Sent with the request; the system hands the same code back with the result.
     */
    const val REQUEST_CODE_LOCATION = 4711

    /**
     * Fine and coarse are asked for together; hasLocationPermission accepts either one.
     */
    private val LOCATION_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    private fun locationManager(context: Context?): LocationManager? =
        context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /** True when the device's location setting is on. */
    @JvmStatic
    fun isLocationEnabled(context: Context?): Boolean {
        val manager = locationManager(context) ?: return false
        // Either GPS or the network provider being on is enough.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @JvmStatic
    fun isEnabled(context: Context?): Boolean = isLocationEnabled(context)

    @JvmStatic
    fun isLocationServiceEnabled(context: Context?): Boolean = isLocationEnabled(context)

    /**
     * Whether the device has a GPS provider at all, enabled or not.
     */
    @JvmStatic
    fun hasGpsProvider(context: Context?): Boolean =
        locationManager(context)?.allProviders?.contains(LocationManager.GPS_PROVIDER) == true

    /**
     * Any granted entry is enough, so coarse alone returns true; a null context returns false.
     */
    @JvmStatic
    fun hasLocationPermission(context: Context?): Boolean = context != null && LOCATION_PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasLocationPermission(fragment: Fragment): Boolean = hasLocationPermission(fragment.context)

    @JvmStatic
    fun hasPermission(context: Context?): Boolean = hasLocationPermission(context)

    @JvmStatic
    fun hasPermission(fragment: Fragment): Boolean = hasLocationPermission(fragment.context)

    @JvmStatic
    fun hasCameraPermission(fragment: Fragment): Boolean {
        // A fragment without a context counts as not granted.
        val context = fragment.context ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /** Asks for the location permission; the answer arrives in the fragment's onRequestPermissionsResult. */
    @JvmStatic
    fun requestLocationPermission(fragment: Fragment) {
        @Suppress("DEPRECATION")
        fragment.requestPermissions(LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION)
    }

    /** True when the permission is granted; otherwise asks for it and returns false. */
    @JvmStatic
    fun ensureLocationPermission(fragment: Fragment): Boolean {
        // Already granted returns at once without a prompt; otherwise the answer comes later
        // through the result callback.
        if (hasLocationPermission(fragment)) return true
        requestLocationPermission(fragment)
        return false
    }

    @JvmStatic
    fun checkAndRequestPermissions(fragment: Fragment): Boolean = ensureLocationPermission(fragment)

    @JvmStatic
    fun register(fragment: Fragment) {
        // The boolean is dropped; the outcome arrives only through the result callback.
        ensureLocationPermission(fragment)
    }

    /**
     * True when every asked permission was granted. When one was denied and a message is given,
     * the message is shown.
     */
    @JvmStatic
    @JvmOverloads
    fun handlePermissionResult(
        context: Context?,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        @StringRes deniedMessage: Int = 0,
    ): Boolean {
        // Empty results or a size mismatch count as denied, and every entry must be granted.
        // Example: results [GRANTED, DENIED] for fine and coarse give false, while
        // hasLocationPermission would return true.
        val granted = permissions.isNotEmpty() && grantResults.size == permissions.size &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // requestCode is not consulted; a message id of 0, the default, shows nothing.
        if (!granted && deniedMessage != 0 && context != null) {
            Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show()
        }
        return granted
    }

    @JvmStatic
    fun handlePermissionsResult(context: Context?, requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        handlePermissionResult(context, requestCode, permissions, grantResults)

    @JvmStatic
    fun onRequestPermissionsResult(context: Context?, requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        handlePermissionResult(context, requestCode, permissions, grantResults)

    /** The newest last known fix of all providers, or null without permission or fix. */
    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(context: Context?): Location? {
        val manager = locationManager(context) ?: return null
        // Permission is checked before any provider is queried; the lint suppression rests on
        // this.
        if (!hasLocationPermission(context)) return null
        // Only enabled providers are asked, one that throws is skipped, and the fix with the
        // latest time wins. Example: fixes at times 1000 and 2000 return the one at 2000.
        return manager.getProviders(true)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    @JvmStatic
    fun getLastLocation(context: Context?): Location? = getLastKnownLocation(context)

    @JvmStatic
    fun getLocation(context: Context?): Location? = getLastKnownLocation(context)
}
