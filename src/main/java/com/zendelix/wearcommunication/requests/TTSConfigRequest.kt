/*
 * Defines a request on path "/tts_config_request" that sends a StringPayload and wraps the raw
 * reply bytes in a new StringPayload without parsing them.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.StringPayload

class TTSConfigRequest(payload: StringPayload): WearRequest<StringPayload>(
    TTS_CONFIG_REQUEST, payload) {
    companion object{
        const val TTS_CONFIG_REQUEST : String = "/tts_config_request"
    }

    override fun createResponse(bytes: ByteArray): StringPayload {
        return StringPayload(bytes)
    }
}
