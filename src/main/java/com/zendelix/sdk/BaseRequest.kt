package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * A base interface for requests of the SDK.
 */
public interface BaseRequest<T> {

    /**
     * Synchronously performs this request and returns its result.
     *
     * @return The result of this request.
     */
    public fun sync(): T?

    /**
     * Asynchronously performs this request and passes the result to the given [ResultListener].
     *
     * @param listener The listener that receives the result of this request.
     */
    public fun async(listener: ResultListener<T>?)

    /**
     * Cancels this request.
     *
     * @see [sync]
     * @see [async]
     */
    public fun cancel()

    /**
     * An object to allow suspend function callers to await a [BaseRequest].
     */
    public val coroutine: CoroutineAccess<T>
}
