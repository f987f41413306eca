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
    fun formatDegrees(value: Double): DurationFormatter = DurationFormatter.fromDegrees(context, locale, value)

    /**
     * Returns a formatter instance for the given value.
     */
    fun formatLong(value: Long): DurationFormatter = DurationFormatter.fromMillis(context, locale, value)

    /**
     * Returns a formatter instance for the given value.
     */
    fun formatDegreesMinutes(value: Double): DurationFormatter = DurationFormatter.fromDegreesMinutes(context, locale, value)

    /**
     * Returns a formatter instance for the given value.
     */
    fun formatDegreesMinutesSeconds(value: Double): DurationFormatter =
        DurationFormatter.fromDegreesMinutesSeconds(context, locale, value)
}
