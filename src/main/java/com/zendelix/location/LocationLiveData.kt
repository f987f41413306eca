/*
 * Publishes device locations as LiveData. It picks a Mapbox location engine once at construction,
 * and subclasses supply the request interval and priority. Results arrive through a callback that
 * holds this object weakly, get an altitude fix from GeoidAltitudeFixer, and replace the current
 * value only when isBetterLocation prefers them. refreshUpdates delivers the last known location
 * and, with observers present, starts periodic updates and the geoid corrector; onInactive stops
 * both.
 */
package com.zendelix.location

import android.content.Context
import android.content.res.Configuration
import android.location.Location
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.zendelix.framework.LocationProvider
import com.zendelix.geoid.GeoidAltitudeFixer
import java.lang.ref.WeakReference

/**
 * Base class for location updates.
 * The base class determines and instantiates the location engine depending on the device
 * and applies a geoid correction to the altitude of incoming locations.
 */
abstract class LocationLiveData protected constructor(private val context: Context) : LiveData<Location>() {

    /**
     * The lazy holder yields one callback instance, so removeLocationUpdates gets the same object
     * that requestLocationUpdates registered.
     */
    private val callbackLazy: Lazy<LocationCallback2> = lazy { LocationCallback2(this) }
    private var useFusedEngine: Boolean
    private val locationEngine: LocationEngine
    private val geoidCorrector = GeoidAltitudeFixer()

    private val callback: LocationCallback2
        get() = callbackLazy.value

    init {
        // Masking keeps only the UI mode type bits, so flags such as night mode don't disturb the
        // watch check.
        val uiModeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_WATCH
        val isWatch = uiModeType == Configuration.UI_MODE_TYPE_WATCH

        useFusedEngine = isWatch || Build.VERSION.SDK_INT > Build.VERSION_CODES.R // Android 12 or later, or a watch
        locationEngine = when (useFusedEngine) {
            true -> LocationEngineProvider.getBestLocationEngine(context)
            else -> LocationEngineProvider.getBestLocationEngine(context, false)
        }
    }

    protected fun isUsingFusedEngine(): Boolean = useFusedEngine

    override fun onActive() {
        super.onActive()
        refreshUpdates()
    }

    override fun onInactive() {
        super.onInactive()
        locationEngine.removeLocationUpdates(callback)
        geoidCorrector.stop(context)
    }

    /**
     * Internal method to handle incoming location updates from either provider.
     */
    protected fun updateLocation(location: Location?) {
        // The fix is applied to every result, including null and locations that are then rejected.
        geoidCorrector.applyAltitudeFix(location)

        // When the new fix isn't better, the old value is assigned again, which still dispatches
        // it to observers.
        value = if (location != null && location.isBetterLocation(value)) {
            location
        } else {
            value
        }
    }

    fun refreshUpdates() {
        // With location disabled, nothing is requested and the geoid corrector is not started.
        if (!LocationProvider.isLocationEnabled(context)) {
            return
        }

        locationEngine.getLastLocation(callback)

        // Without observers only the last known location is fetched, so updates are never
        // registered while onInactive has nothing pending to remove.
        if (hasActiveObservers()) {
            locationEngine.requestLocationUpdates(
                    createRequest(),
                    callback,
                    Looper.getMainLooper()
            )

            geoidCorrector.start(context)
        }
    }

    /**
     * Must be implemented by subclasses to provide [LocationEngineRequest] implementation.
     */
    protected abstract fun createRequest(): LocationEngineRequest

    /**
     * The weak reference lets the LiveData be collected while the engine still holds this
     * callback; results arriving after that are dropped.
     */
    class LocationCallback2(liveData: LocationLiveData) : LocationEngineCallback<LocationEngineResult> {

        private val liveDataRef = WeakReference(liveData)

        override fun onSuccess(result: LocationEngineResult) {
            liveDataRef.get()?.updateLocation(result.lastLocation)
        }

        override fun onFailure(exception: Exception) {
            // Failures are only logged, and the current value stays unchanged.
            Log.e("ContentValues", "Failed to obtain last location update", exception)
        }
    }
}
