/*
 * Publishes the user's position to the watch as JSON: coordinates as a "latitude longitude" string
 * and a formatted altitude. Position data is added only once both tracking data and state have
 * arrived, and fixed timing values are always included. TrackingModel handles service binding and
 * stores bundle and state; this class adds a push to listeners on every state change.
 */
package com.zendelix.showcase.wear.senders

import android.content.Context
import com.zendelix.format.FormatterFactory
import com.zendelix.format.formatAltitudeAs
import com.zendelix.showcase.wear.handlers.TrackingModel
import org.json.JSONException
import org.json.JSONObject
import com.zendelix.datacollector.DataCollector

class PositionModel : TrackingModel("position") {

    override fun getPayload(context: Context): ByteArray? {
        // Binding completes later, so early payloads carry only modelId and the timing values.
        if (service == null) {
            bindTrackService(context)
        }
        val formatters = FormatterFactory.FACTORY.create(context)
        try {
            val obj = JSONObject()
            obj.put("modelId", name)
            if (bundle != null && state != null) {
                obj.put("coordinates", "${bundle!!.latitude} ${bundle!!.longitude}")
                obj.put("altitude", formatters.createElevationFormatter().formatAltitudeAs(bundle!!.currentAltitude))
            }
            obj.put("valid", 60*1000)
            obj.put("valid_ambient", 2*60*1000)
            obj.put("update_after", 5*1000)
            val msg = obj.toString()
            return msg.toByteArray()
        } catch (jEx: JSONException) {
            jEx.printStackTrace()
        }
        return null
    }

    /**
     * Nothing happens on connection; pushes come from onStateChanged instead.
     */
    override fun onTrackingUpdate() {
    }

    override fun onStateChanged(previous: DataCollector.TrackingState, current: DataCollector.TrackingState) {
        super.onStateChanged(previous, current)
        // Runs after super has stored the new state, so the pushed payload already reflects it.
        notifyListeners()
    }
}
