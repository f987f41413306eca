/*
 * Converts between epoch milliseconds and ISO 8601 text in UTC with a literal Z suffix, with or
 * without milliseconds. Each call builds its own formatter, so no formatter instance is shared
 * between threads.
 */
package com.zendelix.sdk.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic

internal object TimestampUtils {

    @JvmOverloads
    @JvmStatic
    public fun iso8601Timestamp(millis: Long, includeMillis: Boolean = false): String {
        // For 0 this gives 1970-01-01T00:00:00Z, or 1970-01-01T00:00:00.000Z with millis.
        val dateFormat = createIso8601Formatter(includeMillis)
        return dateFormat.format(Date(millis))
    }

    @JvmOverloads
    @JvmStatic
    public fun iso8601Timestamp(includeMillis: Boolean = false): String {
        val dateFormat = createIso8601Formatter(includeMillis)
        return dateFormat.format(Date())
    }

    @JvmStatic
    public fun millisFromIso8601Timestamp(timestamp: String?): Long {
        timestamp ?: return 0
        var millis: Long = 0
        try {
            // Text with a fraction fails this pattern at the dot, so parsing falls back to the
            // millisecond pattern. Null, or text that matches neither pattern, yields 0.
            val dateFormat = createIso8601Formatter(includeMillis = false)
            millis = dateFormat.parse(timestamp)?.time ?: 0
        } catch (e: ParseException) {
            e.printStackTrace()
            try {
                val dateFormat = createIso8601Formatter(includeMillis = true)
                millis = dateFormat.parse(timestamp)?.time ?: 0
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        return millis
    }

    /**
     * The Z is quoted as plain text, so UTC must be set here, or times would be read in the
     * device's time zone.
     */
    private fun createIso8601Formatter(includeMillis: Boolean): DateFormat {
        return SimpleDateFormat(
            if (includeMillis) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.ENGLISH).also { dateFormat ->
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        }
    }

}
