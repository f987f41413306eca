/*
 * Lets a subclass rewrite GET requests and their caching options in modifyRequest before they are
 * passed on. Requests with any other method are forwarded unchanged. The result comes from
 * wrappedDelegate when it is set, otherwise from the RequestHandler.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.logging.Logger

import java.io.InputStream

import okhttp3.Request

abstract class WrapRequestDelegate(
    val wrappedDelegate: RequestDelegate?,
    private val logger: Logger
) : RequestDelegate {

    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream? {
        var modifiedRequest = request
        var modifiedCachingOptions = cachingOptions
        if (request.method == "GET") {
            val pair = modifyRequest(request, cachingOptions)
            modifiedRequest = pair.first
            modifiedCachingOptions = pair.second

            logger.d("WrapRequestDelegate", "intercepted request: ${request.url}, modified to ${modifiedRequest.url}")
        }

        // A null stream from wrappedDelegate also falls back to requestHandler, which is then
        // asked with the same modified request.
        return wrappedDelegate?.request(requestHandler, modifiedRequest, modifiedCachingOptions)
            ?: requestHandler.request(modifiedRequest, modifiedCachingOptions)
    }

    /**
     * Prepares and/or modifies the request and caching options.
     */
    protected abstract fun modifyRequest(request: Request, cachingOptions: CachingOptions): Pair<Request, CachingOptions>
}
