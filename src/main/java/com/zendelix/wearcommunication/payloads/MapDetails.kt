/*
 * Carries the map style between the phone and the wear device as JSON bytes. getByteArray writes
 * the object and fromBytes reads it back. Each one uses a new ObjectMapper with auto-detection
 * turned off, so only members annotated with JsonProperty are included.
 */
package com.zendelix.wearcommunication.payloads

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * Map style details exchanged with the wear device; only the style is serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class MapDetails(
    style: String,
): IWearPayload {

    @JsonProperty("style") var style = style
    /**
     * innerStep, outerStep and version have no JsonProperty, so they are neither written nor read.
     * After decoding, version keeps its initializer of 1.
     */
    var innerStep = 18
    var outerStep = 3

    var version = 1

    override fun getByteArray(): ByteArray {
        val objectMapper = ObjectMapper().apply {
            disable(
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS,
            )
        }
        return objectMapper.writeValueAsBytes(this)
    }

    companion object {
        fun fromBytes(bytes: ByteArray): MapDetails {
            val receivedMapper = ObjectMapper().apply {
                // Only the reading mapper registers KotlinModule; the writing mapper in
                // getByteArray does not.
                registerModule(KotlinModule())
                disable(
                    MapperFeature.AUTO_DETECT_CREATORS,
                    MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS,
                    MapperFeature.AUTO_DETECT_IS_GETTERS
                )
            }
            val details = receivedMapper.readValue<MapDetails>(bytes)

            /**
             * The steps are not transferred and are always reset to their defaults.
             */
            details.innerStep = 18
            details.outerStep = 3
            return details
        }
    }
}
