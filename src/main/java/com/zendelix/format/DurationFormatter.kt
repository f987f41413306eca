/*
 * Builds TimeFormatter objects with this context and locale from milliseconds, whole minutes,
 * whole days or fractional minutes; formatDuration multiplies minutes by 60,000 and truncates
 * toward zero, so 1.5 minutes becomes 90,000 ms.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.units.TimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class DurationFormatter(private val context: Context, private val locale: Locale) {

    fun createDuration(millis: Long): TimeFormatter {
        return TimeFormatter(context, locale, millis)
    }

    fun formatMillis(millis: Long): TimeFormatter = createDuration(millis)

    fun fromMinutes(minutes: Long): TimeFormatter = createDuration(TimeUnit.MINUTES.toMillis(minutes))

    fun fromDays(days: Long): TimeFormatter = createDuration(TimeUnit.DAYS.toMillis(days))

    fun formatDuration(minutes: Double): TimeFormatter = createDuration((minutes * 60_000).toLong())
}
