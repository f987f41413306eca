package com.zendelix.sdk.api.coroutine

import okhttp3.Request
import java.io.InputStream

/**
 * A `RequestDelegate` can decide how to handle an HTTP request and can return a corresponding [InputStream] directly.
 * It returns `null` if the client should proceed with its default behaviour instead.
 *
 * The request delegate can also, but doesn't have to be, the place to also handle caching.
 */
interface RequestDelegate {

    /**
     * Returning null makes the caller fall back to its own network request; the handler lets the
     * delegate issue that request itself.
     */
    fun request(
        requestHandler: RequestHandler,
        request: Request,
        cachingOptions: CachingOptions
    ): InputStream?
}
