/*
 * Names the sections a detail view can show.
 */
package com.zendelix.showcase.content.details

enum class DetailSection {
    SHORT,
    LONG,
    DIRECTIONS,
    STARTING_POINT,
    DESTINATION,
    TERMS,
    TIP,
    SAFETY_GUIDELINES,
    EQUIPMENT,
    ADDITIONAL_INFO
}
