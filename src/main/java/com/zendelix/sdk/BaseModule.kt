package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions

/**
 * The base of every module of the SDK: it carries the [Configuration] its requests are built with
 * and the [CachingOptions] used when a caller passes none.
 */
interface BaseModule {

    /**
     * The configuration of this module; replacing it affects the requests created afterwards.
     */
    var configuration: Configuration

    /**
     * The caching options of this module's requests when a caller passes none.
     */
    val defaultCachingOptions: CachingOptions
}
