/*
 * Publishes statistics of the current track recording to the watch as JSON: duration, recording
 * and paused flags, and, while recording or paused, formatted length, ascent and descent.
 * TrackingModel binds the tracking service, stores state and bundle, and calls onTrackingUpdate
 * once connected. This class pushes to listeners at that point and on every state change. A stop
 * clears the stored bundle, so stopped payloads drop the duration until new data arrives.
 */
package com.zendelix.showcase.wear.senders

import android.content.Context
import com.zendelix.datacollector.DataCollector
import com.zendelix.format.FormatterFactory
import com.zendelix.format.formatAltitudeAs
import com.zendelix.navigation.NavigationUtils
import com.zendelix.showcase.wear.handlers.TrackingModel
import org.json.JSONException
import org.json.JSONObject

class TrackStatsModel : TrackingModel("track_stats") {

    /**
     * Called from onServiceConnected after the initial recordingState has been read, so the pushed
     * payload reflects the state the service already had.
     */
    override fun onTrackingUpdate() {
        notifyListeners()
    }

    override fun getPayload(context: Context): ByteArray? {
        if (service == null) {
            bindTrackService(context)
        }
        val formatters = FormatterFactory.FACTORY.create(context)
        try {
            val obj = JSONObject()
            obj.put("modelId", name)

            // Starts true and is cleared by each branch without a running recording; it selects
            // the timing values below.
            var active = true
            if (bundle != null && state != null) {
                // Duration is added whenever data exists, including in stopped states.
                obj.put("duration", formatters.createDurationFormatter().formatMillis(bundle!!.trackedMilliseconds).format(true))
                when(state) {
                    DataCollector.TrackingState.STARTED, DataCollector.TrackingState.PAUSED -> {
                        obj.put("recording", state == DataCollector.TrackingState.STARTED)
                        obj.put("paused", state == DataCollector.TrackingState.PAUSED)
                        obj.put("valid", 20*1000)
                        obj.put("valid_ambient", 90*1000)
                        // trackedMilliseconds below 61000 gives 1000, otherwise 5000; e.g. 60000
                        // gives 1000 and 61000 gives 5000.
                        obj.put("update_after", if(bundle!!.trackedMilliseconds < 1000*61) {1*1000} else {5*1000})
                        obj.put("length", NavigationUtils.formatDistance(formatters, bundle!!.totalDistance))
                        // A NaN ascent or descent is shown as "--" instead of a formatted value.
                        if (!bundle!!.totalAscent.isNaN()) {
                            obj.put("height_gain", formatters.createElevationFormatter().formatAltitudeAs(bundle!!.totalAscent))
                        } else {
                            obj.put("height_gain", "--")
                        }
                        if (!bundle!!.totalDescent.isNaN()) {
                            obj.put("height_loss", formatters.createElevationFormatter().formatAltitudeAs(bundle!!.totalDescent))
                        } else {
                            obj.put("height_loss", "--")
                        }
                    }
                    else -> {
                        // state is == STOPPED or Unknown, we can go into sleep mode
                        obj.put("recording", false)
                        obj.put("paused", false)
                        active = false
                    }
                }
            } else {
                obj.put("recording", false)
                obj.put("paused", false)
                active = false
            }

            // Idle timings apply both without data and in any state other than STARTED or PAUSED.
            if (!active) {
                obj.put("valid", 600*1000)
                obj.put("valid_ambient", 600*1000)
                obj.put("update_after", 10*1000)
            }

            val msg = obj.toString()
            return msg.toByteArray()
        } catch (jEx: JSONException) {
            jEx.printStackTrace()
        }
        return null
    }

    override fun onStateChanged(previous: DataCollector.TrackingState, current: DataCollector.TrackingState) {
        super.onStateChanged(previous, current)
        // Checked after super has stored current, so this reads the new state.
        if (state == DataCollector.TrackingState.STOPPED) {
            // clear bundle
            bundle = null
        }
        notifyListeners()
    }
}
