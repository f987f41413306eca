package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Share links and loading of shared objects. A shared object is loaded by its id and a key, with
 * or without its type.
 */
public interface CommunityShareModule : BaseModule {

    /**
     * Load the link to the shared object with the given id if currently shared
     */
    public fun link(id: String): BaseRequest<ShareableObject>

    /**
     * Load the link to the shared object with the given id if currently shared
     *
     * @param id The ooi id
     * @param cachingOptions Caching options
     */
    public fun link(id: String, cachingOptions: CachingOptions?): BaseRequest<ShareableObject>

    /**
     * Load a shared object by its ID, type and shareKey.
     */
    public fun load(id: String, type: OoiType?, shareKey: String): BaseRequest<OoiDetailed>

    /**
     * Load a shared object by its ID, type and share token.
     *
     * @param id The ooi id
     * @param type The ooi type
     * @param shareToken The share token
     * @param cachingOptions Caching options
     */
    public fun load(
        id: String,
        type: OoiType?,
        shareToken: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed>

    /**
     * Load a shared object by its ID and shareKey.
     */
    public fun load(id: String, shareKey: String): BaseRequest<OoiDetailed>

    /**
     * Load a shared object by its ID and share token.
     *
     * @param id The ooi id
     * @param shareToken The share token
     * @param cachingOptions Caching options
     */
    public fun load(
        id: String,
        shareToken: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed>
}
