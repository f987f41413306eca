package com.zendelix.sdk.api.requests

import okhttp3.Request

/**
 * Tells whether a request transformer applies to a request.
 */
fun interface RequestMatcher {

    fun match(request: Request): Boolean
}
