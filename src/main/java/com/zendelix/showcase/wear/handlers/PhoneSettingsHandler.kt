/*
 * Serves the phone's settings to the wear app as a JSON payload and stores the text-to-speech flag
 * that the wear app sends. The first call that needs settings creates TrackingSettings and
 * registers this object for preference changes. After that, any change to a preference calls
 * notifyListeners.
 */
package com.zendelix.showcase.wear.handlers

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.format.FormatterFactory
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.units2.UnitSystem
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import org.json.JSONException
import org.json.JSONObject

class PhoneSettingsHandler : WearDataProvider(MODEL_ID), SharedPreferences.OnSharedPreferenceChangeListener {

    private var settings: TrackingSettings? = null

    override fun getPayload(context: Context): ByteArray? {
        val settings = getSettings(context)
        return try {
            val jsonObject = JSONObject()
            jsonObject.put("modelId", name)
            // imperial_units is true only when the formatter resolves to UnitSystem.IMPERIAL,
            // while tts is sent as the string "1" or "0" rather than a boolean.
            jsonObject.put("imperial_units", FormatterFactory.FACTORY.create(context).resolveUnitSystem() == UnitSystem.IMPERIAL)
            jsonObject.put("tts", if (settings.isTtsEnabled()) "1" else "0")
            jsonObject.toString().toByteArray()
        } catch (e: JSONException) {
            e.printStackTrace()
            // On a JSON error no payload is produced and the caller receives null.
            null
        }
    }

    // Handle request to store if TTS on phone is allowed
    fun handleRequest(requestPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        // Only the exact string "1" enables TTS; any other payload disables it, and the reply
        // echoes the value just stored.
        val enabled = StringPayload(requestPackage.payload).string == "1"
        getSettings(context).setTtsEnabled(enabled)
        requestHandler.sendResponse(requestPackage, StringPayload(if (enabled) "1" else "0"))
    }

    private fun getSettings(context: Context): TrackingSettings {
        // Registration sits in the same branch that creates the settings, so it happens once per
        // handler instance.
        var settings = settings
        if (settings == null) {
            settings = TrackingSettings(context).also { this.settings = it }
            TrackingSettings.registerListener(context, this)
        }
        return settings
    }

    // SharedPreferences.OnSharedPreferenceChangeListener

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        notifyListeners()
    }

    companion object {
        const val MODEL_ID = "phone_settings"
    }
}
