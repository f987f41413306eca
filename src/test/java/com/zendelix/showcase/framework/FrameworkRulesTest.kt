package com.zendelix.showcase.framework

import android.graphics.Color
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Rules the screens rest on: one-shot observation (every edit of an edited object waits for its
 * first value this way), colour strings from the server, and the battery saver hint.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FrameworkRulesTest {

    @Test
    fun observeForeverOnceTakesOneValueAndDetaches() {
        val data = MutableLiveData<String>()
        val received = mutableListOf<String>()

        data.observeForeverOnce { received.add(it) }
        data.value = "first"
        data.value = "second"

        assertEquals(listOf("first"), received)
        assertFalse(data.hasObservers())
    }

    @Test
    fun colourStringsAreTrimmedAndInvalidOnesFallBack() {
        assertEquals(Color.RED, ColorUtils.parseColorOrNull(" #ff0000 "))
        assertNull(ColorUtils.parseColorOrNull("#f"))
        assertNull(ColorUtils.parseColorOrNull(null))
        assertEquals(Color.WHITE, ColorUtils.parseColorOrWhite("no colour"))
    }

    @Test
    fun linkAtSentenceEndLeavesTheFullStopOutOfItsTarget() {
        val view = TextView(RuntimeEnvironment.getApplication())
        view.text = "Parking at https://example.com/trail."

        TextViewUtils.linkifyText(view)

        val text = view.text as Spanned
        assertEquals(listOf("https://example.com/trail"), text.getSpans(0, text.length, URLSpan::class.java).map { it.url })
    }

    @Test
    fun noVendorBatteryScreenOnOtherDevices() {
        val context = RuntimeEnvironment.getApplication()

        assertNull(BatterySaverHelper.getBatterySaverSettingsIntent(context))
        assertFalse(BatterySaverHelper.isHuaweiTrackingHelpNeeded(context))
    }
}
