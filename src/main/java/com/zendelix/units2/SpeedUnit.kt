/*
 * Turns a speed given in kilometers per hour into a Measurement in one of seven display units,
 * each tied to its UnitFormat. normalize is the only conversion step: kilometers per hour pass
 * through, and every other unit goes through the speed converter.
 */
package com.zendelix.units2

import com.zendelix.converter.ConverterFactory

enum class SpeedUnit(private val unitLocale: UnitFormat) {

    KILOMETERS_PER_HOUR(UnitFormat.KILOMETERS_PER_HOUR),
    MILES_PER_HOUR(UnitFormat.MILES_PER_HOUR),
    MINUTES_PER_KILOMETER(UnitFormat.MINUTES_PER_KILOMETER),
    MINUTES_PER_MILE(UnitFormat.MINUTES_PER_MILE),
    KILOMETERS_PER_MINUTE(UnitFormat.KILOMETERS_PER_MINUTE),
    MILES_PER_MINUTE(UnitFormat.MILES_PER_MINUTE),
    BEAUFORT(UnitFormat.BEAUFORT),
    ;

    fun measure(value: Double): Measurement {
        return Measurement(normalize(value), this.unitLocale)
    }

    private fun normalize(value: Double): Double {
        return when (this) {
            KILOMETERS_PER_HOUR -> value
            MILES_PER_HOUR -> ConverterFactory.speedConverter.kilometersPerHourToMilesPerHour(value)
            MINUTES_PER_KILOMETER -> ConverterFactory.speedConverter.kilometersPerHourToMinutesPerKilometer(value)
            KILOMETERS_PER_MINUTE -> ConverterFactory.speedConverter.kilometersPerHourToKilometersPerMinute(value)
            MINUTES_PER_MILE -> ConverterFactory.speedConverter.kilometersPerHourToMinutesPerMile(value)
            MILES_PER_MINUTE -> ConverterFactory.speedConverter.kilometersPerHourToMilesPerMinute(value)
            // The Beaufort conversion returns a non-Double, which is widened so it fits
            // Measurement's Double value; UnitFormat.BEAUFORT prints it as an integer.
            BEAUFORT -> ConverterFactory.speedConverter.kilometersPerHourToBeaufort(value).toDouble()
        }
    }

}
