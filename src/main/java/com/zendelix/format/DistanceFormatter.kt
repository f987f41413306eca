package com.zendelix.format

import android.content.Context
import com.zendelix.converter.ConverterFactory
import com.zendelix.resources.R
import com.zendelix.units.OutputFormat
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.units.ValueFormatter
import com.zendelix.units2.DistanceType
import com.zendelix.units2.Measurement
import com.zendelix.units2.UnitFormat
import com.zendelix.units2.UnitSystem
import java.util.Locale

/**
 * A formatter which formats a given distance or offset by using different output formats.
 *
 */
class DistanceFormatter(private val context: Context, private val locale: Locale, unitSystem: UnitSystem)
    : BaseFormatter(context, locale, unitSystem) {
    /**
     * Stored value that toMeasure converts into the display unit.
     */
    private var value: Double = 0.0

    /**
     * Formats an Integer value.
     */
    fun formatInt(value: Int): String {
        return formatValue(value.toDouble())
    }

    /**
     *
     * Formats the elevation including the unit and a precision.
     *
     * @param elevation the elevation
     * @param precision the precision of the rounding
     * @return a formatted string
     */
    fun formatWithStyle(elevation: Double, precision: Double): String {
        return formatValue(elevation, OutputFormat.STANDARD, precision)
    }

    /**
     * Formats the elevation.
     *
     * @param elevation the elevation
     * @param format the output format
     * @param precision the precision of the rounding
     * @return a formatted string
     */
    fun formatValue(
        elevation: Double,
        format: OutputFormat = OutputFormat.STANDARD,
        precision: Double = Double.NaN,
        rules: List<UnitFormat.UnitRule> = emptyList()
    ): String {
        // The order matters: setValue calls reset, which clears format, measure type and
        // precision. Setting the style and precision before setValue would therefore be lost. The
        // measure type ends up as SCALED_DISTANCE.
        return setValue(elevation)
                .formatWithStyle(format)
                .setPrecision(precision)
                .formatWithRules(rules)
    }

    /**
     * Sets the corresponding output format.
     */
    fun formatWithStyle(format: OutputFormat): DistanceFormatter {
        setFormat(format)
        return this
    }

    /**
     * Formats the elevation.
     *
     * @return a formatted string
     */
    fun formatLongDistance(elevation: Double): String {
        // setMeasureType has to come after setValue, because reset restores SCALED_DISTANCE.
        return setValue(elevation).setMeasureType(DistanceType.LONG_DISTANCE).formatDefault()
    }

    /**
     * Formats the elevation.
     *
     * @return a formatted string
     */
    fun formatScaledDistance(elevation: Double): String {
        return setValue(elevation).setMeasureType(DistanceType.SCALED_DISTANCE).formatWithValueFormat(ValueFormatter.integer())
    }

    /**
     * Formats the elevation.
     *
     * @param elevation the elevation
     * @return a formatted string
     */
    fun formatRainfall(elevation: Int): String {
        // Imperial rainfall is shown with one decimal because the converted value is small. Metric
        // rainfall is shown as an integer.
        return setMillimeters(elevation.toDouble())
                .setMeasureType(DistanceType.DEPTH_OF_RAINFALL)
                .formatWithStyle(OutputFormat.VALUE_ONLY)
                .formatWithValueFormat(
                        if (unitSystem.resolve(locale) == UnitSystem.IMPERIAL)
                            ValueFormatter.oneDecimal()
                        else
                            ValueFormatter.integer())
    }

    /**
     * Gets the short distance unit of the unit system.
     *
     * @return The distance unit without surrounding whitespace.
     */
    fun trimmedUnitString(): String {
        // Build the unit 'string' as CharSequence
        val unit = PlaceholderBuilder.ofResource(context,
                when (unitSystem.resolve(locale)) {
                    UnitSystem.IMPERIAL -> R.string.unit_distance_mile_short
                    else -> R.string.unit_distance_kilometer_short
                }).putValue("").text

        // Trim the unit 'string'
        val length = unit.length
        // Trims leading and trailing characters at or below a space, the same test String.trim
        // uses. Scanning from the front stops at the first visible character; scanning from the
        // back then shrinks len until a visible character is found.
        var st = 0
        var len = length - 1
        var startFound = false

        while (st <= len) {
            val c = unit[if (!startFound) st else len]
            val whitespace = c.toChar() <= ' '

            if (!startFound) {
                if (!whitespace) {
                    startFound = true
                } else {
                    st++
                }
            } else if (!whitespace) {
                break
            } else {
                len--
            }
        }
        // For an all-whitespace unit, st runs past len and the result is an empty string.
        return unit.subSequence(st, len + 1).toString()
    }

    /**
     * Formats the elevation.
     *
     * @return a formatted string
     */
    fun formatDefault(elevation: Double): String {
        return formatValue(elevation)
    }

    /**
     * Clears the format, measure type and precision, so those must be set after this call.
     */
    fun setValue(value: Double): DistanceFormatter {
        this.value = value
        reset()
        return this
    }

    /**
     * Converts and sets the corresponding distance value.
     *
     * @return a reference to this formatter
     */
    fun setMillimeters(value: Double): DistanceFormatter {
        return setValue(ConverterFactory.lengthConverter.millimetersToMeters(value))
    }

    /**
     * Converts and sets the corresponding distance value.
     *
     * @return a reference to this formatter
     */
    fun setCentimeters(value: Double): DistanceFormatter {
        return setValue(ConverterFactory.lengthConverter.centimetersToMeters(value))
    }

    /**
     * Converts and sets the corresponding distance value.
     *
     * @return a reference to this formatter
     */
    fun setKilometers(value: Double): DistanceFormatter {
        return setValue(ConverterFactory.lengthConverter.kilometersToMeters(value))
    }

    /**
     * Converts and sets the corresponding distance value.
     *
     * @return a reference to this formatter
     */
    fun setFeet(value: Double): DistanceFormatter {
        return setValue(ConverterFactory.lengthConverter.feetToMeters(value))
    }

    /**
     * Converts and sets the corresponding distance value.
     *
     * @return a reference to this formatter
     */
    fun setMiles(value: Double): DistanceFormatter {
        return setValue(ConverterFactory.lengthConverter.milesToMeters(value))
    }

    /**
     * Resets to SCALED_DISTANCE on every value change.
     */
    private var measureType: DistanceType = DistanceType.SCALED_DISTANCE

    /**
     * Set's the type of the measure.
     *
     * @param type The type of the measure.
     * @return a reference to this formatter
     */
    fun setMeasureType(type: DistanceType): DistanceFormatter {
        this.measureType = type
        return this
    }

    /**
     * The precision used for rounding; [DistanceFormatter.reset] sets it to NaN.
     */
    private var precision: Double = 0.0

    /**
     * Sets the precision of the currently set value.
     *
     * @param delta The precision
     * @return a reference to this formatter
     */
    fun setPrecision(delta: Double): DistanceFormatter {
        this.precision = delta
        return this
    }

    /**
     * The value is converted into the unit chosen by the measure type for this unit system, then
     * scaled and rounded using the type's scale mode and the precision. A NaN precision is passed
     * through as is.
     */
    override fun toMeasure(): Measurement {
        val displayUnit = measureType.toDisplayUnit(unitSystem)
        val convertedValue = displayUnit.convertValue(value)
        return displayUnit.scaleAndRound(measureType.scaleMode(), convertedValue, precision)
    }

    override fun reset() {
        super.reset()
        measureType = DistanceType.SCALED_DISTANCE
        precision = Double.NaN
    }
}
