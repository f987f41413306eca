/*
 * Works out, each time it is called, the input type of the tour path currently held in the shared
 * reference, so later replacements of the path are seen.
 */
package com.zendelix.showcase.tourplanner

import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.TourPath
import kotlin.jvm.internal.Ref

internal class PathInputTypeFinder(private val path: Ref.ObjectRef<TourPath>) : () -> InputType {

    override fun invoke(): InputType {
        // Use the input type shared by most segments.
        val segmentsByType = path.element.segments
            .filter { it.meta?.inputType != null }
            .groupBy { it.meta?.inputType }
        // With segments ROUTING, MANUAL, ROUTING the result is ROUTING; a tie goes to the type
        // seen first, and MANUAL is used when no segment has a type.
        return segmentsByType.maxByOrNull { it.value.size }?.value?.firstOrNull()?.meta?.inputType
            ?: InputType.MANUAL
    }
}
