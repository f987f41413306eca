/*
 * When the request matcher accepts a request, this transformer adds the active session's token to
 * the Authorization header. A request passes unchanged if there is no session token or if its
 * header already carries a Bearer credential.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import okhttp3.Request

class TokenRequestTransformer(
    private val requestMatcher: RequestMatcher
) : WrapAndTransformRequestDelegate.RequestTransformer {

    override fun transform(oa: OAX, request: Request): Request {
        if (!requestMatcher.match(request)) {
            return request
        }

        val token = oa
            .community()
            .user()
            .getActiveSession()
            ?.token

        return attachUserToken(request, token)
    }

    private fun attachUserToken(request: Request, token: String?): Request {
        if (token == null) {
            return request
        }

        val authHeader = request
            .header("Authorization")

        // If we have a "Bearer xyz" auth header already, we won't attach the session token.
        if (authHeader?.contains("Bearer") == true) {
            return request
        }

        // If the headers built from the token contain no Authorization entry, the request is left
        // as it was.
        val sessionHeader = RequestFactory
            .createHeaders(token)["Authorization"]
            ?: return request

        // Append the session header to an existing auth header
        val joinedHeader = when {
            // An existing credential is kept and joined with a comma. For example, Basic abc
            // becomes Basic abc followed by a comma and the session header.
            authHeader == null -> sessionHeader
            else -> "$authHeader, $sessionHeader"
        }

        return request.newBuilder()
            .header("Authorization", joinedHeader)
            .build()
    }
}
