/*
 * Serves a value that is either fixed at construction or computed by a Block, through the sync,
 * async and coroutine paths. One cancelled flag is shared by the request and its coroutine
 * accessor, so cancelling through either makes sync and load return null and stops async from
 * calling the listener.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

internal class ResultRequest<T> : BaseRequest<T> {

    private var result: T? = null
    private var lazyResult: Block<T>? = null
    private var cancelled: Boolean = false

    override val coroutine: CoroutineAccess<T> = CoroutineAccessImpl()

    constructor(result: T?) {
        this.result = result
    }

    constructor(lazyResult: Block<T>) {
        this.lazyResult = lazyResult
    }

    override fun sync(): T? {
        // The block is evaluated on every call, not cached. If it returns null, result is used,
        // which is null when the lazy constructor was used.
        return if (!cancelled) (lazyResult?.get() ?: result) else null
    }

    override fun async(listener: ResultListener<T>?) {
        if (!cancelled && listener != null) {
            listener.onResult(lazyResult?.get() ?: result)
        }
    }

    override fun cancel() {
        cancelled = true
    }

    private inner class CoroutineAccessImpl : CoroutineAccess<T> {
        override suspend fun load(): T? {
            return if (!cancelled) (lazyResult?.get() ?: result) else null
        }

        override fun cancel() {
            cancelled = true
        }
    }

}
