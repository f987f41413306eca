/*
 * Binds each displayable unit to a UnitLabel and to the ValueFormatter that sets its number
 * precision, and renders a value as text for one OutputFormat. Every public format call ends in
 * the six-argument overload. That overload returns the formatted number alone, the unit label
 * alone, a localized hyphen with the label, or the number with the abbreviated label. Only
 * accessibility labels use the spelled-out singular, plural or flexed forms and apply UnitRule
 * entries.
 */
package com.zendelix.units2

import android.content.Context
import com.zendelix.resources.ResourceIds
import com.zendelix.units.OutputFormat
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.units.ValueFormatter
import java.util.Locale

enum class UnitFormat(
    private val unit: UnitLabel,
    private val valueFormat: ValueFormatter,
) {

    MILLIMETER(UnitLabel.MILLIMETER, ValueFormatter.oneDecimal()),
    CENTIMETER(UnitLabel.CENTIMETER, ValueFormatter.oneDecimal()),
    METER(UnitLabel.METER, ValueFormatter.integer()),
    KILOMETER(UnitLabel.KILOMETER, ValueFormatter.oneDecimal()),
    SQUARE_KILOMETER(UnitLabel.SQUARE_KILOMETER, ValueFormatter.twoDecimals()),
    KILOMETERS_PER_HOUR(UnitLabel.KILOMETERS_PER_HOUR, ValueFormatter.oneDecimal()),
    MINUTES_PER_KILOMETER(UnitLabel.MINUTES_PER_KILOMETER, ValueFormatter.hoursMinutes()),
    METERS_PER_MINUTE(UnitLabel.METERS_PER_MINUTE, ValueFormatter.integer()),
    KILOMETERS_PER_MINUTE(UnitLabel.KILOMETERS_PER_MINUTE, ValueFormatter.twoDecimals()),
    INCH(UnitLabel.INCH, ValueFormatter.twoDecimals()),
    FOOT(UnitLabel.FOOT, ValueFormatter.integer()),
    MILE(UnitLabel.MILE, ValueFormatter.oneDecimal()),
    SQUARE_MILE(UnitLabel.SQUARE_MILE, ValueFormatter.twoDecimals()),
    MILES_PER_HOUR(UnitLabel.MILES_PER_HOUR, ValueFormatter.oneDecimal()),
    MINUTES_PER_MILE(UnitLabel.MINUTES_PER_MILE, ValueFormatter.hoursMinutes()),
    FEET_PER_MINUTE(UnitLabel.FEET_PER_MINUTE, ValueFormatter.integer()),
    MILES_PER_MINUTE(UnitLabel.MILES_PER_MINUTE, ValueFormatter.twoDecimals()),
    BEAUFORT(UnitLabel.BEAUFORT, ValueFormatter.integer()),
    DEGREE_CELSIUS(UnitLabel.DEGREE_CELSIUS, ValueFormatter.integer()),
    DEGREE_FAHRENHEIT(UnitLabel.DEGREE_FAHRENHEIT, ValueFormatter.integer()),
    DEGREES(UnitLabel.DEGREES, ValueFormatter.integer()),
    PERCENT(UnitLabel.PERCENT, ValueFormatter.integer());

    /**
     * Grammar switches passed on to UnitLabel.pluralize; they change only ACCESSIBILITY_LABEL
     * output.
     */
    enum class UnitRule {
        FLEXED_FORM_FOR_DISTANCES_IN_GERMAN,
    }

    /**
     * Uses this entry's own ValueFormatter and no rules.
     */
    fun format(context: Context, locale: Locale, outputFormat: OutputFormat, value: Double): String {
        return format(context, locale, outputFormat, valueFormat, value)
    }

    fun formatWithRules(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        value: Double,
        rules: List<UnitRule>,
    ): String {
        // Same as the four-argument format, but the rules reach the accessibility label.
        return format(context, locale, outputFormat, valueFormat, value, rules)
    }

    /**
     * Lets the caller supply a different precision while keeping this entry's label; rules stay
     * empty.
     */
    fun format(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        valueFormat: ValueFormatter,
        value: Double,
    ): String {
        return format(
            context,
            locale,
            outputFormat,
            valueFormat,
            value,
            emptyList()
        )
    }

    fun format(
        context: Context,
        locale: Locale,
        outputFormat: OutputFormat,
        valueFormat: ValueFormatter,
        value: Double,
        rules: List<UnitRule>,
    ): String {
        // Any OutputFormat not listed below falls to the else branch and gets the formatted value
        // inside the abbreviated label.
        return when (outputFormat) {
            OutputFormat.VALUE_ONLY -> formatValue(locale, valueFormat, value)

            // An empty value is inserted into the abbreviated label, and whitespace and control
            // characters at both ends are trimmed, leaving only the unit text.
            OutputFormat.UNIT_ONLY -> applyUnit(context, "").trim { it <= ' ' }

            // The number is ignored here; the localized hyphen string goes where the value would
            // be.
            OutputFormat.NO_VALUE_HYPHEN_WITH_UNIT -> applyUnit(
                context,
                PlaceholderBuilder.ofResource(context, ResourceIds.Strings.noValueHyphen).text
            )

            // The raw value is passed as well as its text, so UnitLabel chooses singular or plural
            // from the number rather than from the formatted string.
            OutputFormat.ACCESSIBILITY_LABEL -> applyUnitWithRules(context, value, formatValue(locale, valueFormat, value), rules)

            else -> applyUnit(context, formatValue(locale, valueFormat, value))
        }
    }

    private fun applyUnit(context: Context, formattedValue: String): String =
        unit.abbreviate(context, formattedValue)

    private fun formatValue(locale: Locale, valueFormat: ValueFormatter, value: Double): String =
        valueFormat.format(locale, value)

    private fun applyUnitWithRules(
        context: Context,
        value: Double,
        formattedValue: String,
        rules: List<UnitRule>,
    ): String = unit.pluralize(context, value, formattedValue, rules)

}
