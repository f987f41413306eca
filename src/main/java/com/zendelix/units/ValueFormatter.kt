/*
 * Offers interchangeable number-to-string formatters behind one abstract format method taking a
 * Locale and a Double. The companion factories return a String.format pattern, a DecimalFormat
 * pattern built from digit counts, or an hours-and-minutes formatter, so callers pick a style
 * without knowing the class.
 */
package com.zendelix.units

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.roundToInt

public abstract class ValueFormatter {

    public companion object {

        /**
         * The comma flag adds locale grouping; in Locale.US, oneDecimal turns 1234.56 into
         * 1,234.6.
         */
        @JvmStatic
        public fun integer(): ValueFormatter = pattern("%,.0f")

        @JvmStatic
        public fun oneDecimal(): ValueFormatter = pattern("%,.1f")

        @JvmStatic
        public fun twoDecimals(): ValueFormatter = pattern("%,.2f")

        @JvmStatic
        public fun decimal(minDecimalDigits: Int, maxDecimalDigits: Int): ValueFormatter =
            DecimalValueFormatter(1, minDecimalDigits, maxDecimalDigits)

        /**
         * Zero-pads to two characters, so 5.0 becomes 05.
         */
        @JvmStatic
        public fun paddedInteger(): ValueFormatter = pattern("%02.0f")

        @JvmStatic
        public fun paddedDecimal(): ValueFormatter = DecimalValueFormatter(2, 1, 1)

        @JvmStatic
        public fun hoursMinutes(): ValueFormatter = HoursMinutesFormatter()

        private fun pattern(pattern: String): ValueFormatter = PatternValueFormatter(pattern)

    }

    public abstract fun format(locale: Locale, value: Double): String

    private open class PatternValueFormatter(val pattern: String) : ValueFormatter() {

        override fun format(locale: Locale, value: Double): String = String.format(locale, pattern, value)

    }

    private class HoursMinutesFormatter : PatternValueFormatter("%01d:%02d") {

        /**
         * Reads value as decimal hours: 1.5 gives 1:30, and 1.999 rounds to 60 minutes, which
         * carries into the hours to give 2:00.
         */
        override fun format(locale: Locale, value: Double): String {
            val wholeHours = if (value == 0.0) 0 else value.toInt()
            val rawMinutes = if (value == 0.0) 0 else ((value - wholeHours) * 60).roundToInt()
            val hours = wholeHours + rawMinutes / 60
            val minutes = rawMinutes % 60
            return String.format(locale, pattern, hours, minutes)
        }

    }

    private class DecimalValueFormatter(private val minDigits: Int, private val minDecimalDigits: Int, private val maxDecimalDigits: Int) : ValueFormatter() {

        override fun format(locale: Locale, value: Double): String {
            // Builds # then minDigits zeros, a point, required zeros and optional hashes;
            // paddedDecimal gives #00.0 so 5.3 prints 05.3, and decimal(1, 3) gives #0.0## so 3
            // prints 3.0. The locale's symbols supply the decimal separator.
            val pattern = concat(repeatPattern("#", "0", minDigits), ".")
                    .let { repeatPattern(it, "0", minDecimalDigits) }
                    .let { repeatPattern(it, "#", maxDecimalDigits - minDecimalDigits) }

            return DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale))
                .format(value)
        }

        private fun repeatPattern(s: String, w: String, count: Int): String {
            var result = s
            for (i in count downTo 1) {
                result = concat(result, w)
            }
            return result
        }

        private fun concat(t: String, w: String): String = t + w

    }
}
