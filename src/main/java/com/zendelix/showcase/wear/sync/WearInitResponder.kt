/*
 * Answers a wear init request with the phone's login state. sendInitResponse starts an auto-login,
 * and from its callback respondWithSession builds a WearInitPayload and sends it through the given
 * RequestHandler as the response to the original DataPackage. When a session is present, it is
 * copied into the payload's authentication part; otherwise an empty payload is sent back.
 */
package com.zendelix.showcase.wear.sync

import android.content.Context
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.WearInitPayload
import kotlin.jvm.JvmStatic

class WearInitResponder {
    companion object {
        @JvmStatic
        fun sendInitResponse(
            requestPackage: DataPackage,
            requestHandler: RequestHandler,
            context: Context
        ) {
            // The response is sent only from this callback, which captures requestPackage and
            // requestHandler for later use.
            OAX(context)
                .communityX()
                .user()
                .autoLogin()
                .async { result: LoginResult? ->
                    respondWithSession(requestHandler, requestPackage, result)
                }
        }

        private fun respondWithSession(
            requestHandler: RequestHandler,
            requestPackage: DataPackage,
            result: LoginResult?
        ) {
            val initPayload = WearInitPayload()
            // Without a session the response carries no authentication data
            val session = result?.session
            if (session == null) {
                requestHandler.sendResponse(requestPackage, initPayload)
                return
            }
            // Copies the seven session fields one to one, so the watch receives them under the
            // JSON names declared in AuthenticationPayload.
            val authPayload = WearInitPayload.AuthenticationPayload().apply {
                token = session.token
                username = session.username
                userId = session.userId
                accountId = session.accountId
                logonOrgId = session.logonOrgId
                lastLogin = session.lastLogin
                tokenExpiresAt = session.tokenExpiresAt
            }
            initPayload.authPayload = authPayload
            requestHandler.sendResponse(requestPackage, initPayload)
        }

    }
}
