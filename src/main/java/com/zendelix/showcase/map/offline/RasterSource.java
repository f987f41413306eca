/*
 * A raster tile source that writes each configured tile set into a style as a raster source plus a
 * matching raster layer, placed below or above the existing layers. Instances come from Jackson,
 * through the "layerPosition" and "sources" properties, or from MapSource.createRasterSource. Each
 * RasterSourceConfig carries the name, zoom range and tile URL templates of one tile set.
 */
package com.zendelix.showcase.map.offline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RasterSource extends MapSource {
    private final LayerPosition position;
    private final List<RasterSourceConfig> sources;

    @JsonCreator
    public RasterSource(@JsonProperty("layerPosition") LayerPosition position, @JsonProperty("sources") List<RasterSourceConfig> sources) {
        // A missing layerPosition becomes BOTTOM, so the switch in addSources always has a
        // non-null value to branch on.
        this.position = position == null ? LayerPosition.BOTTOM : position;
        this.sources = sources;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.RASTER;
    }

    public List<RasterSource.RasterSourceConfig> getSources() {
        return sources;
    }

    @Override
    void addSources(ObjectNode sourcesNode, ArrayNode layersArray) {
        // The list is copied before it is reversed so the stored sources keep their order. The
        // reversal pairs with the insertion. For [A,B,C] with BOTTOM, inserting C, B, A at index 0
        // leaves A,B,C at the bottom in list order, with A lowest. With TOP, appending C, B, A
        // puts A topmost.
        List<RasterSourceConfig> copy = new ArrayList<>(sources);
        Collections.reverse(copy);
        for (RasterSource.RasterSourceConfig source : copy) {
            String sourceName = source.getName();
            ArrayNode tilesUrls = JsonNodeFactory.instance.arrayNode();
            for (String url : source.getTemplateUrls()) {
                tilesUrls.add(url);
            }
            // Each source gets a fixed tileSize of 256, its own zoom range and its URL templates
            // as the tiles array. The source key, layer id and layer source all use the config
            // name, so a repeated name overwrites the earlier source entry but still adds a second
            // layer.
            ObjectNode sourceNode = JsonNodeFactory.instance.objectNode()
                .put("type", "raster")
                .put("minzoom", source.getMinZoom())
                .put("maxzoom", source.getMaxZoom())
                .put("tileSize", 256)
                .set("tiles", tilesUrls);

            sourcesNode.set(sourceName, sourceNode);
            ObjectNode layerNode = JsonNodeFactory.instance.objectNode()
                .put("type", "raster")
                .put("id", sourceName)
                .put("source", sourceName);

            switch (position) {
                case BOTTOM:
                    // Insert raster layer directly at bottom of stack
                    layersArray.insert(0, layerNode);
                    break;
                case TOP:
                    // Add raster layer on top of current stack
                    layersArray.add(layerNode);
                    break;
            }
        }
    }

    @Override
    @JsonIgnore
    public String toString() {
        return "RasterSource{" +
            "mSources=" + sources +
            '}';
    }

    enum LayerPosition {
        BOTTOM,
        TOP
    }

    /**
     * Holds one raster tile set as read by Jackson; the lists and values passed in are stored as
     * given, and the zoom values are not checked against each other.
     */
    public static class RasterSourceConfig {
        private final String name;
        private final int minZoom;
        private final int maxZoom;
        /**
         * All original URLs.
         */
        private final List<String> templateUrls;
        /**
         * Only shown in {@link #toString()}.
         */
        private final String tileListUrlString;

        @JsonCreator
        public RasterSourceConfig(
                @JsonProperty("name") String name,
                @JsonProperty("minZoom") int minZoom,
                @JsonProperty("maxZoom") int maxZoom,
                @JsonProperty("templateUrls") List<String> templateUrls,
                @JsonProperty("tileListUrlString") String tileListUrlString) {
            this.name = name;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.templateUrls = templateUrls;
            this.tileListUrlString = tileListUrlString;
        }

        public String getName() {
            return name;
        }

        public int getMinZoom() {
            return minZoom;
        }

        public int getMaxZoom() {
            return maxZoom;
        }

        public List<String> getTemplateUrls() {
            return templateUrls;
        }

        @JsonIgnore
        @Override
        public String toString() {
            return "Type{" +
                "mName='" + name + '\'' +
                ", mMinZoom=" + minZoom +
                ", mMaxZoom=" + maxZoom +
                ", mTemplateUrls=" + templateUrls +
                ", mTileListUrlString=" + tileListUrlString +
                '}';
        }
    }

}
