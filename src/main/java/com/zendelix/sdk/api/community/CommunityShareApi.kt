/*
 * Creates share links and loads objects that others have shared. link sends a GET to
 * link/share/{id}, adds a token only when a session exists, and reads the answer as a
 * ShareableObject. load gets a contents context from mutate, with shareToken under the key
 * "share", and loads the object through it. The shorter overloads pass null type and null caching
 * options.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityShareModule
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import okhttp3.Request

class CommunityShareApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CommunityShareModule {

    /**
     * Shorthand overload that calls the caching variant with null options.
     */
    override fun link(id: String): BaseRequest<ShareableObject> =
        link(id, null)

    override fun link(id: String, cachingOptions: CachingOptions?): BaseRequest<ShareableObject> {
        // A session is optional here. Without one, session?.token is null, and that null goes to
        // createHeaders.
        return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createShareLinkRequest(id, session?.token),
                    object : TypeReference<Response<ContentsAnswer<ShareableObject>, ShareableObject>>() {},
                    cachingOptions
                )
            )
        }
    }

    /**
     * The shareKey given here becomes the shareToken of the full overload.
     */
    override fun load(id: String, shareKey: String): BaseRequest<OoiDetailed> =
        load(id, shareKey, null)

    override fun load(id: String, type: OoiType?, shareKey: String): BaseRequest<OoiDetailed> =
        load(id, type, shareKey, null)

    override fun load(
        id: String,
        type: OoiType?,
        shareToken: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed> {
        // The share token is passed to mutate inside a map under the key "share". loadOoi is then
        // called on the returned context rather than on oa.contents() directly.
        val myContentsContext = oa.contents().mutate(null, mapOf("share" to shareToken), cachingOptions, true)
        return myContentsContext.loadOoi(id, type, cachingOptions)
    }

    /**
     * Delegates with a null type.
     */
    override fun load(
        id: String,
        shareToken: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed> =
        load(id, null, shareToken, cachingOptions)

    // MARK: - Caching

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().build()

    private fun createShareLinkRequest(id: String, token: String?): Request {
        // An id such as abc gives the base URI followed by /link/share/abc.
        val shareLinkUriBuilder = getBaseUriBuilder().appendPath("link").appendPath("share").appendPath(id)
        return createHttpGet(shareLinkUriBuilder, RequestFactory.createHeaders(token))
    }
}
