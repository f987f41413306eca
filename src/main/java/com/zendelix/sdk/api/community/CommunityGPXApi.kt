package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityGPXModule
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

/**
 * Community API for converting tracks between GPX data and server objects; every request is tied
 * to the current user session.
 */
internal class CommunityGPXApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CommunityGPXModule {
    /**
     * A new options object is built on each read, so callers never share or mutate one instance;
     * stale data up to 300 seconds may be served, but a failed refresh is not hidden by stale
     * data.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(300)
            .policy(CachingOptions.Policy.UPDATE)
            .allowStaleDataBeforeFailing(false)
            .build()

    /**
     * Turn a track presented in the [GPXData] format into an ObjectNode and uploads it to the server.
     *
     * @param gpxData The track as a GPXData object.
     */
    override fun importTrack(gpxData: GPXData): BaseRequest<CommunityResult<ObjectNode?>> {
        // Passing null leaves caching to the base request handling, which is where the default
        // options can apply.
        return importTrack(gpxData, null)
    }

    /**
     * Turn a track presented in the [GPXData] format into an ObjectNode and uploads it to the server.
     *
     * @param gpxData The track as a GPXData object.
     */
    override fun importTrack(
        gpxData: GPXData,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<ObjectNode?>> {
        // The body wraps the GPX object under "gpxData" and always marks the result as a tour,
        // whatever the track was.
        val json = ObjectMappers.getSharedMapper().createObjectNode()
        json.putPOJO("gpxData", gpxData)
        json.put("type", OoiType.TOUR.mRawValue)
        // The request is only built once a session exists, because the token is needed for the
        // headers.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createImportTrackRequest(json, session.token),
                    object : TypeReference<Response<ContentsAnswer<ObjectNode?>, ObjectNode?>>() {},
                    cachingOptions
                )
            )
        }
    }

    /**
     * Reads a track from the server and converts it
     * into the [GPXData] format.
     *
     * @param id The Id of the track
     * @param type The type of the Ooi [OoiType]
     */
    override fun exportTrack(id: String, type: OoiType): BaseRequest<CommunityResult<GPXData?>> {
        return exportTrack(id, type, null)
    }

    /**
     * Reads a track from the server and converts it
     * into the [GPXData] format.
     *
     * @param id The Id of the track
     * @param type The type of the Ooi [OoiType]
     */
    override fun exportTrack(
        id: String,
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<GPXData?>> {
        // The type check runs inside the session block, so a session is requested even for types
        // that end in an empty result.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            if (type == OoiType.TRACK || type == OoiType.TOUR) {
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createExportTrackRequest(id, session.token, type),
                        object : TypeReference<Response<ContentsAnswer<GPXData?>, GPXData?>>() {},
                        cachingOptions
                    )
                )
            } else {
                // Only tracks and tours can be exported; other types yield an empty result
                RequestFactory.createResultRequest(null)
            }
        }
    }

    /**
     * Posts to tour/gpxToTrack with the user token as header.
     */
    private fun createImportTrackRequest(json: ObjectNode, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("tour")
            .appendPath("gpxToTrack")

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * The path segment comes from the type's raw value, e.g. a track with id 42 becomes
     * <base>/<type>/42/export/gpx.
     */
    private fun createExportTrackRequest(id: String, userToken: String, type: OoiType): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(id)
            .appendPath("export")
            .appendPath("gpx")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }
}
