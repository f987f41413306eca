/*
 * Picks the SpeedUnit for each kind of speed under a unit system. Paces are minutes per distance,
 * inverse paces are distance per minute, wind is always Beaufort, and STANDARD is per hour.
 */
package com.zendelix.units2

enum class SpeedKind {
    STANDARD,
    PACE,
    INVERSE_PACE,
    WIND,
    ;

    /**
     * Any system that is not METRIC, DEFAULT included, gets the mile-based unit.
     */
    fun unitFor(unitSystem: UnitSystem): SpeedUnit {
        return when (this) {
            PACE -> when (unitSystem) {
                UnitSystem.METRIC -> SpeedUnit.MINUTES_PER_KILOMETER
                else -> SpeedUnit.MINUTES_PER_MILE
            }

            INVERSE_PACE -> when (unitSystem) {
                UnitSystem.METRIC -> SpeedUnit.KILOMETERS_PER_MINUTE
                else -> SpeedUnit.MILES_PER_MINUTE
            }

            WIND -> SpeedUnit.BEAUFORT

            else -> when (unitSystem) {
                UnitSystem.METRIC -> SpeedUnit.KILOMETERS_PER_HOUR
                else -> SpeedUnit.MILES_PER_HOUR
            }
        }
    }

}
