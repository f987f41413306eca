/*
 * Defines a request on path "/init_request" that carries an optional WearInitPayload and turns the
 * reply bytes back into a WearInitPayload through its fromBytes.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.WearInitPayload

class InitWearRequest(payload: WearInitPayload?): WearRequest<WearInitPayload>(INIT_REQUEST, payload) {
    companion object {
        const val INIT_REQUEST = "/init_request"
    }

    override fun createResponse(bytes: ByteArray): WearInitPayload  = WearInitPayload.fromBytes(bytes)
}
