/*
 * Registers a Firebase push token with the server for the current user session. sendFirebaseToken
 * builds a JSON body of type pushToken plus the token, then hands a callback to
 * createSessionBasedRequest. Once the session is available, that callback either resolves to false
 * or posts the body through getUrlRequest and parses the reply. Responses are never cached,
 * because defaultCachingOptions uses the DONT_CACHE policy.
 */
package com.zendelix.sdk.api.pushnotification

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.EmptyAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.PushNotificationModule
import com.zendelix.sdk.objects.community.CommunityResult
import okhttp3.Request

public class PushNotificationApi(
    private val oax: OAX,
    configuration: Configuration,
) : BaseApi(oax, configuration),
    PushNotificationModule {

    override fun sendFirebaseToken(firebaseToken: String): BaseRequest<CommunityResult<Boolean>> {
        val body = ObjectMappers.getSharedMapper().createObjectNode().apply {
            put("type", "pushToken")
            put("token", firebaseToken)
        }

        return RequestFactory.createSessionBasedRequest(oax) {
            val token = it.token

            // Without a session token the call resolves to false at once and sends nothing to the
            // server.
            if (token == null) {
                RequestFactory.createResultRequest(false)
            } else {
                RequestFactory.createSingleResultRequest(createBaseRequest(getUrlRequest(token, body), object : TypeReference<Response<EmptyAnswer, Boolean>>() {}, defaultCachingOptions))
            }
        }
    }

    override val defaultCachingOptions: CachingOptions get() = CachingOptions.builder()
        .policy(CachingOptions.Policy.DONT_CACHE)
        .build()

    private fun getUrlRequest(sessionToken: String, tokenJson: ObjectNode): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pushnotification")
            .appendPath("token")

        // Add session token parameter
        uriBuilder.appendQueryParameter("token", sessionToken)

        // The session token is sent both as the token query parameter and in headers built from
        // it, and the request is a POST to pushnotification/token with the JSON body.
        return createHttpPost(
            uriBuilder = uriBuilder,
            headers = RequestFactory.createHeaders(sessionToken),
            jsonBody = tokenJson,
        )
    }
}
