/*
 * Derives a Long key for a location by interleaving the low bits of a tile's y and x, one pair per
 * zoom level.
 */
package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.map.MapTile

val ApiLocation.rloc: Long
    get() = MapTile.from(this, 22).rloc

private val MapTile.rloc: Long
    get() {
        var rloc = 0L

        var ry = y
        var rx = x
        var rz = zoom
        var rs = 1L

        // Y bits land on even positions and x bits on odd ones: zoom 1, x 1, y 0 gives 2.
        while (rz > 0) {
            if (ry and 1 != 0) {
                rloc = rloc or rs
            }
            ry = ry shr 1

            rs = rs shl 1
            if (rx and 1 != 0) {
                rloc = rloc or rs
            }
            rx = rx shr 1

            rs = rs shl 1

            rz--
        }
        return rloc
    }
