package com.zendelix.showcase.wear.senders

import android.content.Context
import android.util.Log
import com.huawei.wearengine.device.Device

/**
 * Channel to Huawei watches over the Wear Engine. The Wear Engine is not available in this build
 * (see stubs/com/huawei/wearengine), so there is never a connected device and nothing is delivered.
 */
open class CommChannel {
    open fun sendBytes(context: Context, payload: ByteArray, device: Device? = null) {
        Log.d("CommChannel", "no Huawei watch connected, dropping ${payload.size} bytes")
    }
}
