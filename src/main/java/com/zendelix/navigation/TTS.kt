/*
 * Owns one TextToSpeech engine that is created lazily. Texts that arrive before onInit reports
 * success are queued, then spoken in order with the device locale. A failed init drops the queue.
 * shutdown resets every field, so initialize can start a fresh engine afterwards.
 */
package com.zendelix.navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.annotation.StringRes
import java.util.Locale

/**
 * Speaks navigation announcements in the device language, one after the other. Texts given
 * before the engine is ready are spoken once it is.
 */
class TTS(context: Context) : TextToSpeech.OnInitListener {

    private val appContext = context.applicationContext
    private var engine: TextToSpeech? = null
    private var ready = false
    private val pending = mutableListOf<String>()

    /**
     * Repeated calls keep the existing engine; the engine reports back through onInit.
     */
    fun initialize() {
        if (engine == null) {
            engine = TextToSpeech(appContext, this)
        }
    }

    override fun onInit(status: Int) {
        // A callback that arrives after shutdown finds no engine and is ignored.
        val engine = engine ?: return
        ready = status == TextToSpeech.SUCCESS
        if (!ready) {
            pending.clear()
            return
        }
        // The language is set before the queued texts are flushed, so they are spoken in it too.
        engine.language = Locale.getDefault()
        pending.forEach { speakNow(engine, it) }
        pending.clear()
    }

    fun speak(@StringRes textRes: Int) {
        speak(appContext.getString(textRes))
    }

    /** Blank or null texts are skipped. */
    fun speak(text: String?) {
        if (text.isNullOrBlank()) return
        val engine = engine
        if (engine == null || !ready) {
            pending.add(text)
            return
        }
        speakNow(engine, text)
    }

    private fun speakNow(engine: TextToSpeech, text: String) {
        // QUEUE_ADD appends to speech already playing instead of cutting it off. Equal texts get
        // equal utterance ids, for example "navigation-" followed by the hash of "Turn left".
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, UTTERANCE_PREFIX + text.hashCode())
    }

    fun shutdown() {
        engine?.shutdown()
        engine = null
        ready = false
        pending.clear()
    }

    companion object {
        private const val UTTERANCE_PREFIX = "navigation-"
    }
}
