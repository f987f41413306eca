/*
 * Runs one Block as a request in three ways: blocking with sync(), launching a coroutine that
 * reports to a listener with async(), or suspending through coroutine.load(). Every path shares
 * one job, a child of baseApi.oa.job. Because of that, cancel() or cancelling the parent stops
 * whichever path is running. load() runs the block on the work dispatcher, and sync() and async()
 * complete the job when done.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A basic implementation for simple requests executed by a [Block] function.
 */
internal class BlockRequest<T>(private val baseApi: BaseApi, block: Block<T>) : BaseRequest<T> {

    /**
     * Cancelling this job sets cancelled to true, which load() and async() both check.
     */
    private val job: CompletableJob = Job(baseApi.oa.job)
    private val _coroutine = CoroutineAccessImpl(baseApi, job, block)
    override val coroutine: CoroutineAccess<T> get() = _coroutine

    override fun sync(): T? {
        try {
            // Blocks the calling thread until load() finishes. Cancellation or interruption ends
            // in null instead of throwing.
            return runBlocking(job + baseApi.oa.workDispatcher) {
                _coroutine.load()
            }
        } catch (e: CancellationException) {
            // safe to ignore
        } catch (e: InterruptedException) {
            // safe to ignore
        } finally {
            // Runs in finally so the job completes whether load() returned or threw.
            job.complete()
        }

        return null
    }

    override fun async(listener: ResultListener<T>?) {
        baseApi.oa.launch(job + baseApi.oa.responseDispatcher) {
            var result: T? = null
            try {
                // If load() throws a cancellation, result stays null, so a reported listener
                // receives null.
                result = _coroutine.load()
            } catch (e: CancellationException) {
                // safe to ignore
            } catch (e: InterruptedException) {
                // safe to ignore
            }
            // a failed request is still reported, even if it was cancelled
            if (!_coroutine.cancelled || _coroutine.failed) {
                listener?.onResult(result)
            }
            job.complete()
        }
    }

    override fun cancel() {
        job.cancel()
    }

    private class CoroutineAccessImpl<T>(
        private val module: BaseApi,
        private val job: Job,
        private val block: Block<T>,
    ) : CoroutineAccess<T> {

        val cancelled: Boolean
            get() = job.isCancelled

        var failed: Boolean = false

        override suspend fun load(): T? {
            var result: T? = null

            withContext(job + module.oa.workDispatcher) {
                result = block.get()
                // If the block returns a value but the job is cancelled, failed stays false, so
                // async() stays silent.
                failed = result == null
            }

            // result == null means an error occurred
            if (failed || cancelled) {
                // Also drops a non-null value when cancel() arrived while the block was running.
                return null
            }

            return result
        }

        override fun cancel() {
            job.cancel()
        }
    }
}
