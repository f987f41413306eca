/*
 * An OkHttp interceptor that reads a CachingOptions tag and a RequestOperation tag from each
 * request, then rewrites the request's cache control to match the chosen policy before passing it
 * down the chain. The UPDATE policy may add a max-stale directive and reports network results
 * through the update callback. UPDATE_BACKGROUND answers from cache first; when the cached copy is
 * stale beyond maxStale, it starts a cloned operation in the background. Callback delivery and
 * background refreshes run in GlobalScope coroutines, so intercept returns without waiting for
 * them. The companion holds the staleness checks and a way to drop a URL from a client's cache.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.OABase
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Holds no state of its own; all per-request settings come from request tags, so one instance can
 * serve every call made on a client.
 */
class CachingInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Declared var because the UPDATE branch may replace it with a copy carrying max-stale;
        // that rebuilt request is also the one handed to the update callback.
        var request = chain.request()

        // The request's untyped tag is cast to the operation that issued it; the operation is only
        // needed by the stale branch of UPDATE_BACKGROUND.
        @Suppress("UNCHECKED_CAST") val operation = request.tag() as RequestOperation<Any>?
        val cachingOptions = if (request.cacheControl.noCache) {
            null
        } else {
            request.tag(CachingOptions::class.java)
        }
        var response: Response
        if (cachingOptions != null) {
            when (cachingOptions.policy) {
                CachingOptions.Policy.UPDATE -> {
                    if (OABase.LOG_HTTP_CACHING) {
                        System.out.println("Found cachingOption with UPDATE policy for request with url " + request.url)
                    }

                    // A value of -1 means no limit was set, so the request keeps its own cache
                    // control; otherwise, for example, maxStale 300 lets OkHttp serve a cached
                    // copy up to 300 seconds past expiry.
                    if (cachingOptions.maxStale != -1) {
                        if (OABase.LOG_HTTP_CACHING) {
                            System.out.println("cachingOption has maxStale for request with url " + request.url)
                        }
                        request = request.newBuilder().cacheControl(CacheControl.Builder().maxStale(cachingOptions.maxStale, TimeUnit.SECONDS).build()).build()
                    } else if (OABase.LOG_HTTP_CACHING) {
                        System.out.println("cachingOption has no maxStale for request with url " + request.url)
                    }
                    response = chain.proceed(request)
                    // With stale data disallowed, a response marked stale and older than maxStale
                    // seconds is closed before the throw so its body is released; for example,
                    // maxStale 60 with an age of 61 s fails.
                    if (!cachingOptions.allowStaleDataBeforeFailing) {
                        if (isStaleResponse(response) && getAgeInSeconds(response) > cachingOptions.maxStale) {
                            response.close()
                            throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                        }
                    }
                    // Only responses that reached the network report an update, since a pure cache
                    // hit has no networkResponse; a 304 means the server confirmed the cached
                    // copy.
                    if (cachingOptions.updateCallback != null && response.isSuccessful && response.networkResponse != null) {
                        response.networkResponse!!
                                .let {
                                    notifyUpdateCallback(
                                            cachingOptions.updateCallback,
                                            if (it.code == 304)
                                                CachingOptions.UpdateResult.NOT_MODIFIED
                                            else
                                                CachingOptions.UpdateResult.UPDATED,
                                            request
                                    )
                                }
                    }
                }
                CachingOptions.Policy.UPDATE_BACKGROUND -> {

                    if (OABase.LOG_HTTP_CACHING) {
                        System
                                .out
                                .println("Found cachingOption with UPDATE_BACKGROUND policy for request with url " + request.url)
                    }

                    // Tries the cache only; with nothing usable cached, OkHttp answers this
                    // cache-only request with an unsuccessful response, which leads to a normal
                    // network fetch below.
                    response = chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
                    if (!response.isSuccessful) {
                        if (OABase.LOG_HTTP_CACHING) {
                            System.out.println("No cached response found for request with url " + request.url)
                        }
                        response = chain.proceed(request)
                        if (response
                                        .isSuccessful && cachingOptions.updateCallback != null) {
                            notifyUpdateCallback(cachingOptions.updateCallback, CachingOptions.UpdateResult.UPDATED, request)
                        }
                    } else if (isStaleResponse(response) && getAgeInSeconds(response) > cachingOptions.maxStale) {
                        if (!cachingOptions.allowStaleDataBeforeFailing) {
                            response.close()
                            throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                        }
                        if (OABase.LOG_HTTP_CACHING) {
                            System
                                    .out
                                    .println(
                                            "Cached response is stale -> requires background update for request with url " + request.url
                                    )
                        }
                        // Starts asynchronously; the stale cached response is returned below
                        // without waiting for the refresh.
                        makeSilentUpdateRequest(operation!!)
                    } else if (OABase.LOG_HTTP_CACHING) {
                        System
                                .out
                                .println("Cached response is not stale -> no background update needed for request with url " + request.url)
                    }
                }
                // Never uses the network, so a cache miss comes back as OkHttp's unsuccessful
                // cache-only response.
                CachingOptions.Policy.USE_CACHED_VALUE -> {
                    response = chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
                }
                CachingOptions.Policy.DONT_CACHE -> {
                    response = chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build())
                }
                else -> {
                    response = chain.proceed(request)
                }
            }
        } else {
            response = chain.proceed(request)
        }
        return response
    }

    /**
     * Clones the operation with the same client, delegate, request and parser, but with options
     * changed to UPDATE and maxStale -1. It then executes the clone on the IO dispatcher inside a
     * GlobalScope coroutine. The outcome is only logged, and a null result counts as failure.
     */
    private fun <T> makeSilentUpdateRequest(other: RequestOperation<T>) {
        val operation = RequestOperation(
                other.httpClient,
                other.requestDelegate,
                other.request,
                other.cachingOptions.newBuilder().maxStale(-1).policy(CachingOptions.Policy.UPDATE).build(),
                other.objectParser
        )

        GlobalScope.launch {
            val response = withContext(Dispatchers.IO) { operation.execute() }

            response?.let {
                println("Background update successful for request: ${operation.request.url}")
            } ?: run {
                if (OABase.LOG_HTTP_CACHING)
                    println("Background update failed for request: ${other.request.url}")
            }
        }
    }

    /**
     * Posts the callback to the Main dispatcher rather than invoking it on the calling network
     * thread; a null callback does nothing.
     */
    private fun notifyUpdateCallback(updateCallback: CachingOptions.UpdateCallback?, updateResult: CachingOptions.UpdateResult, request: Request) {
        updateCallback?.let {
            GlobalScope.launch(Dispatchers.Main) {
                it.onUpdate(updateResult, request)
            }
        }
    }

    companion object {

        /**
         * Walks the cache's URL iterator and removes the first entry whose URL string equals the
         * request's. A client without a cache returns at once, and I/O errors are printed rather
         * than thrown.
         */
        fun removeCachedResponse(httpClient: OkHttpClient, request: Request) {
            try {
                val url = request.url.toString()
                val cache = httpClient.cache ?: return
                val urls = cache.urls()
                while (urls.hasNext()) {
                    if (urls.next() == url) {
                        urls.remove()
                        break
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Whole seconds elapsed since the value receivedResponseAtMillis holds, in milliseconds; for
         * example a difference of 125,900 ms gives 125.
         */
        private fun getAgeInSeconds(staleResponse: Response): Long {
            return (System.currentTimeMillis() - staleResponse.receivedResponseAtMillis) / 1000
        }

        /**
         * Treats a response as stale when any Warning header value contains both "110" and
         * "stale"; with no Warning headers the result is false.
         */
        private fun isStaleResponse(response: Response): Boolean {
            val warnings = response.headers("Warning")
            return warnings.any { it.contains("110") && it.contains("stale") }
        }
    }

}
