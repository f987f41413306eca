/*
 * When the request matcher accepts a request, this transformer adds an rloc query parameter taken
 * from the configured location data source. Requests stay unchanged if the matcher rejects them,
 * if no data source is set, or if it returns no location.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.utils.extensions.rloc
import okhttp3.Request

class RLocRequestTransformer(
    private val requestMatcher: RequestMatcher
) : WrapAndTransformRequestDelegate.RequestTransformer {

    override fun transform(oa: OAX, request: Request): Request {
        if (!requestMatcher.match(request)) {
            return request
        }

        val location = oa.configuration
            .locationDataSource
            ?.queryLocation()

        return attachRLocParameter(request, location)
    }

    private fun attachRLocParameter(request: Request, location: ApiLocation?): Request {
        if (location == null) {
            return request
        }

        // setQueryParameter replaces any rloc value the request already had, so it is never sent
        // twice.
        val rlocValue = location
            .rloc
            .toString()
        return request.newBuilder()
            .url(request.url.newBuilder().setQueryParameter("rloc", rlocValue).build()).build()
    }
}
