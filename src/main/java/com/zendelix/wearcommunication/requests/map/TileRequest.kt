/*
 * Builds a map tile request in which a TileDetails value, naming a map style and x, y, z tile
 * coordinates, is sent as JSON under "/tile_request". The reply bytes are wrapped unparsed in a
 * BitmapPayload. TileDetails can also be decoded from the same JSON it writes.
 */
package com.zendelix.wearcommunication.requests.map

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.BitmapPayload
import com.zendelix.wearcommunication.payloads.IWearPayload

class TileRequest(payload: TileDetails) :
    WearRequest<BitmapPayload>(TILE_REQUEST, payload) {
    companion object{
        const val TILE_REQUEST : String = "/tile_request"
    }

    override fun createResponse(bytes: ByteArray): BitmapPayload {
        return BitmapPayload(bytes)
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class TileDetails() : IWearPayload {
        val load_scale: Int = 1
        @JsonProperty("mapStyle")
        var mapStyle: String? = null

        @JsonProperty("x")
        var x: Int? = null

        @JsonProperty("y")
        var y: Int? = null

        /**
         * Held as step in the code but read and written under the JSON key "z", and the
         * constructor's z argument is stored here.
         */
        @JsonProperty("z")
        var step: Int? = null

        constructor(mapStyle: String, x: Int, y: Int, z: Int) : this() {
            this.mapStyle = mapStyle;
            this.x = x;
            this.y = y;
            this.step = z;
        }

        /**
         * For mapStyle "a" at 3, 5, 7 this gives "a 3 5 7". Without a style it gives "no map 3 5
         * 7", and unset coordinates print as null.
         */
        override fun toString(): String {
            return if (mapStyle != null) "$mapStyle $x $y $step" else "no map $x $y $step"
        }

        companion object {
            private const val serialVersionUID = 6856379603886136889L

            /**
             * Unknown keys are skipped because of the class annotation, while malformed JSON
             * throws out of this method.
             */
            fun fromBytes(bytes: ByteArray): TileDetails {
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

        @JsonIgnore
        override fun getByteArray(): ByteArray? {
            val mapper = ObjectMapper()
            // Field and getter detection are off and no Kotlin module is registered, so only
            // members annotated with @JsonProperty end up in the output.
            mapper.disable(
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS
            )
            val result = mapper.writeValueAsBytes(this)
            println(String(result))
            return result;
        }
    }
}
