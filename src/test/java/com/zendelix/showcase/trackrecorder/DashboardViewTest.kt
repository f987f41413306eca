/*
 * Binds a DashboardView that has a speed cell and a recording-time cell to a DataCollectorBundle,
 * then reads back the value texts. This checks speed and duration formatting with a US locale and
 * metric units. The view needs a Glide request manager but no activity or fragment exists here, so
 * one is built on a hand-made lifecycle.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.widget.TextView
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.FormatterFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.manager.Lifecycle
import com.bumptech.glide.manager.LifecycleListener
import com.bumptech.glide.manager.RequestManagerTreeNode
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.trackrecorder.dashboard.DashboardView
import com.zendelix.showcase.trackrecorder.dashboard.DashboardView.CellType
import com.zendelix.units2.UnitSystem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DashboardViewTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Walks the view tree depth-first and collects every TextView with the id text_value_text in
     * child order, so the list follows the cell order.
     */
    private fun texts(view: DashboardView): List<String> {
        val found = mutableListOf<String>()
        fun walk(v: android.view.View) {
            if (v is TextView && v.id == com.zendelix.erzgebirge.R.id.text_value_text) found.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return found
    }

    private fun glideRequests() = GlideRequests(Glide.get(context), object : Lifecycle {
        // Starting each listener as soon as it is added puts the request manager into its started
        // state without a real lifecycle.
        override fun addListener(listener: LifecycleListener) = listener.onStart()
        override fun removeListener(listener: LifecycleListener) {}
    }, RequestManagerTreeNode { emptySet() }, context)

    @Test
    fun theRecordingCellsShowTheCollectedSpeedAndTime() {
        val dashboard = DashboardView(context, listOf(CellType.CURRENT_SPEED_VIEW, CellType.RECORDING_TIME_VIEW))
        val bundle = DataCollectorBundle().apply {
            // A speed of 2.5 × 3.6 = 9.0 km/h in the expected text, which makes this metres per
            // second.
            currentSpeed = 2.5
            // 90 × 60,000 ms is 90 minutes, shown as 1 h 30 min.
            trackedMilliseconds = 90 * 60_000L
        }

        // Locale.US fixes the decimal point in 9.0, and both unit systems passed are metric.
        dashboard.bind(OAX(context), glideRequests(), FormatterFactory.create(context, Locale.US, UnitSystem.METRIC, UnitSystem.METRIC), bundle)

        assertEquals(listOf("9.0 km/h", "1 h 30 min"), texts(dashboard))
    }
}
