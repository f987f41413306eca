package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * A [BaseRequest] wrapper that transforms the results.
 *
 * @param T the (internal) result-type
 * @param V the final result-type, passed to the outside world
 */
internal abstract class TransformRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    /**
     * A null result from the wrapped request stays null, so to() is only ever applied to a
     * non-null value.
     */
    override fun sync(): V? = request.sync()?.let { this.to(it) }

    /**
     * A null listener still starts the wrapped request; its result is then dropped.
     */
    override fun async(listener: ResultListener<V>?) =
        request.async { result -> listener?.onResult(result?.let { to(it) }) }

    override fun cancel() = request.cancel()

    /**
     * Created once per wrapper, and it delegates to the wrapped request's coroutine access, so
     * loading and cancelling act on the same underlying request.
     */
    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    private inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? = request.coroutine.load()?.let { this@TransformRequest.to(it) }

        override fun cancel() = request.coroutine.cancel()

    }

    /**
     * Converts from the internal type [T] to the external [V]
     */
    abstract fun to(result: T): V?

}
