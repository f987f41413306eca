package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.contentreach.ContentReachReport

/**
 * Interact with the contentReach service.
 */
public interface ContentReachModule : BaseModule {

    /**
     * Load a content reach report.
     */
    public fun loadReport(id: String): BaseRequest<ContentReachReport>

    /**
     * Load a content reach report.
     */
    public fun loadReport(id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport>

    /**
     * Track one or more project aspects on the contentReach service.
     */
    public fun track(aspects: List<ContentReachAspect>): BaseRequest<Boolean>

    /**
     * Basic data source for the [ContentReachModule].
     */
    public interface DataSource {

        // Receives the default data source alongside the request arguments, so an implementation
        // can handle the call itself or hand it on to the default. The caching options may be
        // null, matching the nullable overloads of the module.
        public fun loadReport(
            defaultDataSource: DataSource?,
            id: String,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentReachReport>
    }
}
