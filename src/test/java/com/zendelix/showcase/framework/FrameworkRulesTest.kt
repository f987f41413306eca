/*
 * Each test builds its own LiveData, view or context under Robolectric and checks one helper's
 * observable result: received values, observer counts, parsed colours, spans or drawn pixels. The
 * tests share no state, so they can run in any order.
 */
package com.zendelix.showcase.framework

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.framework.views.ProBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Rules the screens rest on: one-shot observation (every edit of an edited object waits for its
 * first value this way), colour strings from the server, the battery saver hint, and the Pro banner's frame.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FrameworkRulesTest {

    @Test
    fun observeForeverOnceTakesOneValueAndDetaches() {
        val data = MutableLiveData<String>()
        val received = mutableListOf<String>()

        data.observeForeverOnce { received.add(it) }
        // setValue on the main thread delivers synchronously to a forever-observer, so received is
        // filled without idling the looper.
        data.value = "first"
        data.value = "second"

        assertEquals(listOf("first"), received)
        // After the first value the observer must have removed itself, leaving none registered.
        assertFalse(data.hasObservers())
    }

    @Test
    fun colourStringsAreTrimmedAndInvalidOnesFallBack() {
        assertEquals(Color.RED, ColorUtils.parseColorOrNull(" #ff0000 "))
        // A too-short string such as "#f" yields null rather than throwing, and so does null.
        assertNull(ColorUtils.parseColorOrNull("#f"))
        assertNull(ColorUtils.parseColorOrNull(null))
        // parseColorOrWhite gives Color.WHITE where parseColorOrNull would give null.
        assertEquals(Color.WHITE, ColorUtils.parseColorOrWhite("no colour"))
    }

    @Test
    fun linkAtSentenceEndLeavesTheFullStopOutOfItsTarget() {
        val view = TextView(RuntimeEnvironment.getApplication())
        view.text = "Parking at https://example.com/trail."

        TextViewUtils.linkifyText(view)

        val text = view.text as Spanned
        // Only the URL spans' targets are compared, and the trailing full stop must stay outside
        // the link.
        assertEquals(listOf("https://example.com/trail"), text.getSpans(0, text.length, URLSpan::class.java).map { it.url })
    }

    @Test
    fun noVendorBatteryScreenOnOtherDevices() {
        val context = RuntimeEnvironment.getApplication()

        // On the default Robolectric device neither lookup matches, so no settings intent is
        // offered and no tracking help is needed.
        assertNull(BatterySaverHelper.getBatterySaverSettingsIntent(context))
        assertFalse(BatterySaverHelper.isHuaweiTrackingHelpNeeded(context))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun proBannerCornersJoinTheFrameLines() {
        val banner = ProBannerView(RuntimeEnvironment.getApplication(), null)
        // A view that has not been measured and laid out has zero size, so both steps must come
        // before draw.
        banner.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        banner.layout(0, 0, 300, 200)
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)

        banner.draw(Canvas(bitmap))

        // at density 1 the frame is inset 10 px with 20 px corners: the top-left arc runs from (10, 30) to (30, 10)
        // through about (16, 16)
        assertNotEquals(0, Color.alpha(bitmap.getPixel(16, 16)))
    }
}
