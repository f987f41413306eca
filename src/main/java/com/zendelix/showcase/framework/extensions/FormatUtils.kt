package com.zendelix.showcase.framework.extensions

import java.util.Locale

/**
 * Plain number texts for the recorder's developer statistics.
 */
object FormatUtils {

    /** The value with two decimals, for example 1234.57. */
    @JvmStatic
    fun roundTo(value: Number): String = String.format(Locale.US, "%.2f", value.toDouble())
}
