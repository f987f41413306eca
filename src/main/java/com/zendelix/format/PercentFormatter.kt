package com.zendelix.format

import android.content.Context
import com.zendelix.units2.Measurement
import com.zendelix.units2.UnitFormat
import com.zendelix.units2.UnitSystem
import java.util.Locale

/**
 * A formatter which formats percentages.
 *
 */
class PercentFormatter(context: Context, locale: Locale) : BaseFormatter(context, locale, UnitSystem.METRIC) {
    /**
     * PercentFormatter always passes METRIC, since percentages carry no unit-system choice.
     */
    private var percent: Double = 0.0

    /**
     * Sets the corresponding percentage value.
     *
     * @param percent the percentage
     * @return a reference to this formatter
     */
    fun setPercent(percent: Int): PercentFormatter {
        return setPercent(percent.toDouble())
    }

    /**
     * Sets the corresponding percentage value.
     *
     * @param percent the percentage
     * @return a reference to this formatter
     */
    fun setPercent(percent: Double): PercentFormatter {
        this.percent = percent
        reset()
        return this
    }

    override fun toMeasure(): Measurement {
        // The stored percent is used without scaling; for example, 12.5 is passed as 12.5.
        return Measurement(percent, UnitFormat.PERCENT)
    }
}
