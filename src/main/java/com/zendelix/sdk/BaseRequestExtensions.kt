@file:JvmName("BaseRequestKt")

package com.zendelix.sdk

import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.api.TransformOptionalRequest
import com.zendelix.sdk.api.TransformRequest

/**
 * Allows you to chain a request to this one.
 */
internal fun <V, T> BaseRequest<T>.chain(generator: (T) -> BaseRequest<V>?): BaseRequest<V> {
    // The original request runs first and the generator receives its result; a null request from
    // the generator is passed on to ChainedRequest as is.
    return object : ChainedRequest<T, V>(this) {
        override fun with(result: T): BaseRequest<V>? {
            return generator(result)
        }
    }
}

/**
 * Allows you to chain a request to this one.
 *
 * Like [chain] but for a request whose result may be null.
 */
internal fun <V, T> BaseRequest<T>.chainOptional(generator: (T?) -> BaseRequest<V>?): BaseRequest<V> {
    // The generator is called even when the first result is null, so it must handle null itself.
    return object : ChainedOptionalRequest<T, V>(this) {
        override fun with(result: T?): BaseRequest<V>? {
            return generator(result)
        }
    }
}

/**
 * Allows you to chain a request to this one.
 *
 * Like [chain] but it keeps the result of the chained request as well as the original one.
 */
internal fun <V, T> BaseRequest<T>.chainCombine(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> {
    return object : ChainedRequest<T, Pair<T, V>>(this) {
        override fun with(result: T): BaseRequest<Pair<T, V>>? {
            // The generator's request is wrapped so its result is paired with the first result;
            // transform may turn that into null.
            return generator(result).transform { Pair(result, it) }
        }
    }
}

/**
 * Allows you to chain a request to this one.
 *
 * Like [chainOptional] but it keeps the result of the chained request as well as the original one.
 */
internal fun <V, T> BaseRequest<T>.chainCombineOptional(generator: (T?) -> BaseRequest<V>): BaseRequest<Pair<T?, V?>> {
    return object : ChainedOptionalRequest<T, Pair<T?, V?>>(this) {
        override fun with(result: T?): BaseRequest<Pair<T?, V?>>? {
            // Both halves of the pair may be null, since the first result is passed through
            // unchecked.
            return generator(result).transformOptional { Pair(result, it) }
        }
    }
}

/**
 * Allows you to transform the result of this request.
 */
internal fun <V, T> BaseRequest<T>.transform(generator: (T) -> V?): BaseRequest<V> {
    // A null from the generator becomes the request's result.
    return object : TransformRequest<T, V>(this) {
        override fun to(result: T): V? {
            return generator(result)
        }
    }
}

/**
 * Allows you to transform the result of this request.
 *
 * Like [transform] but for a request whose result may be null.
 */
internal fun <V, T> BaseRequest<T>.transformOptional(generator: (T?) -> V?): BaseRequest<V> {
    return object : TransformOptionalRequest<T, V>(this) {
        override fun to(result: T?): V? {
            return generator(result)
        }
    }
}

/**
 * Same as [BaseRequest.chain], with the request as the first argument.
 */
@JvmName("chainRequest")
internal fun <V, T> chain(request: BaseRequest<T>, generator: (T) -> BaseRequest<V>?): BaseRequest<V> =
    request.chain(generator)

/**
 * Same as [BaseRequest.chainOptional], with the request as the first argument.
 */
@JvmName("chainOptionalRequest")
internal fun <V, T> chainOptional(request: BaseRequest<T>, generator: (T?) -> BaseRequest<V>?): BaseRequest<V> =
    request.chainOptional(generator)

/**
 * Same as [BaseRequest.transform], with the request as the first argument.
 */
@JvmName("transformRequest")
internal fun <V, T> transform(request: BaseRequest<T>, generator: (T) -> V?): BaseRequest<V> =
    request.transform(generator)

/**
 * Same as [BaseRequest.transformOptional], with the request as the first argument.
 */
@JvmName("transformOptionalRequest")
internal fun <V, T> transformOptional(request: BaseRequest<T>, generator: (T?) -> V?): BaseRequest<V> =
    request.transformOptional(generator)
