/*
 * Rounds a distance already expressed in this entry's small unit and decides whether to show it in
 * the next larger unit. convertValue first turns meters into that small unit, and scaleAndRound
 * then returns a Measurement whose isScaled flag records which of the two UnitFormats was chosen.
 * scaleFactor is how many small units make one larger unit.
 */
package com.zendelix.units2

import com.zendelix.converter.ConverterFactory
import kotlin.math.round

enum class ScaledDistance(
    private val scaleFactor: Double,
    private val originalUnit: UnitFormat,
    private val scaledUnit: UnitFormat,
) {

    MILLIMETER(1_000.0, UnitFormat.MILLIMETER, UnitFormat.METER),
    CENTIMETER(100.0, UnitFormat.CENTIMETER, UnitFormat.METER),
    METER(1_000.0, UnitFormat.METER, UnitFormat.KILOMETER),
    INCH(12.0, UnitFormat.INCH, UnitFormat.FOOT),
    FOOT(1.0 * 5280, UnitFormat.FOOT, UnitFormat.MILE),
    ;

    /**
     * Without a step, result stays the unrounded input, so the Measurement carries it as is and
     * only the scaling decision uses the rounded value.
     */
    fun scaleAndRound(scaleMode: ScaleMode, value: Double, step: Double): Measurement {
        // NaN becomes 0.0 so the rounding and comparisons below work on a number.
        var result = if (value.isNaN()) 0.0 else value
        var rounded = round(result)

        if (!step.isNaN()) {
            // Snaps to the nearest multiple of step, rounding ties up. With step 5, a rounded 37
            // leaves remainder 2, which is below 2.5, so it becomes 35; a rounded 38 becomes 40.
            val remainder = rounded % step

            result = if (remainder >= step / 2.0) {
                rounded + (step - remainder)
            } else {
                rounded - remainder
            }
            rounded = result
        }

        // Reference value depends on the current unit (mm versus cm versus m)
        val shouldScaleDown = shouldScaleDown(scaleMode, rounded)

        // Scaling divides by scaleFactor; for example, a MILLIMETER result of 1500 becomes 1.5
        // meters.
        return if (shouldScaleDown) {
            Measurement(result / scaleFactor, scaledUnit)
                .setScaled(true)
        } else {
            Measurement(result, originalUnit)
                .setScaled(false)
        }
    }

    private fun shouldScaleDown(scaleMode: ScaleMode, value: Double): Boolean {
        return when (scaleMode) {
            ScaleMode.ALWAYS_SCALE_DOWN -> true
            ScaleMode.SCALE_DOWN_WHEN_NECESSARY -> when {
                // For FOOT, the threshold is one mile in feet from the length converter, not the
                // scaleFactor field.
                this == FOOT -> value >= 1.0 * ConverterFactory.lengthConverter.milesToFeet(1.0)
                else -> value >= scaleFactor
            }

            ScaleMode.NEVER_SCALE_DOWN -> false
        }
    }

    /**
     * Input is in meters; METER passes through, and the other entries convert to their own small
     * unit.
     */
    fun convertValue(value: Double): Double {
        return when (this) {
            MILLIMETER -> ConverterFactory.lengthConverter.metersToMillimeters(value)
            CENTIMETER -> ConverterFactory.lengthConverter.metersToCentimeters(value)
            METER -> value
            INCH -> ConverterFactory.lengthConverter.metersToInches(value)
            FOOT -> ConverterFactory.lengthConverter.metersToFeet(value)
        }
    }

}
