/*
 * Wraps a request and maps its result through to() on every path. Nulls are passed along, so
 * subclasses decide what a missing result becomes. Cancellation goes to the wrapped request.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

internal abstract class TransformOptionalRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    override fun sync(): V? = to(request.sync())

    override fun async(listener: ResultListener<V>?) {
        // The inner request still runs when listener is null; its result is then dropped.
        request.async { result ->
            listener?.onResult(to(result))
        }
    }

    override fun cancel() = request.cancel()

    abstract fun to(result: T?): V?

    private inner class CoroutineAccessImpl : CoroutineAccess<V> {
        override suspend fun load(): V? = this@TransformOptionalRequest.to(request.coroutine.load())

        override fun cancel() = request.coroutine.cancel()
    }

}
