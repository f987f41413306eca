/*
 * Receives sign-up tracking calls and ignores them; nothing is stored, so call order and arguments
 * never matter.
 */
package com.zendelix.showcase

import android.app.Application
import kotlin.jvm.JvmStatic

object SignUpTracker {

    @JvmStatic
    fun init(application: Application) {
        // No-op.
    }

    fun setEnabled(enabled: Boolean) {
        // No-op.
    }

    fun trackSignUp(signUpMethod: String) {
        // No-op.
    }

}
