/*
 * Describes what a distance measures and maps each kind to a ScaleMode and a base ScaledDistance
 * unit. Rainfall and snow depths get small units; every other kind gets meters or feet.
 */
package com.zendelix.units2

enum class DistanceType {
    LONG_DISTANCE,
    SHORT_DISTANCE,
    SCALED_DISTANCE,
    ALTITUDE,
    DEPTH_OF_RAINFALL,
    DEPTH_OF_SNOW,
    ;

    fun scaleMode(): ScaleMode {
        return when (this) {
            LONG_DISTANCE -> ScaleMode.ALWAYS_SCALE_DOWN
            SCALED_DISTANCE -> ScaleMode.SCALE_DOWN_WHEN_NECESSARY
            else -> ScaleMode.NEVER_SCALE_DOWN
        }
    }

    /**
     * Any system other than METRIC falls to the imperial unit, including a DEFAULT that was never
     * resolved, so resolve the UnitSystem before calling this.
     */
    fun toDisplayUnit(unitSystem: UnitSystem): ScaledDistance {
        return when (this) {
            DEPTH_OF_RAINFALL -> when (unitSystem) {
                UnitSystem.METRIC -> ScaledDistance.MILLIMETER
                else -> ScaledDistance.INCH
            }

            DEPTH_OF_SNOW -> when (unitSystem) {
                UnitSystem.METRIC -> ScaledDistance.CENTIMETER
                else -> ScaledDistance.INCH
            }

            else -> when (unitSystem) {
                UnitSystem.METRIC -> ScaledDistance.METER
                else -> ScaledDistance.FOOT
            }
        }
    }

}
