/*
 * Defines a request on path "/map_details_request" that carries an optional MapDetails value and
 * rebuilds a MapDetails from the reply bytes with MapDetails.fromBytes.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.MapDetails

class MapDetailsWearRequest(payload: MapDetails?): WearRequest<MapDetails>(MAP_DETAILS_REQUEST, payload) {
    companion object {
        const val MAP_DETAILS_REQUEST : String = "/map_details_request"
    }

    override fun createResponse(bytes: ByteArray): MapDetails {
        return MapDetails.fromBytes(bytes)
    }
}
