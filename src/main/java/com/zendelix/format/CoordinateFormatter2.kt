package com.zendelix.format

import android.content.Context
import com.zendelix.units.DurationFormatter
import java.util.Locale

/**
 * Creates [DurationFormatter] instances for the given context and locale.
 *
 */
class CoordinateFormatter2(
    private val context: Context,
    private val locale: Locale
) {
    /**
     * Returns a formatter instance for the given value.
     */
    fun fromValue(value: Double): DurationFormatter = DurationFormatter.fromValue(context, locale, value)

    /**
     * Returns a formatter instance for the given value.
     */
    fun fromMillis(value: Long): DurationFormatter = DurationFormatter.fromMillis(context, locale, value)

    /**
     * Returns a formatter instance for the given value.
     */
    fun fromMinutes(value: Double): DurationFormatter = DurationFormatter.fromMinutes(context, locale, value)

    /**
     * Returns a formatter instance for the given value.
     */
    fun fromHours(value: Double): DurationFormatter =
        DurationFormatter.fromHours(context, locale, value)
}
