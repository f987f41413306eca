package com.zendelix.sdk.api.util

/**
 * Helper class to store a gradient – velocity tuple.
 *
 */
internal data class GradientVelocityTuple(
    val gradient: Double,
    val velocity: Double
)
