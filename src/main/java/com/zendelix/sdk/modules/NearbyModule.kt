package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Returns OOIs near a given location.
 */
public interface NearbyModule : BaseModule {

    /**
     * Returns OOI objects for the given query.
     */
    public fun findOois(query: NearbyQuery): PageableRequest<OoiDetailed>

    /**
     * Returns OOI objects for the given query.
     */
    public fun findOois(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * Returns OOI snippet objects for the given query.
     */
    public fun findOoiSnippets(query: NearbyQuery): PageableRequest<OoiSnippet>

    /**
     * Returns OOI snippet objects for the given query.
     */
    public fun findOoiSnippets(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    /**
     * Returns OOI ids for the given query.
     */
    public fun findIds(query: NearbyQuery): BaseRequest<IdListResponse>

    /**
     * Returns OOI ids for the given query.
     */
    public fun findIds(query: NearbyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    /**
     * Basic data source for the [NearbyModule].
     */
    public interface DataSource {

        // Mirrors only the id lookup of the module; the OOI and snippet searches have no
        // counterpart here. The default data source is passed in so an implementation can delegate
        // to it instead of answering the query itself. The caching options may be null, matching
        // the nullable overloads of the module.
        public fun findIds(
            defaultDataSource: DataSource?,
            query: NearbyQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse>
    }
}
