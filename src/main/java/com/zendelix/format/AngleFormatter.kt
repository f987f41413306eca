/*
 * Turns a stored angle into a degree Measurement for BaseFormatter, always with the metric unit
 * system; each setter stores the number, calls reset and returns this so calls can be chained.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.units2.Measurement
import com.zendelix.units2.UnitFormat
import com.zendelix.units2.UnitSystem
import java.util.Locale

class AngleFormatter(context: Context, locale: Locale) :
    BaseFormatter(context, locale, UnitSystem.METRIC) {

    private var angle = 0.0

    fun withAngleInt(angle: Int): AngleFormatter {
        return withAngle(angle.toDouble())
    }

    fun withAngle(angle: Double): AngleFormatter {
        this.angle = angle
        reset()
        return this
    }

    override fun toMeasure(): Measurement {
        return Measurement(angle, UnitFormat.DEGREES)
    }
}
