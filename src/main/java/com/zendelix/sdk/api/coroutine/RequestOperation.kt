/*
 * Runs one HTTP request and parses its body into T. execute first offers the request to the
 * optional RequestDelegate, passing it a RequestHandler that calls back into stream. If the
 * delegate returns null, it falls back to stream itself. cancel may run on another thread, and the
 * volatile call and canceled fields let it abort a pending call. I/O failures become a null
 * result.
 */
package com.zendelix.sdk.api.coroutine

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.io.InputStream

internal class RequestOperation<T>(
    internal val httpClient: OkHttpClient,
    internal val requestDelegate: RequestDelegate?,
    internal val request: Request,
    internal val cachingOptions: CachingOptions,
    internal val objectParser: ObjectParser<T?>
) {
    @Volatile private var call: Call? = null
    @Volatile private var canceled = false

    private fun stream(request: Request, cachingOptions: CachingOptions): InputStream? {
        // Tags the request with this operation and its CachingOptions so interceptors can read
        // them by type.
        val okHttpRequest = request
            .newBuilder()
            .tag(this)
            .tag(CachingOptions::class.java, cachingOptions)
            .build()
        val call = httpClient.newCall(okHttpRequest)
        this.call = call
        val response = call.execute()
        // cancel can arrive while execute is blocked, so this is checked after the response
        // arrives.
        if (canceled) {
            response.close()
            throw IOException("Request was cancelled")
        }
        if (!response.isSuccessful) {
            response.close()
            throw IOException("$response")
        }
        // The body stream is returned open; the parser is responsible for closing it.
        return response.body?.byteStream()
    }

    fun cancel() {
        canceled = true
        call?.cancel()
    }

    fun execute(): T? {
        if (canceled) {
            return null
        }
        // Fetch the corresponding stream
        var stream: InputStream? = null
        try {
            stream = requestDelegate?.request(
                createRequestHandler(),
                request,
                cachingOptions,
            )
            // The delegate returned null, so the request goes through the default client path.
            if (stream == null) {
                stream = stream(
                    request,
                    cachingOptions
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
            closeStream(stream)
            return null
        }
        // Parse the stream into the object
        try {
            val result = objectParser.parse(stream)
            // A null result from a non-null stream is treated as a parse failure.
            if (result == null && stream != null) {
                val message = "RequestOperation: failed to parse response of $request"
                println(message)
                // Make sure to remove the broken response from the HTTP cache as well
                CachingInterceptor.removeCachedResponse(
                    httpClient,
                    request,
                )
            }
            return result
        } catch (e: IOException) {
            e.printStackTrace()
            closeStream(stream)
            return null
        }
    }

    private fun createRequestHandler(): RequestHandler {
        return RequestHandler { request, cachingOptions ->
            stream(request, cachingOptions)
        }
    }

    private fun closeStream(stream: InputStream?) {
        try {
            stream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
