/*
 * Turns a millisecond duration into localized text in several shapes: placeholder templates,
 * pluralized word phrases, an hours:minutes:seconds clock, a plain minute number, and rounded
 * hour-and-minute phrases that fall back to an unknown-duration string. Instances are built only
 * through the companion factories, which convert minutes or hours to milliseconds first. The
 * template, word and clock methods clamp negative input to zero and split the total the same way,
 * while formatDurationWithPattern splits with TimeUnit and does no clamping.
 */
package com.zendelix.units

import android.content.Context
import com.zendelix.converter.ConverterFactory
import com.zendelix.resources.ResourceIds.QuantityResources
import com.zendelix.resources.ResourceIds.StringResources
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * millis is fixed at construction and each format method reads it afresh, so one instance can be
 * formatted several ways.
 */
class DurationFormatter private constructor(private val context: Context, private val locale: Locale, private val millis: Long) {

    fun formatDuration(): String {
        return formatDurationWithUnits(false)
    }

    /**
     * verbose picks the long templates and a seconds-only template under one minute; otherwise a
     * zero duration reads as zero minutes.
     */
    fun formatDurationWithUnits(verbose: Boolean): String {
        var totalMinutes = ConverterFactory.durationConverter.millisecondsToMinutes(millis).toInt()
        if (totalMinutes < 0)
            totalMinutes = 0

        // For 1,565 minutes: days = 1565 / 1440 = 1.09, truncated to 1; hours = 26 % 24 = 2;
        // minutes = 1565 % 60 = 5, since 1440 + 120 + 5 = 1565.
        val days = (totalMinutes / 1440.0f).toInt()
        val hours = (totalMinutes / 60.0f).toInt() % 24
        val minutes = totalMinutes % 60
        // Seconds come from the raw millis; a negative input gives zero seconds, like the clamped
        // minutes.
        val seconds = if (millis < 0) 0 else ConverterFactory.durationConverter.millisecondsToWholeSeconds(millis) % 60

        // The chosen template's positional {0}, {1}, {2} are renamed to named keys first, so the
        // put calls below fill whichever parts that template holds. Days and hours both zero picks
        // a minute or second template, hours alone picks an hours template, and any days picks one
        // of four day templates by which of hours and minutes are zero.
        val placeholderBuilder: PlaceholderBuilder
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    placeholderBuilder = if (verbose) {
                        PlaceholderBuilder.ofResource(context, StringResources.secondsLong)
                            .replacePlaceholder("{0}", "{value_seconds}")
                    } else {
                        PlaceholderBuilder.ofResource(context, StringResources.minutesShort)
                            .replacePlaceholder("{0}", "{value_minutes}")
                    }
                } else {
                    placeholderBuilder =
                        PlaceholderBuilder.ofResource(context, if (verbose) StringResources.minutesLong else StringResources.minutesShort)
                            .replacePlaceholder("{0}", "{value_minutes}")
                            .replacePlaceholder("{1}", "{value_seconds}")
                }
            } else {
                // With whole hours and no minutes only the short form drops minutes; verbose
                // always uses the hours-and-minutes template.
                placeholderBuilder =
                    PlaceholderBuilder.ofResource(context, if (minutes == 0 && !verbose) StringResources.hoursShort else StringResources.hoursMinutes)
                        .replacePlaceholder("{0}", "{value_hours}")
                        .replacePlaceholder("{1}", "{value_minutes}")
            }
        } else if (hours == 0) {
            placeholderBuilder =
                PlaceholderBuilder.ofResource(context, if (minutes == 0) StringResources.daysOnly else StringResources.daysMinutes)
                    .replacePlaceholder("{0}", "{value_days}")
                    .replacePlaceholder("{1}", "{value_minutes}")
        } else if (minutes == 0) {
            placeholderBuilder =
                PlaceholderBuilder.ofResource(context, StringResources.daysHours)
                    .replacePlaceholder("{0}", "{value_days}")
                    .replacePlaceholder("{1}", "{value_hours}")
        } else {
            placeholderBuilder =
                PlaceholderBuilder.ofResource(context, StringResources.daysHoursMinutes)
                    .replacePlaceholder("{0}", "{value_days}")
                    .replacePlaceholder("{1}", "{value_hours}")
                    .replacePlaceholder("{2}", "{value_minutes}")
        }
        // All four values are put whatever template was chosen; value_seconds is only named by the
        // templates of the under-one-hour branches.
        placeholderBuilder.putDays(days.toString())
        placeholderBuilder.putHours(hours.toString())
        placeholderBuilder.putMinutes(minutes.toString())
        placeholderBuilder.putSeconds(seconds.toString())
        return placeholderBuilder.text
    }

    /**
     * Same split and clamping as formatDurationWithUnits, but each part is a pluralized quantity
     * string and parts are joined by single spaces, leaving out zero hours or minutes after a
     * larger part. Seconds show only in verbose mode and only when days and hours are zero; for
     * 1,565 minutes the result is the days, hours and minutes phrases for 1, 2 and 5.
     */
    fun formatDurationWords(verbose: Boolean): String {
        var totalMinutes = ConverterFactory.durationConverter.millisecondsToMinutes(millis).toInt()
        if (totalMinutes < 0)
            totalMinutes = 0

        val days = (totalMinutes / 1440.0f).toInt()
        val hours = (totalMinutes / 60.0f).toInt() % 24
        val minutes = totalMinutes % 60
        val seconds = if (millis < 0) 0 else ConverterFactory.durationConverter.millisecondsToWholeSeconds(millis) % 60

        return when {
            days == 0 -> {
                when {
                    hours == 0 -> {
                        when {
                            minutes == 0 -> {
                                if (verbose) {
                                    PlaceholderBuilder.ofQuantity(
                                        context,
                                        QuantityResources.seconds,
                                        seconds
                                    ).text
                                } else {
                                    PlaceholderBuilder.ofQuantity(
                                        context,
                                        QuantityResources.minutes,
                                        minutes
                                    ).text
                                }
                            }
                            // Verbose with seconds gives minutes then seconds, such as 1 minute
                            // and 30 seconds; with zero seconds it falls through to minutes alone.
                            verbose && seconds != 0 -> {
                                (PlaceholderBuilder.ofQuantity(context, QuantityResources.minutes, minutes).text
                                        + " " + PlaceholderBuilder.ofQuantity(
                                    context,
                                    QuantityResources.seconds,
                                    seconds
                                ).text)
                            }
                            else -> {
                                PlaceholderBuilder.ofQuantity(
                                    context,
                                    QuantityResources.minutes,
                                    minutes
                                ).text
                            }
                        }
                    }
                    minutes == 0 -> {
                        PlaceholderBuilder.ofQuantity(context, QuantityResources.hours, hours)
                            .text
                    }
                    else -> {
                        (PlaceholderBuilder.ofQuantity(context, QuantityResources.hours, hours).text
                                + " " + PlaceholderBuilder.ofQuantity(
                            context,
                            QuantityResources.minutes,
                            minutes
                        ).text)
                    }
                }
            }
            hours == 0 -> {
                when {
                    minutes == 0 -> {
                        PlaceholderBuilder.ofQuantity(context, QuantityResources.days, days)
                            .text
                    }
                    else -> {
                        (PlaceholderBuilder.ofQuantity(context, QuantityResources.days, days).text
                                + " " + PlaceholderBuilder.ofQuantity(
                            context,
                            QuantityResources.minutes,
                            minutes
                        ).text)
                    }
                }
            }
            minutes == 0 -> {
                (PlaceholderBuilder.ofQuantity(context, QuantityResources.days, days).text
                        + " " + PlaceholderBuilder.ofQuantity(context, QuantityResources.hours, hours).text)
            }
            else -> {
                (
                        PlaceholderBuilder.ofQuantity(context, QuantityResources.days, days).text
                                + " " + PlaceholderBuilder.ofQuantity(context, QuantityResources.hours, hours).text
                                + " " + PlaceholderBuilder.ofQuantity(
                            context,
                            QuantityResources.minutes,
                            minutes
                        ).text
                        )
            }
        }
    }

    /**
     * Hours are not wrapped at 24 or split into days, so 1,565 minutes prints as 26:05 followed by
     * the seconds; a value of 100 or more is printed with all its digits.
     */
    fun formatClock(): String {
        var totalMinutes = ConverterFactory.durationConverter.millisecondsToMinutes(millis).toInt()
        if (totalMinutes < 0)
            totalMinutes = 0

        val hours = (totalMinutes / 60.0f).toInt()
        val minutes = totalMinutes % 60
        val seconds = if (millis < 0) 0 else ConverterFactory.durationConverter.millisecondsToWholeSeconds(millis) % 60
        return StringBuilder().apply {
            append(padTwoDigits(hours))
            append(':')
            append(padTwoDigits(minutes))
            append(':')
            append(padTwoDigits(seconds))
        }.toString()
    }

    /**
     * Prefixes a zero for values up to 9, so 7 becomes "07" and 12 stays "12".
     */
    fun padTwoDigits(i: Int): String {
        val r = i.toString()
        return if (i <= 9) "0$r" else r
    }

    /**
     * Puts the minute count, as returned by the converter without clamping, through the given
     * formatter and into the value template.
     */
    fun formatNumber(format: ValueFormatter): String {
        val value = ConverterFactory.durationConverter.millisecondsToMinutes(millis)
        return PlaceholderBuilder.ofResource(context, StringResources.valueTemplate)
            .putValue(format.format(locale, value))
            .text
    }

    fun formatHoursAndMinutes(): String {
        return formatDurationWithPattern(
            StringResources.zeroHoursMinutes,
            StringResources.hoursMinutesPattern
        )
    }

    fun formatRoundedDuration(): String {
        return formatDurationWithPattern(StringResources.zeroRounded, StringResources.roundedPattern)
    }

    /**
     * Splits millis with TimeUnit, which truncates, so seconds is the remainder after whole hours
     * and minutes. Under one whole minute the zero resource is used as is, so 45,000 ms gives the
     * zero text rather than a rounded minute; otherwise the rounded hours and minutes become a
     * quantity phrase put into the pattern.
     */
    private fun formatDurationWithPattern(zeroResource: Int, patternResource: Int): String {
        var hours = TimeUnit.MILLISECONDS.toHours(millis)
        var minutes =
            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours)
        val seconds = (TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.HOURS.toSeconds(hours)
                - TimeUnit.MINUTES.toSeconds(minutes))
        val durationBuilder: PlaceholderBuilder
        if (hours == 0L && minutes == 0L) {
            durationBuilder = PlaceholderBuilder.ofResource(context, zeroResource)
        } else {
            durationBuilder = PlaceholderBuilder.ofResource(context, patternResource)

            // Round to the next minute if we have more than 30 seconds
            if (seconds > 30) {
                // For 1 h 59 min 45 s, minutes becomes 60, so hours becomes 2 and minutes 0, and
                // the just-hours phrase follows; exactly 30 seconds does not round.
                minutes++
                if (minutes == 60L) {
                    // Also increase the hours count since minutes rolled over
                    hours++

                    // ..and reset the minutes
                    minutes = 0
                }
            }
            val builder: PlaceholderBuilder
            if (hours > 0) {
                if (minutes > 0) {
                    builder =
                        PlaceholderBuilder.ofResource(context, StringResources.hoursAndMinutes)
                            .putFirstQuantity(QuantityResources.hours, hours.toInt())
                            .putSecondQuantity(QuantityResources.minutes, minutes.toInt())
                } else {
                    // just hours
                    builder = PlaceholderBuilder.ofQuantity(
                        context,
                        QuantityResources.hours,
                        hours.toInt()
                    )
                }
            } else {
                // just minutes
                builder = PlaceholderBuilder.ofQuantity(
                    context,
                    QuantityResources.minutes,
                    minutes.toInt()
                )
            }
            durationBuilder.putValueAndUnit(builder.text)
        }
        // The range check uses hours after rounding, so 1000 hours still formats while 1001 does
        // not; a negative input of at least one whole hour has negative hours and gets the unknown
        // text, while a negative input of under one minute truncates to zero and shows the zero
        // text.
        return if (hours.toInt() in 0..1000) {
            durationBuilder.text
        } else {
            // Durations below 0 or over 1000 hours are shown as unknown
            context.getString(StringResources.unknownDuration)
        }
    }

    /**
     * fromValue and fromMinutes both read the value as minutes and fromHours reads hours; the
     * constructor is private, so these three are the only ways to build an instance.
     */
    companion object {

        fun fromMillis(context: Context, locale: Locale, millis: Long): DurationFormatter {
            return DurationFormatter(context, locale, millis)
        }

        fun fromValue(context: Context, locale: Locale, value: Double): DurationFormatter {
            return DurationFormatter(context, locale, ConverterFactory.durationConverter.minutesToMilliseconds(value))
        }

        fun fromMinutes(context: Context, locale: Locale, value: Double): DurationFormatter {
            return DurationFormatter(
                context,
                locale,
                ConverterFactory.durationConverter.minutesToMilliseconds(value)
            )
        }

        fun fromHours(context: Context, locale: Locale, value: Double): DurationFormatter {
            return DurationFormatter(
                context,
                locale,
                ConverterFactory.durationConverter.hoursToMilliseconds(value)
            )
        }
    }
}
