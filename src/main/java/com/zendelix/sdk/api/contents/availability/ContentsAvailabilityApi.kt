/*
 * Fetches the availability entries for one content object of a given type, using a GET request
 * whose path is built from the type and the id. The path is built by createAvailabilityRequest,
 * and the public overloads wrap it into a typed request through the base class. If no caching
 * options are passed, null is forwarded to createBaseRequest.
 */
package com.zendelix.sdk.api.contents.availability

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.contents.ContentsAvailabilityModule
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

class ContentsAvailabilityApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    ContentsAvailabilityModule {

    /**
     * The getter runs on every read, so each access builds a new options object; maxStale gets 24
     * * 3600 = 86400.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(24 * 3600)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    // region Public API

    override fun loadAvailabilities(
        ooiId: String,
        ooiType: OoiType
    ): BaseRequest<List<Availability>> = loadAvailabilities(ooiId, ooiType, null)

    override fun loadAvailabilities(
        ooiId: String,
        ooiType: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<Availability>> {
        // The type reference tells createBaseRequest how to deserialize the response, with
        // Availability as the item type inside ContentsAnswer.
        return createBaseRequest(
            createAvailabilityRequest(ooiId, ooiType),
            object : TypeReference<Response<ContentsAnswer<Availability>, Availability>>() {},
            cachingOptions
        )
    }

    // endregion

    // region Requests

    private fun createAvailabilityRequest(ooiId: String, ooiType: OoiType): Request {
        // For type raw value "poi" and id "42" the path ends in contents/poi/42/availability,
        // below the base URI.
        val builder = getBaseUriBuilder()
            .appendPath("contents")
            .appendPath(ooiType.mRawValue)
            .appendPath(ooiId)
            .appendPath("availability")

        return createHttpGet(builder)
    }

    // endregion
}
