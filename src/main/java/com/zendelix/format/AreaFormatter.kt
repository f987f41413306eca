/*
 * Gives BaseFormatter an area Measurement: withArea converts square meters to square kilometers
 * before storing, while setArea stores its argument as is, and toMeasure picks square kilometers
 * for metric and square miles for any other unit system.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.converter.ConverterFactory
import com.zendelix.units2.AreaUnit
import com.zendelix.units2.Measurement
import com.zendelix.units2.UnitSystem
import java.util.Locale

class AreaFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) :
    BaseFormatter(context, locale, unitSystem) {
    private var area = 0.0

    fun withArea(area: Double): AreaFormatter {
        return setArea(ConverterFactory.areaConverter.squareMetersToSquareKilometers(area))
    }

    fun setArea(area: Double): AreaFormatter {
        this.area = area
        reset()
        return this
    }

    override fun toMeasure(): Measurement {
        val kmUnit = if (unitSystem == UnitSystem.METRIC) AreaUnit.SQUARE_KILOMETER
                        else AreaUnit.SQUARE_MILE
        return kmUnit.measure(area)
    }
}
