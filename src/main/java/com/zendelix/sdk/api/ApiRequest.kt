/*
 * Runs a list of HTTP requests in parallel as one logical request and merges their parsed results
 * into one list, either blocking through sync or delivered to a listener through async. Both paths
 * call CoroutineAccessImpl.load, which starts one task per request under a shared SupervisorJob,
 * so cancel stops every pending request together. If any request yields no result, the whole batch
 * is marked failed, the remaining tasks are cancelled and the result is null.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestOperation
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CancellationException

internal class ApiRequest<T, V : ApiResponse<T>> constructor(
        private val baseApi: BaseApi,
        httpClient: OkHttpClient,
        private val requests: List<Request>,
        requestDelegate: RequestDelegate?,
        cachingOptions: CachingOptions,
        objectParser: ObjectParser<V?>
) : BaseRequest<List<T>> {

    /**
     * Child of the module's job, so cancelling the module also cancels this request, while a
     * failing child does not cancel its siblings on its own.
     */
    private val job = SupervisorJob(baseApi.oa.job)

    private val _coroutine = CoroutineAccessImpl(baseApi, job, httpClient, requestDelegate, requests, cachingOptions, objectParser)
    override val coroutine: CoroutineAccess<List<T>>
        get() = _coroutine

    override fun sync(): List<T>? {
        // No requests means an empty result without starting any coroutine.
        if (requests.isEmpty()) {
            return emptyList()
        }

        return try {
            runBlocking(job + baseApi.oa.workDispatcher) {
                _coroutine.load()
            }
        } catch (ignored: CancellationException) {
            null
        } catch (ignored: InterruptedException) {
            null
        } finally {
            // Runs on success, null and exception alike.
            job.complete()
        }
    }

    override fun async(listener: ResultListener<List<T>>?) {
        if (requests.isEmpty()) {
            listener?.onResult(ArrayList())
            return
        }

        baseApi.oa.launch(job + baseApi.oa.responseDispatcher) {
            val result = try {
                _coroutine.load()
            } catch (ignored: CancellationException) {
                null
            } catch (ignored: InterruptedException) {
                null
            }

            // A failure cancels the job itself, so this still reports null for a failed batch,
            // while an outside cancel reports nothing.
            if (!_coroutine.cancelled || _coroutine.failed) {
                listener?.onResult(result)
            }
            job.complete()
        }
    }

    override fun cancel() {
        job.cancel()
    }

    private class CoroutineAccessImpl<T, V : ApiResponse<T>> constructor(
            private val module: BaseApi,
            private val job: Job,
            private val httpClient: OkHttpClient,
            private val requestDelegate: RequestDelegate?,
            private val requests: List<Request>,
            private val cachingOptions: CachingOptions,
            private val objectParser: ObjectParser<V?>
    ) : CoroutineAccess<List<T>> {

        /**
         * Set from worker coroutines when any request returns null.
         */
        var failed: Boolean = false
            private set

        override suspend fun load(): List<T>? {
            val deferredItems = requests
                    .map { request ->
                        module.oa.async(job + module.oa.workDispatcher) {
                            RequestOperation(
                                    httpClient,
                                    requestDelegate,
                                    request,
                                    cachingOptions,
                                    objectParser
                            ).execute()
                                    ?.get()
                                    ?: run {
                                        failed = true

                                        // The whole request is now failed, cancel the next jobs
                                        cancel()

                                        null
                                    }
                        }
                    }

            val mergedList = ArrayList<List<T>>(requests.size)
            // Awaits in request order, so results keep that order: responses [1, 2] and [3]
            // flatten to [1, 2, 3]. Stops early once the batch has failed or been cancelled.
            deferredItems.forEach { deferred ->
                if (failed || cancelled) return null

                deferred.await()?.let {
                    mergedList.add(it)
                } ?: return null
            }

            return when (!failed && !cancelled) {
                true -> mergedList.flatten()
                false -> null
            }
        }

        override fun cancel() {
            job.cancel()
        }

        val cancelled
            get() = job.isCancelled
    }

}
