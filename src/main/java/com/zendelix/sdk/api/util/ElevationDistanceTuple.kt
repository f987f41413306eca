package com.zendelix.sdk.api.util

/**
 * Helper class to store an elevation – distance tuple.
 *
 */
internal data class ElevationDistanceTuple(
    val elevation: Double?,
    val distance: Double
)
