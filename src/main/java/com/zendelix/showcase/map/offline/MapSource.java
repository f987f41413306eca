/*
 * Models the source kinds (vector, raster, satellite) that can be merged into a JSON map style,
 * and holds the static merge routine. Jackson picks the concrete subclass from the value of each
 * source's existing "type" property. applySources removes the hybrid raster entry and lets each
 * MapSource add its own sources and layers through addSources. It then deletes vector sources
 * whose keys are not managed and strips cluster keys from the icon source. The factory methods
 * build the subclasses for callers in this package.
 */
package com.zendelix.showcase.map.offline;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.showcase.map.icon.LayerSourceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type",
    visible = true,
    defaultImpl = NoClass.class
)
@JsonSubTypes({
    @JsonSubTypes.Type(name = "vector", value = VectorSource.class),
    @JsonSubTypes.Type(name = "raster", value = RasterSource.class),
    @JsonSubTypes.Type(name = "satellite", value = SatelliteSource.class),
})
public abstract class MapSource {

    // Maps SDK base-map sources to tile source names by raw value. Entries for which fromRawValue
    // returns null are skipped, so the result can be shorter than the input, and it is empty for
    // an empty list.
    static List<VectorSource.TileSourceName> fromSources(List<BaseMap.Source> sources) {
        List<VectorSource.TileSourceName> namedSources = new ArrayList<>();
        for (BaseMap.Source source : sources) {
            VectorSource.TileSourceName namedSource = VectorSource.TileSourceName.fromRawValue(source.mRawValue);
            if (namedSource != null) {
                namedSources.add(namedSource);
            }
        }
        return namedSources;
    }

    public static VectorSource createVectorSource(List<VectorSource.TileSourceName> namedSources) {
        return new VectorSource(namedSources);
    }

    static RasterSource.RasterSourceConfig createRasterTile(String name, int minZoom, int maxZoom, List<String> urls, String tileList) {
        return new RasterSource.RasterSourceConfig(name, minZoom, maxZoom, urls, tileList);
    }

    static MapSource createRasterSource(RasterSource.LayerPosition position, List<RasterSource.RasterSourceConfig> sources) {
        return new RasterSource(position, sources);
    }

    static MapSource createSatelliteSource() {
        return new SatelliteSource();
    }

    /**
     * Source types. Raw values are used as {@link SourceType#mRawValue}
     */
    public enum SourceType {
        /**
         * Vector source
         */
        @JsonProperty("vector")
        VECTOR("vector"),

        /**
         * Raster source
         */
        @JsonProperty("raster")
        RASTER("raster"),

        /**
         * Satellite source
         */
        @JsonProperty("satellite")
        SATELLITE("satellite");

        public final String mRawValue;

        SourceType(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * The different source kinds, a style can contain.
     */
    public enum SourceKind {
        BASE("base"),
        RASTER_HYBRID("raster-hybrid");

        public final String mRawValue;

        SourceKind(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * @return The raw values of all source kinds
         */
        public static Set<String> allKeys() {
            // Builds a new mutable set on every call, which applySources relies on when it adds
            // further ids to the result.
            Set<String> keys = new HashSet<>();
            for (SourceKind sourceKind : values()) {
                keys.add(sourceKind.mRawValue);
            }
            return keys;
        }

        /**
         * @return The source ids of all layer source types that are not icon layers
         */
        public static Set<String> getUnmanagedSourceIds() {
            // Collects the source id of every LayerSourceType whose isIconLayer is false;
            // applySources keeps vector sources stored under these ids.
            Set<String> sourceIds = new HashSet<>();
            for (LayerSourceType value : LayerSourceType.values()) {
                if (value.isIconLayer()) continue;
                sourceIds.add(value.getSourceId());
            }
            return sourceIds;
        }

    }

    /**
     * The source type.
     */
    public abstract SourceType getSourceType();

    /**
     * Adds sources and layers to the node.
     */
    abstract void addSources(ObjectNode sourcesNode, ArrayNode layersArray);

    /**
     * Inserts the source and layer definitions into 'style'.
     *
     * @param style        The style definition node, may be null
     * @param mapSourceSet The list of map sources, may be null
     */
    public static void applySources(ObjectNode style, List<MapSource> mapSourceSet) {
        // Nothing is changed when the list is null or empty, when the style is null, or when the
        // style lacks a sources object or a layers array.
        if (mapSourceSet == null || mapSourceSet.isEmpty() || style == null) return;

        JsonNode sourcesNode = style.path("sources");
        JsonNode layersNode = style.path("layers");
        if (!sourcesNode.isObject() || !layersNode.isArray()) return;

        // The hybrid raster entry is removed before any source is added, so it stays in the style
        // only if a SatelliteSource in the list adds it again.
        ObjectNode sourcesObject = (ObjectNode) sourcesNode;
        ArrayNode layersArray = (ArrayNode) layersNode;

        // Remove the hybrid raster source
        sourcesObject.remove(SourceKind.RASTER_HYBRID.mRawValue);

        // Add new sources and matching layer to the style
        for (MapSource mapSource : mapSourceSet) {
            // Sources are applied in list order, so raster layers from later sources are placed
            // relative to the layers that earlier sources already added.
            mapSource.addSources(sourcesObject, layersArray);
        }

        // Clean up unneeded sources
        Set<String> sourceKeys = SourceKind.allKeys();
        // The kept keys are "base", "raster-hybrid" and each non-icon layer source id; a vector
        // source under any other key is removed below.
        sourceKeys.addAll(SourceKind.getUnmanagedSourceIds());

        Iterator<Map.Entry<String, JsonNode>> fieldsIterator = sourcesObject.fields();
        while (fieldsIterator.hasNext()) {
            Map.Entry<String, JsonNode> source = fieldsIterator.next();
            String type = source.getValue().path("type").asText("");
            // Only entries whose type is "vector" can be dropped, so raster sources added above,
            // including the satellite entry, are kept whatever their key. Removal goes through the
            // iterator so the fields map is not changed behind it.
            if (SourceType.VECTOR.mRawValue.equals(type) && !sourceKeys.contains(source.getKey())) {
                fieldsIterator.remove();
            } else {
                JsonNode sourceValue = source.getValue();
                if (sourceValue.isObject()) {
                    applyClusterOptions(source.getKey(), (ObjectNode) sourceValue);
                }
            }
        }
    }

    // Acts only on the source whose key equals the GEOJSON_MAP_ICONS source id. It deletes the
    // cluster, clusterMaxZoom and clusterRadius keys, and leaves all other sources as they are.
    private static void applyClusterOptions(String sourceId, ObjectNode sourceNode) {
        String iconSourceId = LayerSourceType.GEOJSON_MAP_ICONS.getSourceId();
        if (!iconSourceId.equals(sourceId)) return;

        // Remove any cluster options from the icon source
        sourceNode.remove("cluster");
        sourceNode.remove("clusterMaxZoom");
        sourceNode.remove("clusterRadius");
    }

}
