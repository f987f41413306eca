package com.zendelix.format

import android.content.Context
import com.zendelix.units.DateTimeFormatter
import java.text.DateFormatSymbols

class DateFormatter(private val context: Context) {

    fun formatMonthNumber(month: Int): String {
        return DateTimeFormatter.abbreviatedMonth(month)
    }

    /**
     * Returns a month name.
     *
     * @param month 0-based index into the months of [DateFormatSymbols]
     *
     * @return A string with the month name.
     */
    fun monthName(month: Int): String = DateFormatSymbols().months[month]

    fun dateFromMillis(millis: Long): DateTimeFormatter {
        return DateTimeFormatter.of(context, millis)
    }

    /**
     * JvmOverloads lets Java callers omit the format hint.
     */
    @JvmOverloads
    fun parseDate(input: String?, hintDateFormat: String? = null): DateTimeFormatter {
        return DateTimeFormatter.parse(context, input, hintDateFormat)
    }

    /** [parseDate] with its default format hint, the form the screens call. */
    fun parseDateDefault(input: String?): DateTimeFormatter = parseDate(input)
}
