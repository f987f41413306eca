package com.zendelix.showcase.livedata

import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * O3: a live data reloads when a local broadcast of its filters arrives (through its
 * LiveDataChangeReceiver), and no longer once it is unregistered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BroadcastLiveDataTest {

    @Test
    fun reloadsOnItsBroadcastUntilUnregistered() {
        val application = RuntimeEnvironment.getApplication()
        val broadcasts = LocalBroadcastManager.getInstance(application)
        var updates = 0
        val data = object : BroadcastLiveData<Int>(application, IntentFilter("com.zendelix.test.CHANGED")) {
            override fun update() {
                updates++
            }
        }

        data.register()
        broadcasts.sendBroadcastSync(Intent("com.zendelix.test.CHANGED"))
        broadcasts.sendBroadcastSync(Intent("com.zendelix.test.OTHER"))
        assertEquals(2, updates)

        data.unregister()
        broadcasts.sendBroadcastSync(Intent("com.zendelix.test.CHANGED"))
        assertEquals(2, updates)
    }
}
