package com.zendelix.showcase.framework.extensions

import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.showcase.map.offline.BaseMapSelection

/**
 * Finds the routing sources that match the selected vector source(s) of this map selection.
 * Falls back to OSM if none match.
 */
fun BaseMapSelection.routingSourcesFor(): Set<RoutingModule.RoutingSource> {
    // Source types with no matching routing source are dropped; duplicates collapse in the set,
    // and OSM is used when nothing matches.
    return vectorSources
        .flatMap { it.sourceTypes
            .map { type -> RoutingModule.RoutingSource.from(type.mRawValue) }.filterNotNull() }
        .toSet()
        .ifEmpty { setOf(RoutingModule.RoutingSource.OSM) }
}
