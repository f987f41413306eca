/*
 * Builds a Routing for the tour path in the shared reference, starting from the path's own routing
 * and replacing its engine with the one used by most routed segments.
 */
package com.zendelix.showcase.tourplanner

import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.showcase.framework.extensions.orNewBuilder
import kotlin.jvm.internal.Ref

internal class PathRoutingBuilder(
    private val path: Ref.ObjectRef<TourPath>,
    private val tourPlanner: TourPlanner
) : () -> Routing {

    override fun invoke(): Routing {
        // Copy routing from path meta if there.
        val routing = path.element.meta?.routing
        val builder = routing.orNewBuilder()

        // Set the most used engine.
        val segmentsByEngine = path.element.segments
            .filter { segment -> segment.meta?.inputType == InputType.ROUTING }
            .groupBy { segment -> segment.meta?.routing?.engine }
        // Only ROUTING segments count, and segments with no engine form a null group. With engines
        // A, A, null the result is A; if the null group wins, the engine becomes UNKNOWN.
        val mostUsedEngine = segmentsByEngine.maxByOrNull { it.value.size }?.value?.firstOrNull()?.meta?.routing?.engine

        // Use the mode of the path, or the default one.
        val mode = path.element.meta?.routing?.mode

        // The engine is always overwritten, even if the copied routing already had one, while the
        // mode keeps the path's value or falls back to the planner default.
        return builder.engine(mostUsedEngine ?: RoutingEngine.UNKNOWN)
            .mode(mode ?: tourPlanner.defaultRoutingMode())
            .build()
    }
}
