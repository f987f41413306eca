/*
 * Turns a Celsius temperature into a Measurement in Celsius or Fahrenheit; only Fahrenheit goes
 * through the temperature converter.
 */
package com.zendelix.units2

import com.zendelix.converter.ConverterFactory

enum class TemperatureUnit(private val unitLocale: UnitFormat) {

    DEGREE_CELSIUS(UnitFormat.DEGREE_CELSIUS),
    DEGREE_FAHRENHEIT(UnitFormat.DEGREE_FAHRENHEIT),
    ;

    fun measure(value: Double): Measurement {
        return Measurement(normalize(value), this.unitLocale)
    }

    private fun normalize(value: Double): Double {
        return when (this) {
            DEGREE_CELSIUS -> value
            DEGREE_FAHRENHEIT -> ConverterFactory.temperatureConverter.celsiusToFahrenheit(value)
        }
    }

}
