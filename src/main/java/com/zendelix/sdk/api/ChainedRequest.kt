package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * A set of two requests where the second request is started after the first
 * was completed successfully.
 *
 * Inheriting classes have to override [ChainedRequest.with].
 */
internal abstract class ChainedRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    private var chainedRequest: BaseRequest<V>? = null

    abstract fun with(result: T): BaseRequest<V>?

    override fun sync(): V? {
        // A null first result ends the chain without calling with().
        val warmupResult = request.sync() ?: return null
        chainedRequest = with(warmupResult)
        return chainedRequest?.sync()
    }

    override fun async(listener: ResultListener<V>?) {
        request.async { warmupResult ->
            if (warmupResult != null) {
                val request = with(warmupResult)
                // Stored first so cancel() can reach the second request once it is running.
                chainedRequest = request
                // A null second request reports null, as sync() returns.
                request?.async(listener) ?: listener?.onResult(null)
            } else {
                // Reports the failed first step, so the listener is called even when no second
                // request starts.
                listener?.onResult(null)
            }
        }
    }

    override fun cancel() {
        request.cancel()
        chainedRequest?.cancel()
    }

    private inner class CoroutineAccessImpl : CoroutineAccess<V> {
        override suspend fun load(): V? {
            val result = request.coroutine.load() ?: return null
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
