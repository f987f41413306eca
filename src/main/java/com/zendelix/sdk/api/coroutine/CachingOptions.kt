package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.ObjectCache
import okhttp3.Request

/**
 * Immutable; change a copy through newBuilder(), which keeps every field, including the callback
 * and object cache.
 */
class CachingOptions private constructor(builder: Builder) {

    /**
     * The maximum age (in seconds) of a cached result. This can also be -1 which ignores the maxStale header.
     */
    val maxStale: Int

    /**
     * Defines the behavior of how a cached response is handled
     */
    val policy: Policy

    /**
     * Notified when a request was updated (policies UPDATE and UPDATE_BACKGROUND)
     */
    val updateCallback: UpdateCallback?
    val tag: String?
    val allowStaleDataBeforeFailing: Boolean
    val objectCache: ObjectCache?

    init {
        maxStale = builder.maxStale
        policy = builder.policy
        updateCallback = builder.updateCallback
        tag = builder.tag
        allowStaleDataBeforeFailing = builder.allowStaleDataBeforeFailing
        objectCache = builder.objectCache
    }

    fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Read by CachingInterceptor; any other value is passed through without changing cache
     * control.
     */
    enum class Policy {

        /**
         * Sends a request to the server only if the cached value is older then maxStale.
         *
         * @see [maxStale]
         */
        UPDATE,

        /**
         * returns the cached value and updates the cached value (if older then maxStale) silently
         */
        UPDATE_BACKGROUND,

        /**
         * only returns the cached response, never sends a request to the server
         */
        USE_CACHED_VALUE,

        /**
         * always sends the request to the server
         */
        DONT_CACHE

    }

    /**
     * NOT_MODIFIED is reported only when the server answered 304 to a validation request.
     */
    enum class UpdateResult { UPDATED, NOT_MODIFIED }

    interface UpdateCallback {
        fun onUpdate(updateResult: UpdateResult, request: Request)
    }

    class Builder {
        /**
         * -1 means no max-stale is added, and under UPDATE_BACKGROUND any stale cached response
         * counts as outdated.
         */
        var maxStale = -1
        var policy: Policy = Policy.UPDATE
        var updateCallback: UpdateCallback? = null
        var tag: String? = null
        /**
         * When true, stale data is returned rather than raising an IOException.
         */
        var allowStaleDataBeforeFailing = true
        var objectCache: ObjectCache? = null

        constructor()
        constructor(copy: CachingOptions) {
            maxStale = copy.maxStale
            policy = copy.policy
            updateCallback = copy.updateCallback
            tag = copy.tag
            allowStaleDataBeforeFailing = copy.allowStaleDataBeforeFailing
            objectCache = copy.objectCache
        }

        fun maxStale(maxStale: Int): Builder {
            this.maxStale = maxStale
            return this
        }

        fun policy(policy: Policy): Builder {
            this.policy = policy
            return this
        }

        fun updateCallback(updateCallback: UpdateCallback?): Builder {
            this.updateCallback = updateCallback
            return this
        }

        fun tag(tag: String?): Builder {
            this.tag = tag
            return this
        }

        fun allowStaleDataBeforeFailing(allowStaleDataBeforeFailing: Boolean): Builder {
            this.allowStaleDataBeforeFailing = allowStaleDataBeforeFailing
            return this
        }

        fun objectCache(objectCache: ObjectCache?): Builder {
            this.objectCache = objectCache
            return this
        }

        fun build(): CachingOptions {
            return CachingOptions(this)
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
