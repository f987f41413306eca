package com.zendelix.format

import android.content.Context
import com.zendelix.units.TimeFormatter
import java.util.Locale

/**
 * Returns a new TimeFormatter per call; nothing is cached.
 */
class DurationFormatterFactory(private val context: Context, private val locale: Locale) {

    fun createDuration(millis: Long): TimeFormatter {
        return TimeFormatter(context, locale, millis)
    }
}
