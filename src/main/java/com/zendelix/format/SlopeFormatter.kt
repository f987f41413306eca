package com.zendelix.format

import android.content.Context
import com.zendelix.converter.ConverterFactory
import com.zendelix.units2.Measurement
import com.zendelix.units2.SpeedKind
import com.zendelix.units2.UnitSystem
import java.util.Locale

/**
 * A formatter which formats a given slope by using different output formats.
 *
 */
class SlopeFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) : BaseFormatter(
    context,
    locale,
    unitSystem
) {
    private var slope: Double = 0.0

    /**
     * Reset to STANDARD on every value change, and no setter changes it, so this is always
     * STANDARD.
     */
    private var mode: SpeedKind = SpeedKind.STANDARD

    /**
     * Sets the corresponding slope value.
     *
     * @param slope the slope
     * @return a reference to this formatter
     */
    fun setSlope(slope: Int): SlopeFormatter {
        return setSlope(slope.toDouble())
    }

    /**
     * Sets the corresponding slope value.
     *
     * @param slope the slope
     * @return a reference to this formatter
     */
    fun setSlope(slope: Double): SlopeFormatter {
        this.slope = slope
        reset()
        return this
    }

    /**
     * Converts and sets the corresponding slope value.
     *
     * @param slope the slope
     * @return a reference to this formatter
     */
    fun setSlopeFromRaw(slope: Double): SlopeFormatter {
        // The raw input goes through the speed converter before being stored.
        return setSlope(ConverterFactory.speedConverter.metersPerSecondToKilometersPerHour(slope))
    }

    override fun toMeasure(): Measurement {
        // The unit comes from the mode and the already-resolved unit system.
        return mode.unitFor(unitSystem).measure(slope)
    }

    override fun reset() {
        super.reset()
        mode = SpeedKind.STANDARD
    }
}
