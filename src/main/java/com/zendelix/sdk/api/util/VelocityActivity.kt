package com.zendelix.sdk.api.util

/**
 * Helper class to store a velocity activity tuple.
 *
 */
internal data class VelocityActivity(
        val currentGradient: Double,
        val nextGradient: Double,
        val a: Double,
        val b: Double
)
