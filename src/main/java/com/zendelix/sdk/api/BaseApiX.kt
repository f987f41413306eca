/*
 * Extends the base API plumbing for owners of type OAX and adds a request kind that hands back the
 * raw response stream instead of parsed objects. The stream is wrapped in a one-element
 * ApiResponse by a private parser, so it fits the same ApiRequest machinery, and the result is
 * reduced to a single InputStream.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import java.io.InputStream
import kotlin.jvm.JvmStatic
import okhttp3.Request

/**
 * Base class for api implementations based on [OAX]
 *
 *
 * 基于 [OAX] 的 api 实现的基类
 */
abstract class BaseApiX(oa: OAX, configuration: Configuration) :
    BaseApi(
        oa,
        configuration
    ) {

    /**
     * The cast holds because the only constructor takes an OAX.
     */
    @get:JvmName("getOAX")
    val oax: OAX
        get() = oa as OAX

    protected fun createHttpStreamRequest(
        request: Request,
        cachingOptions: CachingOptions?
    ): BaseRequest<InputStream> {
        // The module's defaultCachingOptions apply when null is passed.
        return createHttpStreamRequest(
            this,
            request,
            cachingOptions
                ?: defaultCachingOptions
        )
    }

    private class StreamWrapper(private val inputStream: InputStream) :
        ApiResponse<InputStream> {

        /**
         * Exposes the stream as a one-element list to satisfy the ApiResponse contract.
         */
        override fun get(): List<InputStream> =
            CollectionUtils.wrap(
                inputStream
            )

    }

    private class StreamObjectParser : ObjectParser<StreamWrapper?> {

        override fun parse(`in`: InputStream?): StreamWrapper? {
            // A missing body yields null rather than a wrapper.
            return if (`in` == null) null else StreamWrapper(
                `in`
            )
        }

    }

    companion object {

        @JvmStatic
        fun createHttpStreamRequest(
            baseApi: BaseApi,
            request: Request,
            cachingOptions: CachingOptions?
        ): BaseRequest<InputStream> {
            // Static so any BaseApi can build a stream request; the list-based ApiRequest is
            // passed to RequestFactory.createSingleResultRequest, which yields a BaseRequest of
            // one InputStream.
            return RequestFactory.createSingleResultRequest(
                ApiRequest(
                    baseApi,
                    baseApi.httpClient,
                    listOf(request),
                    baseApi.configuration.requestDelegate,
                    cachingOptions ?: baseApi.defaultCachingOptions,
                    StreamObjectParser()
                )
            )
        }

    }
}
