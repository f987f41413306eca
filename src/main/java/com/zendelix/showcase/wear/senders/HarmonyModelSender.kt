/*
 * Builds a model's payload and sends it over the CommChannel, either to a given device or, without
 * one, through the device-less sendBytes; send always takes the latter path.
 */
package com.zendelix.showcase.wear.senders

import android.content.Context
import com.huawei.wearengine.device.Device
import com.zendelix.showcase.wear.ModelSender
import com.zendelix.showcase.wear.handlers.WearDataProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HarmonyModelSender(val context: Context, val comm: CommChannel) : ModelSender() {
    override fun send(model: WearDataProvider) {
        sendToDevice(model, null)
    }

    fun sendToDevice(model: WearDataProvider, device: Device?) {
        val payload = model.getPayload(context)
        // A null payload is dropped.
        if (payload == null) return

        // Posted to the main thread via a fresh MainScope.
        MainScope().launch {
            println("flotest: harmony: model sender send(), thread: ${Thread.currentThread().name}")
            device?.let {
                comm.sendBytes(context, payload, device)
            } ?: run {
                comm.sendBytes(context, payload)
            }
        }
    }
}
