/*
 * Formats altitude, snow depth and rainfall through one shared DistanceFormatter. That formatter
 * keeps state between calls, so every method first sets the value (setValue for altitude,
 * setCentimeters for snow, setMillimeters for rain) and then the DistanceType before formatting or
 * reading back. Results come as styled text, integer-formatted text, a converted number or a
 * Measurement.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.units2.DistanceType
import com.zendelix.units2.Measurement
import com.zendelix.units2.UnitSystem
import com.zendelix.units.OutputFormat
import com.zendelix.units.ValueFormatter
import java.util.Locale

class ElevationFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) {
    private val formatter = DistanceFormatter(context, locale, unitSystem)

    fun formatAltitude(value: Int): String {
        return formatAltitudeAs(value.toDouble())
    }

    fun formatAltitudeAs(value: Double, format: OutputFormat = OutputFormat.STANDARD): String {
        return formatter.setValue(value)
            .setMeasureType(DistanceType.ALTITUDE)
            .formatWithStyle(format)
            .formatDefault()
    }

    fun altitudeMeasure(value: Double): Measurement {
        return formatter.setValue(value)
            .setMeasureType(DistanceType.ALTITUDE)
            .toMeasure()
    }

    fun formatSnowDepth(value: Int): String {
        return formatSnowDepthValue(value.toDouble())
    }

    /**
     * Snow depth is given in centimeters and printed as whole numbers through
     * ValueFormatter.integer(); snowDepthValue returns the number after the same setup.
     */
    fun formatSnowDepthValue(value: Double): String {
        return formatter.setCentimeters(
            value)
            .setMeasureType(DistanceType.DEPTH_OF_SNOW)
            .formatWithValueFormat(ValueFormatter.integer())
    }

    fun snowDepthValue(value: Double): Double {
        return formatter.setCentimeters(value)
            .setMeasureType(DistanceType.DEPTH_OF_SNOW)
            .getValue()
    }

    /**
     * UNIT_ONLY style asks for just the unit text of snow depth; formatRainfallUnit does the same
     * for rainfall.
     */
    fun formatSnowDepthUnit(): String {
        return formatter.setCentimeters(0.0)
            .setMeasureType(DistanceType.DEPTH_OF_SNOW)
            .formatWithStyle(OutputFormat.UNIT_ONLY)
            .formatDefault()
    }

    fun formatRainfall(value: Double): String {
        return formatter.setMillimeters(value)
            .setMeasureType(DistanceType.DEPTH_OF_RAINFALL)
            .formatWithValueFormat(ValueFormatter.integer())
    }

    fun rainfallValue(value: Double): Double {
        return formatter.setMillimeters(value)
            .setMeasureType(DistanceType.DEPTH_OF_RAINFALL)
            .getValue()
    }

    fun formatRainfallUnit(): String {
        return formatter.setMillimeters(0.0)
            .setMeasureType(DistanceType.DEPTH_OF_RAINFALL)
            .formatWithStyle(OutputFormat.UNIT_ONLY)
            .formatDefault()
    }

    fun formatAltitudeDefault(value: Double): String {
        return formatAltitudeAs(value)
    }
}
