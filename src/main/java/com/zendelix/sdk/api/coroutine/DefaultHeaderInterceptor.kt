/*
 * Rebuilds every request with an Accept-Language header derived from the device locales, a
 * User-Agent when one was given, and an Authorization value that HeaderHelper computes from the
 * stored credentials and the request's existing header.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.api.HeaderHelper
import java.io.IOException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

class DefaultHeaderInterceptor(
    private val deviceLocales: List<Locale>,
    private val userAgent: String?,
    private val credentials: String?
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        // Because header() replaces rather than appends, any Accept-Language already on the
        // request is overwritten.
        builder.header("Accept-Language", HeaderHelper.acceptedLanguageHeaderValue(deviceLocales))
        if (userAgent != null) {
            builder.header("User-Agent", userAgent)
        }
        val authHeader =
                HeaderHelper.authorizationHeaderValue(credentials, request.header("Authorization"))
        // When HeaderHelper returns null, the request keeps whatever Authorization header it
        // already had.
        if (authHeader != null) {
            builder.header("Authorization", authHeader)
        }
        return chain.proceed(builder.build())
    }
}
