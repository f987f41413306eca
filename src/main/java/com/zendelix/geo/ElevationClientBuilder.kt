/*
 * Gives a factory whose create returns a new, empty Geocoder on each call.
 */
package com.zendelix.geo

object ElevationClientBuilder {
    @JvmStatic
    fun create(): Geocoder = Geocoder()
}
