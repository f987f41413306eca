/*
 * Holds one orientation sample, of which only azimuth and accuracy can be read from outside.
 */
package com.zendelix.showcase.map.overlay

internal class OrientationReading(
    val azimuth: Int,
    private val pitch: Float,
    private val roll: Float,
    val accuracy: Int
)
