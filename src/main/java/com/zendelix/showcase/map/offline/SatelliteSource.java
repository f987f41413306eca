/*
 * A satellite imagery source that registers a raster source with a fixed satellite tile URL under
 * the raster-hybrid key of a style's sources.
 */
package com.zendelix.showcase.map.offline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SatelliteSource extends MapSource {

    @JsonCreator
    public SatelliteSource() {
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.SATELLITE;
    }

    @Override
    void addSources(ObjectNode sourcesNode, ArrayNode layersArray) {
        ObjectNode sourceNode = JsonNodeFactory.instance.objectNode()
            .put("type", "raster")
            .put("tileSize", 256)
            .put("url", "mapbox://mapbox.satellite");

        // No layer is added here. Because applySources removes this key first, this entry replaces
        // any earlier hybrid source, and its "raster" type keeps it out of the vector cleanup.
        sourcesNode.set(SourceKind.RASTER_HYBRID.mRawValue, sourceNode);
    }

    @Override
    @JsonIgnore
    public String toString() {
        return "SatelliteSource{}";
    }

}
