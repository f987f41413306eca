/*
 * Adapters that widen Int and Float to Double, or take a Date's epoch milliseconds, and then call
 * the formatters' own methods.
 */
package com.zendelix.format

import com.zendelix.units.DateTimeFormatter
import com.zendelix.units.OutputFormat
import java.util.Date

fun ElevationFormatter.formatAltitudeAs(value: Int, format: OutputFormat = OutputFormat.STANDARD): String =
    formatAltitudeAs(value.toDouble(), format)

/**
 * Widening keeps the float's binary value, so 0.1f arrives as 0.10000000149011612.
 */
fun DistanceFormatter.formatValue(value: Float): String = formatValue(value.toDouble())

fun DateFormatter.parseDate(date: Date): DateTimeFormatter = dateFromMillis(date.time)

/** The coordinates in the chosen coordinate type. */
fun CoordinateFormatter.withType(): String = formatCoordinate()
