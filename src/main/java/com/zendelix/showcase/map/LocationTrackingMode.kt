/*
 * Lists the location tracking modes with the color, icon and next mode each one maps to; every
 * mode except NONE counts as tracking.
 */
package com.zendelix.showcase.map

import com.zendelix.erzgebirge.R

enum class LocationTrackingMode {

    NONE,

    FOLLOW,

    FOLLOW_WITH_BEARING,

    FOLLOW_WITH_HEADING;

    val isTracking: Boolean
        get() = this != NONE

    val colorRes: Int
        get() {
            return when (this) {
                NONE -> 0
                else -> R.color.oa_map_position_color
            }
        }

    fun getIconRes(): Int {
        return when (this) {
            FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING -> R.drawable.ic_line_of_sight
            else -> R.drawable.ic_map_cross_hair_32dp
        }
    }

    /**
     * Cycles FOLLOW to FOLLOW_WITH_BEARING and every other mode back to FOLLOW, so cycling never
     * reaches FOLLOW_WITH_HEADING.
     */
    fun nextMode(): LocationTrackingMode {
        return when (this) {
            NONE, FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING -> FOLLOW
            FOLLOW -> FOLLOW_WITH_BEARING
        }
    }

}
