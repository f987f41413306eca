/*
 * Builds OkHttp clients from the SDK configuration and a cache directory, and hands out one shared
 * client per distinct set of settings. getHttpClient turns the Configuration into an
 * HttpClientConfig, and get uses that data class as a map key, so equal settings return the same
 * client. On a miss, createHttpClient adds a disk cache, millisecond timeouts and two
 * interceptors.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.Configuration
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

internal object HttpClientHelper {

    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes; getHttpClient always passes this as the cache size.
     */
    private const val DEFAULT_DISK_CACHE_SIZE_BYTES = 25 * 1024 * 1024L

    // One client is created and reused per distinct configuration
    private val httpClientCache: MutableMap<HttpClientConfig, OkHttpClient> = mutableMapOf()

    /**
     * Synchronized on the object, so concurrent callers with equal settings build only one client
     * and the plain map is never accessed concurrently.
     */
    @Synchronized
    private fun get(httpClientConfig: HttpClientConfig): OkHttpClient {
        var httpClient = httpClientCache[httpClientConfig]
        if (httpClient == null) {
            httpClient = createHttpClient(httpClientConfig)
            httpClientCache[httpClientConfig] = httpClient
        }
        return httpClient
    }

    private fun createHttpClient(httpClientConfig: HttpClientConfig): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // A null directory means no disk cache; getHttpClient always passes a non-null directory.
        if (httpClientConfig.cacheDir != null) {
            builder.cache(
                Cache(
                    httpClientConfig.cacheDir,
                    httpClientConfig.cacheSize ?: DEFAULT_DISK_CACHE_SIZE_BYTES
                )
            )
        }
        // A null timeout keeps OkHttp's default for that timeout.
        httpClientConfig.connectTimeout?.let {
            builder.connectTimeout(it, TimeUnit.MILLISECONDS)
        }
        httpClientConfig.readTimeout?.let {
            builder.readTimeout(it, TimeUnit.MILLISECONDS)
        }
        httpClientConfig.writeTimeout?.let {
            builder.writeTimeout(it, TimeUnit.MILLISECONDS)
        }
        // Interceptors run in the order they are added, so default headers are set before
        // CachingInterceptor sees the request.
        builder.addInterceptor(
            DefaultHeaderInterceptor(
                httpClientConfig.deviceLocales,
                httpClientConfig.userAgent,
                httpClientConfig.credentials,
            )
        )
        builder.addInterceptor(CachingInterceptor())
        return builder.build()
    }

    private fun httpClientConfig(configuration: Configuration, cacheDir: File) =
        HttpClientConfig(
            connectTimeout = configuration.connectTimeout,
            readTimeout = configuration.readTimeout,
            writeTimeout = configuration.writeTimeout,
            deviceLocales = configuration.deviceLocales,
            userAgent = configuration.userAgent,
            cacheDir = cacheDir,
            cacheSize = DEFAULT_DISK_CACHE_SIZE_BYTES,
            credentials = configuration.credentials
        )

    /**
     * Equality over all eight fields is the cache key, so changing any one setting creates a new
     * client; entries are never removed from the map.
     */
    private data class HttpClientConfig(
        val writeTimeout: Long?,
        val readTimeout: Long?,
        val connectTimeout: Long?,
        val deviceLocales: List<Locale>,
        val userAgent: String?,
        val cacheDir: File?,
        val cacheSize: Long?,
        val credentials: String?
    )

    @JvmStatic
    fun getHttpClient(configuration: Configuration, cacheDir: File): OkHttpClient {
        return get(httpClientConfig(configuration, cacheDir))
    }
}
