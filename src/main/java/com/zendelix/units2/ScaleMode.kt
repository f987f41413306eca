/*
 * Chooses when ScaledDistance moves a value into its larger unit.
 */
package com.zendelix.units2

enum class ScaleMode {

    NEVER_SCALE_DOWN,
    SCALE_DOWN_WHEN_NECESSARY,
    ALWAYS_SCALE_DOWN,
    ;

}
