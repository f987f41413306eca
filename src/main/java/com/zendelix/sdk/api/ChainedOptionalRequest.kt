package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * A set of one or two requests where the second request is started if the first one
 * was completed successfully.
 *
 * Inheriting classes have to override [ChainedOptionalRequest.with].
 */
internal abstract class ChainedOptionalRequest<T, V>(
    private val request: BaseRequest<T>,
) : BaseRequest<V> {

    private var chainedRequest: BaseRequest<V>? = null

    abstract fun with(result: T?): BaseRequest<V>?

    override fun sync(): V? {
        // Unlike ChainedRequest, a null first result is still passed to with(), which decides
        // whether a second request follows.
        chainedRequest = with(request.sync())
        return chainedRequest?.sync()
    }

    override fun async(listener: ResultListener<V>?) {
        request.async { result ->
            val request = with(result)
            // Stored before starting it, so a cancel() arriving meanwhile reaches the second
            // request too.
            chainedRequest = request
            // When with() returns null, the listener gets null, as sync() returns.
            request?.async(listener) ?: listener?.onResult(null)
        }
    }

    override fun cancel() {
        request.cancel()
        // Null until the first request has finished, so an early cancel() only stops the first
        // request.
        chainedRequest?.cancel()
    }

    private inner class CoroutineAccessImpl : CoroutineAccess<V> {
        override suspend fun load(): V? {
            val result = request.coroutine.load()
            chainedRequest = with(result)
            return chainedRequest?.coroutine?.load()
        }

        override fun cancel() {
            request.coroutine.cancel()
            chainedRequest?.coroutine?.cancel()
        }
    }

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()
}
