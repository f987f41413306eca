package com.zendelix.units

/**
 * Determine the format that coordinates are expressed in
 */
public enum class CoordinateFormat {
    GEOGRAPHIC,
    DECIMAL,
    /**
     * Grid-based system; positions are given as easting and northing rather than latitude and
     * longitude.
     */
    UTM,
    BRITISH_GRID,
    SWISS_LV95,
}
