/*
 * Holds a nullable live location feed and a numeric threshold. Both can be read anywhere but
 * assigned only inside this class.
 */
package com.zendelix.datacollector

import android.location.Location
import androidx.lifecycle.MutableLiveData

class LocationHolder {

    var latestLocation: MutableLiveData<Location>? = null
        get() = field
        private set

    var threshold: Double = 2.0
        get() = field
        private set
}
