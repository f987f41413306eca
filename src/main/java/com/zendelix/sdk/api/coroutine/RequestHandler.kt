package com.zendelix.sdk.api.coroutine

import okhttp3.Request
import java.io.InputStream

/** Request handler given to [RequestDelegate] implementations to handle the given request. */
fun interface RequestHandler {
    /**
     * Implementations may return null when there is no response body.
     */
    fun request(request: Request, cachingOptions: CachingOptions): InputStream?
}
