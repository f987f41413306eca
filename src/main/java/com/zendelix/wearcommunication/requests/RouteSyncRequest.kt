/*
 * Builds a route sync request in which the session number is sent as a decimal string under
 * "/routesync". The reply is read as JSON into a RouteSyncPayload, which holds a GeoJSON route and
 * a change counter. RouteSyncPayload can also write itself back to JSON, so the same type works in
 * both directions.
 */
package com.zendelix.wearcommunication.requests

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.StringPayload

import java.io.IOException

class RouteSyncRequest(session: Int) : WearRequest<RouteSyncRequest.RouteSyncPayload>(
    SYNC_REQUEST, StringPayload("$session")
) {
    companion object {
        const val SYNC_REQUEST = "/routesync"
    }

    override fun createResponse(bytes: ByteArray): RouteSyncPayload {
        // fromBytes returns null on any IOException, so this non-null assertion turns unreadable
        // reply bytes into a NullPointerException here rather than returning a null result.
        return RouteSyncPayload.fromBytes(bytes)!!
    }

    /**
     * Unknown JSON keys are skipped instead of failing the read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class RouteSyncPayload() : IWearPayload {
        @JsonProperty("route")
        var route: GeoJsonFeatureCollection? = null

        @JsonProperty("routeChangedCounter")
        var routeChangedCounter: Int = 0

        constructor(route: GeoJsonFeatureCollection?, routeCounter: Int) : this() {
            this.route = route
            this.routeChangedCounter = routeCounter
        }

        companion object {
            // Returns null when the bytes can't be parsed
            @JsonIgnore
            fun fromBytes(bytes: ByteArray): RouteSyncPayload? {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                // Creators, fields, getters and is-getters are bound only when annotated, while
                // setter detection stays on.
                mapper.disable(
                    MapperFeature.AUTO_DETECT_CREATORS,
                    MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS,
                    MapperFeature.AUTO_DETECT_IS_GETTERS
                )
                var payload: RouteSyncPayload? = null
                try {
                    payload =
                        mapper.readValue<RouteSyncPayload>(bytes)
                } catch (e: IOException) {
                    payload = null
                }
                return payload
            }
        }

        /**
         * Uses a plain mapper with default detection and no Kotlin module. A
         * JsonProcessingException is printed and yields null instead of bytes.
         */
        @JsonIgnore
        override fun getByteArray(): ByteArray? {
            val mapper = ObjectMapper()
            try {
                return mapper.writeValueAsBytes(this)
            } catch (e: JsonProcessingException) {
                e.printStackTrace()
            }
            return null;
        }
    }

}
