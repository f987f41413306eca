/*
 * Offers an initialize entry point whose body does nothing with the application.
 */
package com.zendelix.showcase

import android.app.Application
import kotlin.jvm.JvmStatic

@Suppress("unused")
object ApplicationSetup {

    @JvmStatic
    fun initialize(application: Application) {
        // Intentionally empty.
    }
}
