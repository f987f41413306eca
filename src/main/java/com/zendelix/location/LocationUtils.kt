package com.zendelix.location

import android.location.Location
import java.util.concurrent.TimeUnit

/**
 * Determines whether one Location reading is better than the current Location fix
 *
 * @param currentBestLocation The current Location fix, to which you want to compare the new one
 */
fun Location.isBetterLocation(currentBestLocation: Location?): Boolean {
    if (currentBestLocation == null) {
        // A new location is always better than no location
        return true
    }

    // Check whether the new location fix is newer or older
    val timeDelta = time - currentBestLocation.time
    val isSignificantlyNewer = timeDelta > TimeUnit.MINUTES.toMillis(3)
    val isSignificantlyOlder = timeDelta < -TimeUnit.MINUTES.toMillis(3)
    val isNewer = timeDelta > 0


    // If it's been more than three minutes since the current location, use the new location
    if (isSignificantlyNewer) {
        return true
    } else if (isSignificantlyOlder) {
        // If the new location is more than three minutes older, it must be worse
        return false
    }

    // Check whether the new location fix is more or less accurate
    val accuracyDelta = (accuracy - currentBestLocation.accuracy).toInt()
    val isLessAccurate = accuracyDelta > 0
    val isMoreAccurate = accuracyDelta < 0
    // More than 200 m worse is accepted only from the same provider and only if newer.
    val isSignificantlyLessAccurate = accuracyDelta > 200

    // Check if the old and new location are from the same provider
    val isFromSameProvider = isSameProvider(currentBestLocation)

    // Determine location quality using a combination of timeliness and accuracy
    return when {
        // Within three minutes, better accuracy wins even for an older fix.
        isMoreAccurate -> true
        isNewer && !isLessAccurate -> true
        isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
        else -> false
    }
}

/** Checks whether two providers are the same */
fun Location.isSameProvider(otherLocation: Location?): Boolean {

    // Two locations without a provider count as the same provider.
    if (provider == null) {
        return otherLocation?.provider == null
    }

    return provider == otherLocation?.provider
}
