package com.zendelix.showcase.livedata

import android.app.Application

/**
 * The map's overlay switches that screens turn on for their time on the map.
 */
class OverlayPreferences private constructor(private val mapContent: MapContentLiveData) {

    /** The alerts layer of the map. */
    var ooiAlertLayer: Boolean
        get() = mapContent.isAlertsEnabled
        set(value) {
            mapContent.isAlertsEnabled = value
        }

    companion object {
        @JvmStatic
        fun getPreferences(application: Application): OverlayPreferences =
            OverlayPreferences(MapContentLiveData.getInstance(application))
    }
}
