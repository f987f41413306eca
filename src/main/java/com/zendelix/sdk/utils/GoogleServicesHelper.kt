/*
 * Picks the Google web client id for the API server in the SDK configuration, which is read from a
 * new OAX on each call. Production and approval each have their own id, while development, other
 * and any unmatched server all get the testing id.
 */
package com.zendelix.sdk.utils

import android.content.Context
import com.zendelix.sdk.OAX

/**
 * Provides the Google web client id matching the configured API server.
 */
internal object GoogleServicesHelper {

    private const val WEB_CLIENT_ID_PRODUCTION = "<production-web-client-id>.apps.googleusercontent.com"
    private const val WEB_CLIENT_ID_APPROVAL = "<approval-web-client-id>.apps.googleusercontent.com"
    private const val WEB_CLIENT_ID_TESTING = "<testing-web-client-id>.apps.googleusercontent.com"

    fun webClientId(context: Context): String {
        val config = OAX(context).configuration

        return when {
            config.apiServer.isProduction -> WEB_CLIENT_ID_PRODUCTION
            config.apiServer.isApproval -> WEB_CLIENT_ID_APPROVAL
            config.apiServer.isDevelopment -> WEB_CLIENT_ID_TESTING
            config.apiServer.isOther -> WEB_CLIENT_ID_TESTING
            else -> WEB_CLIENT_ID_TESTING
        }
    }
}
