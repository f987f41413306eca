package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Module for importing and exporting GPX data
 */
public interface CommunityGPXModule : BaseModule {

    /**
     * Import given GPXData and create a new tour or track
     *
     * @param gpxData GPXData object
     */
    public fun importTrack(
        gpxData: GPXData,
    ): BaseRequest<CommunityResult<ObjectNode?>>

    /**
     * Import given GPXData and create a new tour or track
     *
     * @param gpxData GPXData object
     * @param cachingOptions Caching options
     */
    public fun importTrack(
        gpxData: GPXData,
        cachingOptions: CachingOptions?,
    ): BaseRequest<CommunityResult<ObjectNode?>>

    /**
     * Export the tour or track with the given id as GPXData
     *
     * @param id OoiId
     * @param type OoiType
     */
    public fun exportTrack(
        id: String,
        type: OoiType,
    ): BaseRequest<CommunityResult<GPXData?>>

    /**
     * Export the tour or track with the given id as GPXData
     *
     * @param id OoiId
     * @param type OoiType
     * @param cachingOptions Caching options
     */
    public fun exportTrack(
        id: String,
        type: OoiType,
        cachingOptions: CachingOptions?,
    ): BaseRequest<CommunityResult<GPXData?>>
}
