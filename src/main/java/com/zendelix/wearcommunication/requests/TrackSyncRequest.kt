/*
 * Builds a track sync request in which a timestamp goes out as a decimal string under
 * "/tracksync". The reply JSON is parsed into a TrackSyncPayload, which is a list of points, each
 * with position, altitude, time and a segment-start flag. Reading and writing both go through
 * Jackson with automatic detection of creators, fields and getters turned off.
 */
package com.zendelix.wearcommunication.requests

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.StringPayload

/**
 * The timestamp is sent as its decimal text, so 42 becomes the string payload "42".
 */
class TrackSyncRequest(timestamp: Long) : WearRequest<TrackSyncRequest.TrackSyncPayload>(
    SYNC_REQUEST,
    StringPayload("$timestamp")
) {
    companion object {
        const val SYNC_REQUEST = "/tracksync"
    }

    override fun createResponse(bytes: ByteArray): TrackSyncPayload {
        // Parse errors from fromBytes are not caught here and reach the caller.
        return TrackSyncPayload.fromBytes(bytes)
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class TrackSyncPayload() : IWearPayload {
        @JsonProperty("points")
        var points: List<TrackSyncPointPayload>? = null

        constructor(points: List<TrackSyncPointPayload>) : this() {
            this.points = points
        }

        companion object {
            private const val serialVersionUID = 1L

            /**
             * A new mapper is built on each call. readValue takes its target type from the
             * declared return type, and any read failure is thrown.
             */
            fun fromBytes(bytes: ByteArray): TrackSyncPayload {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                mapper.disable(
                    MapperFeature.AUTO_DETECT_CREATORS,
                    MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS,
                    MapperFeature.AUTO_DETECT_IS_GETTERS
                )
                return mapper.readValue(bytes)
            }
        }

        /**
         * Unlike fromBytes, this mapper registers no Kotlin module, and JSON write errors are
         * thrown rather than caught.
         */
        override fun getByteArray(): ByteArray? {
            val mapper = ObjectMapper()
            mapper.disable(
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS
            )
            return mapper.writeValueAsBytes(this);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class TrackSyncPointPayload() {
        @JvmField
        @JsonProperty("alt")
        var alt: Double? = null
        @JvmField
        @JsonProperty("segmentStart")
        var segmentStart: Boolean = false
        @JvmField
        @JsonProperty("lat")
        var lat: Double? = null
        @JvmField
        @JsonProperty("lon")
        var lon: Double? = null
        @JvmField
        @JsonProperty("timestamp")
        var timestamp: Long? = null

        constructor(lat: Double, lon: Double, timestamp: Long) : this() {
            this.lat = lat;
            this.lon = lon;
            this.timestamp = timestamp;
        }

        constructor(timestamp: Long) : this() {
            this.timestamp = timestamp;
        }
    }

}
