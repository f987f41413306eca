package com.zendelix.format

import android.content.Context
import com.zendelix.units.OutputFormat
import com.zendelix.units.ValueFormatter
import com.zendelix.units2.Measurement
import com.zendelix.units2.UnitFormat
import com.zendelix.units2.UnitSystem
import java.util.Locale

/**
 * A formatter which formats a measurement by using different output formats.
 *
 */
abstract class BaseFormatter(private val context: Context, private val locale: Locale, unitSystem: UnitSystem) {
    /**
     * Holds the unit system already resolved for the locale, so subclasses can compare it against
     * concrete constants.
     */
    protected val unitSystem: UnitSystem

    /**
     * Mutable formatting state makes an instance unsuitable for sharing across threads without
     * outside coordination.
     */
    private var format: OutputFormat = OutputFormat.STANDARD

    /**
     * Create a new instance of [BaseFormatter].
     * @param context The context.
     * @param locale The locale.
     * @param unitSystem the unit system or default unit system
     */
    init {
        // Resolution happens once at construction; a later change of locale does not affect an
        // existing formatter.
        this.unitSystem = unitSystem.resolve(locale)
    }

    abstract fun toMeasure(): Measurement

    /**
     * Sets the corresponding output format.
     */
    protected fun setFormat(format: OutputFormat) {
        this.format = format
    }

    /**
     * Resets the formatter to its default values.
     */
    protected open fun reset() {
        // Subclass setters call reset, so setting a new value always drops any format chosen for
        // the previous one.
        format = OutputFormat.STANDARD
    }

    /**
     * Formats the measurement using the current output format (default format: [OutputFormat.STANDARD]).
     */
    fun formatDefault(): String {
        return formatWithRules(emptyList())
    }

    /**
     * Formats the measurement using the current output format and unit rules.
     */
    fun formatWithRules(rules: List<UnitFormat.UnitRule>): String {
        // toMeasure is evaluated on each call, so every format method reflects the current value
        // and settings.
        val measure = toMeasure()
        return measure.unit.formatWithRules(context, locale, format, measure.value, rules)
    }

    /**
     * Formats the measurement using the current output format and the given value format.
     */
    fun formatWithValueFormat(valueFormat: ValueFormatter): String {
        return formatWithValueFormatAndRules(valueFormat, emptyList())
    }

    /**
     * Formats the measurement using the current output format, the given value format and unit rules.
     */
    fun formatWithValueFormatAndRules(valueFormat: ValueFormatter, rules: List<UnitFormat.UnitRule>): String {
        val measure = toMeasure()
        return measure.unit.format(
            context,
            locale,
            format,
            valueFormat,
            measure.value,
            rules
        )
    }

    /**
     * Formats only the value of the measurement (without a related unit).
     */
    fun formatValueOnly(): String {
        return formatWithStyle(OutputFormat.VALUE_ONLY)
    }

    /**
     * Formats only the unit of the measurement (without a related value).
     */
    fun formatUnitOnly(): String {
        return formatWithStyle(OutputFormat.UNIT_ONLY)
    }

    /**
     * Formats the unit with a hyphen in place of the value.
     */
    fun formatHyphenWithUnit(): String {
        return formatWithStyle(OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT)
    }

    /**
     * Returns the value (converted + scaled).
     */
    fun getValue(): Double {
        val measure = toMeasure()
        return measure.value
    }

    /**
     * Passes the style directly, ignoring the stored format and never changing it.
     */
    private fun formatWithStyle(style: OutputFormat): String {
        val measure = toMeasure()
        return measure.unit.format(context, locale, style, measure.value)
    }
}
