package com.zendelix.format

import android.content.Context
import com.zendelix.resources.R
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.units2.Measurement
import com.zendelix.units2.TemperatureUnit
import com.zendelix.units2.UnitSystem
import java.util.Locale

/**
 * A formatter which formats a temperature by using different output formats.
 *
 */
class TemperatureFormatter(private val context: Context, locale: Locale, unitSystem: UnitSystem) : BaseFormatter(
    context,
    locale,
    unitSystem
) {
    /**
     * The stored value is in Celsius, according to the setters.
     */
    private var temperature: Double = 0.0

    /**
     * Formats the corresponding temperature.
     *
     * @return a formatted temperature
     */
    fun formatTemperature(): String {
        // Puts the value, without its unit, into the temperature resource template.
        return PlaceholderBuilder.ofResource(context, R.string.temperature_format)
                .putValue(formatValueOnly()).text
    }

    /**
     * Sets the corresponding temperature.
     *
     * @param temperature the temperature in CELSIUS
     * @return a reference to this formatter
     */
    fun setTemperature(temperature: Int): TemperatureFormatter {
        return setTemperature(temperature.toDouble())
    }

    /**
     * Sets the corresponding temperature.
     *
     * @param temperature the temperature in CELSIUS
     * @return a reference to this formatter
     */
    fun setTemperature(temperature: Double): TemperatureFormatter {
        this.temperature = temperature
        reset()
        return this
    }

    override fun toMeasure(): Measurement {
        // Uses identity comparison against METRIC, so any other resolved system, not only
        // imperial, gives Fahrenheit. The Celsius value itself goes to the unit's measure.
        return (if (unitSystem === UnitSystem.METRIC)
            TemperatureUnit.DEGREE_CELSIUS
        else
            TemperatureUnit.DEGREE_FAHRENHEIT)
            .measure(temperature)
    }

}
