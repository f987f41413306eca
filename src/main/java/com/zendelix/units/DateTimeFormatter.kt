/*
 * Wraps an epoch millisecond value with a Context and renders it as ISO GMT strings or as
 * locale-aware text through DateUtils. Instances come only from of or parse, since the constructor
 * is private. parse turns an ISO-like date string into millis, trying a full timestamp pattern
 * before a date-only one and falling back to zero. A companion helper also names abbreviated
 * months for the default locale.
 */
package com.zendelix.units

import android.content.Context
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formatting and parsing of dates and times.
 */
public class DateTimeFormatter private constructor(
    private val context: Context,
    public val millis: Long,
) {

    public companion object {

        /**
         * Expects a Calendar month index, so Calendar.JANUARY is 0; the day is set to 1 before the
         * month so that a current day such as the 31st cannot roll a short month into the next
         * one.
         */
        public fun abbreviatedMonth(month: Int): String {
            val calendar = Calendar.getInstance().clone() as Calendar
            calendar[Calendar.DAY_OF_MONTH] = 1
            calendar[Calendar.MONTH] = month
            val simpleDateFormat = SimpleDateFormat("LLL", Locale.getDefault())
            return simpleDateFormat.format(calendar.time)
        }

        public fun of(context: Context, millis: Long): DateTimeFormatter = DateTimeFormatter(context, millis)

        public fun parse(context: Context, dateString: String?, zoneString: String?): DateTimeFormatter {
            // Stays 0, the epoch, when the string is null, blank or unparseable in both patterns.
            var millis: Long = 0
            if (dateString != null && dateString.trim { it <= ' ' }.isNotEmpty()) {
                var simpleDateFormat: SimpleDateFormat
                try {
                    simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                    // A null zone means GMT; an unknown zone ID also yields GMT from
                    // TimeZone.getTimeZone.
                    simpleDateFormat.timeZone = zoneString?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getTimeZone("GMT")
                    // parse reads from the start and may leave trailing text, so a value like
                    // 2016-10-05T18:12:00Z is accepted with its Z ignored.
                    val date = simpleDateFormat.parse(dateString)
                    if (date != null) {
                        millis = date.time
                    }
                } catch (e: ParseException) {
                    // A date-only value such as 2016-10-05 fails the timestamp pattern and lands
                    // here, giving midnight of that day in the chosen zone.
                    try {
                        simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        simpleDateFormat.timeZone = zoneString?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getTimeZone("GMT")
                        val date = simpleDateFormat.parse(dateString)
                        if (date != null) {
                            millis = date.time
                        }
                    } catch (e1: ParseException) {
                        e1.printStackTrace()
                    } catch (e1: NumberFormatException) {
                        e1.printStackTrace()
                    }
                } catch (e: NumberFormatException) {
                    try {
                        simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        simpleDateFormat.timeZone = zoneString?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getTimeZone("GMT")
                        val date = simpleDateFormat.parse(dateString)
                        if (date != null) {
                            millis = date.time
                        }
                    } catch (e1: ParseException) {
                        e1.printStackTrace()
                    } catch (e1: NumberFormatException) {
                        e1.printStackTrace()
                    }
                }

            }
            return DateTimeFormatter.of(context, millis)
        }

    }

    /**
     * returns the time as ISO 8601 string in GMT
     * eg. 2016-10-05T18:12:00Z
     */
    public val isoDateTime: String
        get() {
            // Locale.US keeps ASCII digits whatever the default locale, and the literal Z holds
            // only because the zone is fixed to GMT.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("GMT")
            return f.format(Date(millis))
        }

    /**
     * returns the date in GMT
     * eg. 2016-10-05
     */
    public fun formatDate(): String {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        f.timeZone = TimeZone.getTimeZone("GMT")
        return f.format(Date(millis))
    }

    /**
     * Formats the date/time based on the current time zone
     * according to the default format for the locale.
     */
    public fun format(): String = formatDateTime()

    public fun format(flags: Int): String = formatDateTime(flags)

    /**
     * Formats the date considering the locale with the given DateUtils flags,
     * by default as a numeric date.
     */
    public fun formatDateTime(flags: Int = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE): String = DateUtils.formatDateTime(context, millis, flags)
}
