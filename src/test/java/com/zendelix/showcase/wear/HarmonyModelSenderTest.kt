/*
 * Checks that a HarmonyModelSender registered as a listener on a WearDataProvider passes the
 * provider's payload to its CommChannel when the provider reports a change. Recording replaces the
 * real transport and keeps every payload and device it is handed. Model returns a fixed payload
 * and exposes notifyListeners as changed(). Each test registers the sender, fires one change, then
 * idles the main looper so any work the sender posts there runs before the assertions.
 */
package com.zendelix.showcase.wear

import android.content.Context
import com.huawei.wearengine.device.Device
import com.zendelix.showcase.wear.handlers.WearDataProvider
import com.zendelix.showcase.wear.senders.CommChannel
import com.zendelix.showcase.wear.senders.HarmonyModelSender
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HarmonyModelSenderTest {
    /**
     * Overriding sendBytes keeps each payload and its target device in memory, so the test can
     * check what was sent and where without a watch.
     */
    private class Recording : CommChannel() {
        val sent = mutableListOf<Pair<ByteArray, Device?>>()
        override fun sendBytes(context: Context, payload: ByteArray, device: Device?) {
            sent += payload to device
        }
    }

    /**
     * The payload is fixed at construction, so passing null here models a provider that has
     * nothing to send.
     */
    private class Model(private val payload: ByteArray?) : WearDataProvider("test") {
        override fun getPayload(ctx: Context): ByteArray? = payload
        fun changed() = notifyListeners()
    }

    // N2: a changed model reaches the Huawei watch channel with the model's own payload.
    @Test
    fun changedModelIsSentOverChannel() {
        val channel = Recording()
        val model = Model("{\"modelId\":\"test\"}".toByteArray())
        model.addListener(HarmonyModelSender(RuntimeEnvironment.getApplication(), channel))
        model.changed()
        // The send may be posted to the main looper, and idling runs it. Without this the list
        // could still be empty when it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, channel.sent.size)
        assertArrayEquals("{\"modelId\":\"test\"}".toByteArray(), channel.sent[0].first)
        // The sender picked no particular device, so the channel must receive a null device.
        assertEquals(null, channel.sent[0].second)
    }

    @Test
    fun modelWithoutPayloadSendsNothing() {
        val channel = Recording()
        val model = Model(null)
        model.addListener(HarmonyModelSender(RuntimeEnvironment.getApplication(), channel))
        model.changed()
        shadowOf(Looper.getMainLooper()).idle()
        // Zero sends shows that a null payload is dropped rather than sent as an empty message.
        assertEquals(0, channel.sent.size)
    }
}
