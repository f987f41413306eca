/*
 * Builds and decodes the reply to a wear init request. The payload holds an optional
 * AuthenticationPayload. getByteArray serializes it with a fresh ObjectMapper that only picks up
 * JsonProperty members, and fromBytes decodes it with a KotlinModule-enabled mapper under the same
 * restriction. A missing auth stays null, and Jackson's default inclusion writes it as a JSON
 * null.
 */
package com.zendelix.wearcommunication.payloads

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * Initial payload sent in response to a wear init request, optionally carrying the user's session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class WearInitPayload : IWearPayload {

    @JsonProperty("auth") var authPayload: AuthenticationPayload? = null

    /**
     * The method is named like a getter, so it is excluded from the JSON explicitly; getter
     * auto-detection is also turned off.
     */
    @JsonIgnore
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

    /**
     * Each of the seven session strings is bound to an explicit JSON name, so renaming a Kotlin
     * property leaves the wire format unchanged. Unknown keys in the input are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AuthenticationPayload {

        @JsonProperty("accountId") var accountId: String? = null
        @JsonProperty("lastLogin") var lastLogin: String? = null
        @JsonProperty("logonOrgId") var logonOrgId: String? = null
        @JsonProperty("token") var token: String? = null
        @JsonProperty("tokenExpiresAt") var tokenExpiresAt: String? = null
        @JsonProperty("userId") var userId: String? = null
        @JsonProperty("username") var username: String? = null
    }

    companion object {
        private const val serialVersionUID = 1L

        fun fromBytes(bytes: ByteArray): WearInitPayload {
            val receivedMapper = ObjectMapper().apply {
                registerModule(KotlinModule())
                disable(
                    MapperFeature.AUTO_DETECT_CREATORS,
                    MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS,
                    MapperFeature.AUTO_DETECT_IS_GETTERS,
                )
            }
            return receivedMapper.readValue(bytes)
        }
    }
}
