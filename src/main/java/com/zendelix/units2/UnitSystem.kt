/*
 * Names a measurement system, where DEFAULT defers to the locale.
 */
package com.zendelix.units2

import java.util.Locale

enum class UnitSystem {
    METRIC,
    IMPERIAL,
    DEFAULT,
    ;

    companion object {
        /**
         * The locale's country code decides: LR, MM and US map to IMPERIAL, and every other
         * country maps to METRIC.
         */
        fun systemForLocale(locale: Locale): UnitSystem {
            return when (locale.country) {
                "LR", "MM", "US" -> UnitSystem.IMPERIAL
                else -> UnitSystem.METRIC
            }
        }
    }

    /**
     * METRIC and IMPERIAL return themselves; only DEFAULT consults the locale.
     */
    fun resolve(locale: Locale): UnitSystem {
        return if (this == DEFAULT) {
            systemForLocale(locale)
        } else {
            this
        }
    }

}
