/*
 * Sends the show and dismiss intents through LocalBroadcastManager to a SplashScreenReceiver
 * registered with its own filter. It checks that each intent reaches the matching callback, in the
 * order the intents were sent.
 */
package com.zendelix.showcase.splash

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SplashScreenReceiverTest {

    @Test
    fun theSplashBroadcastsReachTheHostReceiver() {
        val calls = mutableListOf<String>()
        val receiver = object : SplashScreenReceiver() {
            override fun onShowSplash() { calls += "show" }
            override fun onDismissSplash() { calls += "dismiss" }
        }
        val manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
        manager.registerReceiver(receiver, SplashScreenReceiver.receiverFilter)

        manager.sendBroadcast(SplashScreenReceiver.showSplashIntent)
        manager.sendBroadcast(SplashScreenReceiver.dismissSplashIntent)
        // LocalBroadcastManager hands sendBroadcast deliveries to the main looper, so no callback
        // runs until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("show", "dismiss"), calls)
    }
}
