/*
 * Contract for a loader whose suspending load may yield null and which can be cancelled.
 */
package com.zendelix.sdk.api.coroutine

interface CoroutineAccess<T> {
    suspend fun load(): T?

    fun cancel()
}
