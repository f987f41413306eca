package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Load data which are related to the world map.
 */
public interface MapModule : BaseModule {

    /**
     * Load weather alerts for the given bounding box.
     *
     * @return a list of weather alerts as [OoiDetailed] objects
     */
    public fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>>

    /**
     * Load weather alerts for the given bounding box.
     *
     * @return a list of weather alerts as [OoiDetailed] objects
     */
    public fun loadAlerts(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiDetailed>>

    /**
     * Load weather alerts for the given bounding box and return the ids only.
     */
    public fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse>

    /**
     * Load weather alerts for the given bounding box and return the ids only.
     */
    public fun loadAlertsIds(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Load audio guides which was recorded inside the given bounding box.
     */
    public fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>>

    /**
     * Load audio guides which was recorded inside the given bounding box.
     */
    public fun loadAudioGuides(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiDetailed>>

    /**
     * Load audio guide ids which was recorded inside the given bounding box.
     */
    public fun loadAudioGuideIds(query: MapQuery): BaseRequest<IdListResponse>

    /**
     * Load audio guide ids which was recorded inside the given bounding box.
     */
    public fun loadAudioGuideIds(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Load webcams for the given bounding box.
     */
    public fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>>

    /**
     * Load webcams for the given bounding box.
     */
    public fun loadWebcamSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<WebcamSnippet>>

    /**
     * Load image snippets for the given bounding box.
     */
    public fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>>

    /**
     * Load image snippets for the given bounding box.
     */
    public fun loadImageSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ImageSnippet>>
}
