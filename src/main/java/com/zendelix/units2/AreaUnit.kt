/*
 * Turns an area given in square kilometers into a Measurement: square kilometers pass through
 * unchanged, and only square miles go through the area converter.
 */
package com.zendelix.units2

import com.zendelix.converter.ConverterFactory

enum class AreaUnit(private val unitLocale: UnitFormat) {

    SQUARE_KILOMETER(UnitFormat.SQUARE_KILOMETER),
    SQUARE_MILE(UnitFormat.SQUARE_MILE),
    ;

    fun measure(value: Double): Measurement {
        return Measurement(normalize(value), this.unitLocale)
    }

    private fun normalize(value: Double): Double {
        return when (this) {
            SQUARE_KILOMETER -> value
            SQUARE_MILE -> ConverterFactory.areaConverter.squareKilometersToSquareMiles(value)
        }
    }

}
