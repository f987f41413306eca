/*
 * Splash control uses two app-specific broadcast actions. The companion builds the matching filter
 * and intents, and onReceive sends each action to a hook that does nothing unless overridden. A
 * subclass is registered with receiverFilter and reacts when showSplashIntent or
 * dismissSplashIntent is broadcast.
 */
package com.zendelix.showcase.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Broadcast receiver that dispatches splash screen broadcasts to the respective methods. This
 * can be used to show or dismiss a splash screen.
 */
open class SplashScreenReceiver : BroadcastReceiver() {

    open fun onShowSplash() {}

    open fun onDismissSplash() {}

    public override fun onReceive(context: Context, intent: Intent) {
        // Actions other than the two splash actions are ignored.
        when (intent.action) {
            SHOW_SPLASH_SCREEN_ACTION -> onShowSplash()
            DISMISS_SPLASH_SCREEN_ACTION -> onDismissSplash()
        }
    }

    companion object SplashIntents {

        private const val SHOW_SPLASH_SCREEN_ACTION = "com.zendelix.showcase.SHOW_SPLASH_SCREEN"
        private const val DISMISS_SPLASH_SCREEN_ACTION = "com.zendelix.showcase.DISMISS_SPLASH_SCREEN"

        @get:JvmStatic
        val receiverFilter: IntentFilter
            get() {
                val filter = IntentFilter()
                filter.addAction(SHOW_SPLASH_SCREEN_ACTION)
                filter.addAction(DISMISS_SPLASH_SCREEN_ACTION)
                return filter
            }

        @get:JvmStatic
        val showSplashIntent: Intent
            get() = Intent(SHOW_SPLASH_SCREEN_ACTION)

        @get:JvmStatic
        val dismissSplashIntent: Intent
            get() = Intent(DISMISS_SPLASH_SCREEN_ACTION)
    }
}
