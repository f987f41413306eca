package com.zendelix.location

import android.content.Context
import com.zendelix.framework.display.SingletonHolder

/**
 * The location sources are process singletons made with the first application that asks for
 * them; tests sharing a Robolectric sandbox each have their own application and location
 * manager, so a test feeding fixes makes the source anew for its own application.
 */
object FreshLocationSource {
    fun reset() = reset(HighAccuracyLocationLiveData::class.java, HighAccuracyLocationLiveData.Companion)

    /** Makes the source (or another singleton made from a Context) anew, or puts [instance] back, and returns the instance it held. */
    @JvmOverloads
    fun reset(type: Class<*>, holder: SingletonHolder<*, Context>, instance: Any? = null): Any? {
        val constructor = type.getDeclaredConstructor(Context::class.java)
        constructor.isAccessible = true
        val creator: (Context) -> Any = { constructor.newInstance(it) }
        val held = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(holder)
        for ((name, value) in listOf("instance" to instance, "creator" to creator)) {
            SingletonHolder::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(holder, value)
        }
        return held
    }
}
