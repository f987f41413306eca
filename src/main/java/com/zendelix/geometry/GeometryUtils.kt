package com.zendelix.geometry

import com.zendelix.geo.BoundingBox2

object GeometryUtils {

    /** Area of the box in square meters, from its width along the south edge and its height. */
    @JvmStatic
    fun area(box: BoundingBox2): Double {
        val southWest = box.southWest()
        val width = southWest.distanceTo(box.southEast()).toDouble()
        val height = southWest.distanceTo(box.northWest()).toDouble()
        return width * height
    }
}
