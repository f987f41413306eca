/*
 * Pairs a converted value with its UnitFormat; isScaled marks a value moved to the larger unit.
 */
package com.zendelix.units2

class Measurement(val value: Double, val unit: UnitFormat) {

    var isScaled: Boolean = false
        private set

    fun setScaled(isScaled: Boolean): Measurement {
        this.isScaled = isScaled
        return this
    }

}
