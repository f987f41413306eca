package com.zendelix.showcase.framework.extensions

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.transform

/**
 * Runs this request, builds the next request from its (non-null) result and yields both results
 * as a pair; a null first result ends the chain with null.
 */
fun <V, T> BaseRequest<T>.chain(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> {
    return object : ChainedRequest<T, Pair<T, V>>(this) {
        override fun with(result: T): BaseRequest<Pair<T, V>>? {
            val request = generator(result)
            return request.transform { Pair(result, it) }
        }
    }
}

/**
 * [chain] under the name the live data use.
 */
fun <V, T> BaseRequest<T>.chainPaired(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> = chain(generator)
