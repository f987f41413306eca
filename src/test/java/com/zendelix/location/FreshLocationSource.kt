package com.zendelix.location

import android.content.Context
import com.zendelix.framework.display.SingletonHolder

/**
 * The accurate location source is a process singleton made with the first application that asks
 * for it; tests sharing a Robolectric sandbox each have their own application and location
 * manager, so a test feeding fixes makes the source anew for its own application.
 */
object FreshLocationSource {
    fun reset() {
        val constructor = HighAccuracyLocationLiveData::class.java.getDeclaredConstructor(Context::class.java)
        constructor.isAccessible = true
        val creator: (Context) -> HighAccuracyLocationLiveData = { constructor.newInstance(it) }
        for ((name, value) in listOf("instance" to null, "creator" to creator)) {
            SingletonHolder::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(HighAccuracyLocationLiveData.Companion, value)
        }
    }
}
