package com.zendelix.units

import android.content.Context
import java.util.Locale

/**
 * One duration in milliseconds, formatted as text or as a spoken description.
 */
class TimeFormatter(context: Context, locale: Locale, millis: Long) {

    private val duration = DurationFormatter.fromMillis(context, locale, millis)

    /**
     * The verbose form shows seconds below one minute.
     */
    fun format(verbose: Boolean): String = duration.formatDurationWithUnits(verbose)

    fun formatShort(): String = duration.formatDuration()

    fun getText(withSeconds: Boolean): String = duration.formatDurationWithUnits(withSeconds)

    fun getContentDescription(withSeconds: Boolean): String = duration.formatDurationWords(withSeconds)
}
