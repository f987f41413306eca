/*
 * Gives concrete API modules shared plumbing: it builds request URIs from the current
 * configuration, turns them into OkHttp GET, POST, PUT and DELETE requests with JSON bodies and a
 * default Accept header, and wraps those requests in ApiRequest objects that run on the HTTP
 * client and parse responses with Jackson. It also keeps per-subclass key-value state in the
 * owner's DataStore. A typical call path is getBaseUriBuilder, then a createHttp* method, then
 * createBaseRequest.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.DataStore
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import java.util.Locale
import kotlin.jvm.JvmStatic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Base class for api implementations
 *
 *
 * 基于Api 接口的实现的基类
 */
abstract class BaseApi protected constructor(
    @get:JvmName("getOA") val oa: OABase,
    override var configuration: Configuration
) : BaseModule {

    /**
     * Fetched from HttpClientHelper on every read, passing the current configuration and the
     * owner's cache directory; no client is held in this class.
     */
    val httpClient: OkHttpClient
        get() = HttpClientHelper.getHttpClient(
            configuration, oa.cacheDir
        )

    protected val dataStore: DataStore
        get() = oa.dataStore

    protected fun getEncryptedDataStore(): DataStore? = oa.encryptedDataStore

    /**
     * All four store helpers use the runtime subclass name as namespace, so each concrete API
     * class sees only its own keys, while two instances of the same subclass share them.
     */
    protected fun setValue(key: String, value: String?) {
        dataStore.setValue(
            javaClass.name, key, value
        )
    }

    protected fun setValues(keyValuePairs: Map<String, String>) {
        dataStore.setValues(
            javaClass.name, keyValuePairs
        )
    }

    protected fun getValue(key: String): String? {
        return dataStore.getValue(
            javaClass.name, key
        )
    }

    /**
     * Removes every value in this subclass's namespace only, leaving other modules' entries
     * untouched.
     */
    protected fun clearValues() {
        dataStore.clear(
            javaClass.name
        )
    }

    /**
     * Returns a base uri builder with some required query parameters
     *
     *
     * 返回带有一些必需查询参数的基本 uri 构建器
     *
     * @param withProjectInPath `true` if the project id is added to the path
     */
    @JvmOverloads
    fun getBaseUriBuilder(withProjectInPath: Boolean = true): UriBuilder {
        val b = UriBuilder()
        b.scheme("https").authority(
            configuration.apiServer.value
        ).appendPath(
            "api"
        ).appendPath(
            "v2"
        ).appendQueryParameter(
            "key",
            configuration.apiKey
        ).appendQueryParameter(
            "lang", getLanguageFromLocale(
                configuration.locale
            )
        )
        if (withProjectInPath) {
            b.appendPath(
                "project"
            ).appendPath(
                configuration.projectId
            )
        } else {
            b.appendQueryParameter(
                "proj", configuration.projectId
            )
        }
        return b
    }

    /**
     * Returns a uri builder for the portal endpoints.
     *
     *
     * 返回门户端点的 uri 构建器。
     */
    fun getBasePortalUriBuilder(): UriBuilder {
        // Starts from the variant without project segments, so after api and v2 are removed the
        // path is alpportal/<language>, while key and proj stay as query parameters and lang moves
        // from the query into the path.
        val b = getBaseUriBuilder(
            false
        )
        b.removePath("api").removePath("v2").appendPath("alpportal").removeQueryParameter(
            "lang"
        ).appendPath(
            getLanguageFromLocale(
                oa.configuration.locale
            )
        )
        return b
    }

    protected fun <T> createBlockRequest(block: Block<T>): BaseRequest<T> {
        return BlockRequest(
            this, block
        )
    }

    fun <T, V : ApiResponse<T>> createBaseRequest(
        request: Request,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {
        // Single-request convenience: the request is wrapped into a one-element list and handled
        // like the list overload.
        return createBaseRequest(
            CollectionUtils.wrap(
                request
            ), typeReference, cachingOptions
        )
    }

    /**
     * The module's defaultCachingOptions apply when the caller passes null, and responses are
     * parsed into V through the given type reference.
     */
    fun <T, V : ApiResponse<T>> createBaseRequest(
        requests: List<Request>,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> =
        ApiRequest(
            this,
            httpClient,
            requests,
            configuration.requestDelegate,
            cachingOptions
                ?: defaultCachingOptions,
            JacksonObjectParser(
                typeReference
            )
        )

    @JvmOverloads
    protected fun createHttpGet(
        uriBuilder: UriBuilder,
        headers: Map<String, String>? = null
    ): Request {
        return attachHeaders(
            Request.Builder().url(
                uriBuilder.build().toString()
            ),
            headers
        ).build()
    }

    /**
     * The JsonNode and String overloads all funnel into the String-based variant below, which
     * builds the actual request.
     */
    protected fun createHttpPost(uriBuilder: UriBuilder, jsonBody: JsonNode): Request =
        createHttpPost(
            uriBuilder = uriBuilder,
            headers = null,
            jsonBody = jsonBody
        )

    protected fun createHttpPost(
        uriBuilder: UriBuilder,
        headers: Map<String, String>?,
        jsonBody: JsonNode?
    ): Request {
        // If serialisation fails jsonNodeToString returns null, so the request is still sent, with
        // an empty body.
        val stringBody = jsonBody?.let { jsonNodeToString(jsonNode = it) }
        return createHttpPost(
            uriBuilder = uriBuilder,
            headers = headers,
            jsonBody = stringBody
        )
    }

    protected fun createHttpPost(uriBuilder: UriBuilder, jsonBody: String): Request =
        createHttpPost(
            uriBuilder = uriBuilder,
            headers = null,
            jsonBody = jsonBody
        )

    @JvmOverloads
    protected fun createHttpPost(
        uriBuilder: UriBuilder,
        headers: Map<String, String>? = null,
        jsonBody: String? = null
    ): Request {
        // A null body is replaced by an empty string with the JSON media type, so the POST always
        // carries a body, which OkHttp requires for POST.
        val requestBody = jsonBody?.toRequestBody(MEDIA_TYPE_JSON) ?: "".toRequestBody(
            MEDIA_TYPE_JSON
        )
        return attachHeaders(
            Request.Builder().url(
                uriBuilder.build().toString()
            ), headers
        ).post(requestBody)
            .build()
    }

    protected fun createHttpPut(uriBuilder: UriBuilder, jsonBody: JsonNode): Request =
        createHttpPut(
            uriBuilder = uriBuilder,
            headers = null,
            jsonBody = jsonBody
        )

    protected fun createHttpPut(
        uriBuilder: UriBuilder,
        headers: Map<String, String>?,
        jsonBody: JsonNode?
    ): Request {
        val stringBody = jsonBody?.let { jsonNodeToString(jsonNode = it) }
        return createHttpPut(
            uriBuilder = uriBuilder,
            headers = headers,
            jsonBody = stringBody
        )
    }

    protected fun createHttpPut(uriBuilder: UriBuilder, jsonBody: String): Request =
        createHttpPut(
            uriBuilder = uriBuilder,
            headers = null,
            jsonBody = jsonBody
        )

    @JvmOverloads
    protected fun createHttpPut(
        uriBuilder: UriBuilder,
        headers: Map<String, String>? = null,
        jsonBody: String? = null
    ): Request {
        // Same empty-body fallback as for POST, since OkHttp also requires a body for PUT.
        val requestBody = jsonBody?.toRequestBody(MEDIA_TYPE_JSON) ?: "".toRequestBody(
            MEDIA_TYPE_JSON
        )
        return attachHeaders(
            builder = Request.Builder().url(
                uriBuilder.build().toString()
            ),
            headers = headers
        ).put(requestBody).build()
    }

    @JvmOverloads
    protected fun createHttpDelete(
        uriBuilder: UriBuilder,
        headers: Map<String, String>? = null
    ): Request {
        return attachHeaders(
            Request.Builder().delete().url(
                uriBuilder.build()!!.toString()
            ), headers
        ).build()
    }

    private fun attachHeaders(
        builder: Request.Builder,
        headers: Map<String, String>?
    ): Request.Builder {
        // The map lookup is case-sensitive: only a key spelled exactly "Accept" suppresses the
        // default application/json header.
        if (headers?.containsKey("Accept") != true) {
            builder.addHeader(
                "Accept", "application/json"
            )
        }
        if (!headers.isNullOrEmpty()) {
            // addHeader appends rather than replaces, so a caller key such as "accept" is sent
            // alongside the default Accept header.
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }
        }
        return builder
    }

    /**
     * Uses the shared ObjectMapper; on a JsonProcessingException the stack trace is printed and
     * null returned instead of throwing.
     */
    private fun jsonNodeToString(jsonNode: JsonNode?): String? {
        try {
            return ObjectMappers.getSharedMapper().writeValueAsString(jsonNode)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
        }
        return null
    }

    companion object {

        /**
         * Parsed once and reused by every POST and PUT body.
         */
        private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        fun getLanguageFromLocale(locale: Locale): String {
            // Translates some of the language codes that Locale reports into the codes sent to the
            // server, for example "iw" becomes "he"; any other code is passed through unchanged.
            return when (val languageFromLocale = locale.language) {
                "nb" -> "no"
                "iw" -> "he"
                "ji" -> "yi"
                "in" -> "id"
                "hi" -> "in"
                else -> languageFromLocale
            }
        }

    }
}
