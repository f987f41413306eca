package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Returns the OOIs related to a given OOI.
 */
public interface ContentsRelatedModule : BaseModule {

    /**
     * Returns the ids of the related OOIs.
     */
    public fun findIds(query: RelatedQuery): BaseRequest<IdListResponse>

    /**
     * Returns the ids of the related OOIs.
     */
    public fun findIds(query: RelatedQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    /**
     * Returns the related OOIs.
     */
    public fun findOois(query: RelatedQuery): PageableRequest<OoiDetailed>

    /**
     * Returns the related OOIs.
     */
    public fun findOois(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * Returns snippets of the related OOIs.
     */
    public fun findOoiSnippets(query: RelatedQuery): PageableRequest<OoiSnippet>

    /**
     * Returns snippets of the related OOIs.
     */
    public fun findOoiSnippets(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    /**
     * Basic data source for the [ContentsRelatedModule], asked before the remote one.
     */
    public interface DataSource {

        // The default data source is passed in so an implementation can delegate to it.
        public fun loadIds(
            defaultDataSource: DataSource?,
            query: RelatedQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse>
    }
}
