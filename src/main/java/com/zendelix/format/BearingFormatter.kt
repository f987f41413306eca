/*
 * Formats a stored whole-degree bearing as the value normalized by CompassDirection, a degree
 * sign, a space and the localized cardinal direction; withDegrees stores the value and returns
 * this, and formatCardinal can be called alone for just the direction text.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.units.CompassDirection
import com.zendelix.units.OutputFormat
import java.util.Locale

class BearingFormatter(private val context: Context, private val locale: Locale) {
    private var degrees = 0

    fun withDegrees(degrees: Int): BearingFormatter {
        this.degrees = degrees
        return this
    }

    fun formatBearing(outputFormat: OutputFormat = OutputFormat.STANDARD): String {
        val bearing = CompassDirection.normalizeDegrees(degrees)

        return String.format(locale, "%s° %s", bearing.toString(), formatCardinal(outputFormat))
    }

    fun formatCardinal(outputFormat: OutputFormat): String {
        return CompassDirection.fromBearing(degrees).format(context, outputFormat)
    }
}
