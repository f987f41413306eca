/*
 * Builds a content-loading request that carries the session's token. It copies the contents module
 * with token headers, the default caching options and any parameter overrides, then lets the
 * provider build the request for the ids from that module.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.community.authentication.Session

/**
 * Create a request using [Session.getToken], asking for editable data
 * when [editable] is set.
 */
internal class LoadOoisWithTokenRequestBlock(
    private val editable: Boolean,
    private val provider: CommunitySynchronizationApi.OoiRequestProvider<*>,
    private val api: CommunitySynchronizationApi,
    private val ids: List<String>
) : (Session) -> BaseRequest<*> {

    override fun invoke(session: Session): BaseRequest<*> {
        val parameterOverride = mutableMapOf<String, String>()
        if (editable) {
            // Added only when editable is set; otherwise the map stays empty and no edit parameter
            // is overridden.
            parameterOverride["edit"] = "true"
        }

        val contentsModule = api.oa.contents()
            .mutate(
                RequestFactory.createHeaders(session.token),
                parameterOverride,
                api.defaultCachingOptions,
                true
            )

        // The provider decides the request and result type, so the block returns BaseRequest<*>.
        return provider.provideRequest(contentsModule, ids)
    }
}
