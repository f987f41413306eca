/*
 * Rounding helpers for Double that handle infinite and NaN values specially.
 */
package com.zendelix.showcase.framework.extensions

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToLong

fun Double.roundTo(digits: Int): Double {
    if (this.isInfinite() || this.isNaN()) {
        return this
    }

    // BigDecimal keeps the exact binary value, so 2.675 rounds to 2.67.
    val bigDecimal = BigDecimal(this)
    return bigDecimal.setScale(digits, RoundingMode.HALF_UP).toDouble()
}

inline fun Double.toLongOrNegative(): Long {
    if (this.isInfinite() || this.isNaN()) {
        // -1 also results from inputs that round to -1.
        return -1
    }
    return this.roundToLong()
}
