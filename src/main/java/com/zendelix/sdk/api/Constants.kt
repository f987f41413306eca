package com.zendelix.sdk.api

import com.zendelix.sdk.api.contents.DisplayOption
import kotlin.jvm.JvmStatic

object Constants {

    /**
     * Constants for usage within the module. **Do not try to customize these values.**
     */

    internal const val VERSION = 1
    internal const val LOG_TAG = "OASDK"

    /**
     * Presumably the number of IDs per request, up to ID_REQUEST_MAX_SIZE in total, for example at
     * most 40 blocks of 500.
     */
    internal const val ID_REQUEST_BLOCK_SIZE = 500
    internal const val ID_REQUEST_MAX_SIZE = 20000

    @JvmStatic
    fun ooiRequestBlockSize(displayOption: DisplayOption?): Int = when (displayOption) {
        DisplayOption.SNIPPET -> 50
        // Verbose items are larger, so each block holds half as many as with snippets.
        DisplayOption.VERBOSE -> 25
        else -> 50
    }
}
