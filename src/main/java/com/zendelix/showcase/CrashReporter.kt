/*
 * Receives crash-reporting calls and discards them, except produceCrash, which throws on purpose
 * so that a crash can be triggered on demand.
 */
package com.zendelix.showcase

import android.app.Application
import com.zendelix.sdk.objects.ooi.verbose.User
import kotlin.jvm.JvmStatic

object CrashReporter {

    @JvmStatic
    fun init(application: Application) {
        // No-op.
    }

    @JvmStatic
    fun setUser(user: User?) {
        // No-op.
    }

    @JvmStatic
    fun log(message: String) {
        // No-op.
    }

    @JvmStatic
    fun logError(message: String) {
        // No-op.
    }

    @JvmStatic
    fun produceCrash() {
        // The exception is unchecked, so callers need no try block or throws clause; if nothing
        // catches it, the app crashes.
        throw RuntimeException("Forced crash via CrashlyticsAccess#produceCrash()")
    }

}
