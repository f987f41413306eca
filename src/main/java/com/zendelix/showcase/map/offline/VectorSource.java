/*
 * Holds a set of tile server source names for one vector source and keeps their raw values sorted,
 * so the combined endpoint name does not depend on input order. When applied to a style, it points
 * vector tile URLs at that combined endpoint instead of the osm endpoint.
 */
package com.zendelix.showcase.map.offline;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A vector tile source defined by one or more tile server source names
 * (e.g., osm, oac).
 * <p>
 * Sources can be joined with "_" to create a tileserver PBF endpoint.
 * </p>
 */
public class VectorSource extends MapSource {

    private final List<TileSourceName> sources;
    /**
     * Sorted raw values used for the endpoint name and toString; sources keeps the order it was
     * given in.
     */
    private final List<String> sourceNames;

    @JsonCreator
    public VectorSource(@JsonProperty("sources") List<TileSourceName> sources) {
        this.sources = sources;

        this.sourceNames = new ArrayList<>();
        // sources must be non-null. Input [OSM, OAC] gives sorted names "oac", "osm".
        for (TileSourceName sourceType : sources) {
            sourceNames.add(sourceType.mRawValue);
        }
        Collections.sort(sourceNames);
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.VECTOR;
    }

    public List<TileSourceName> getSourceTypes() {
        return sources;
    }

    public List<String> getSortedSourceNames() {
        return sourceNames;
    }

    @Override
    @JsonIgnore
    public String toString() {
        return "VectorSource{" +
                "mSortedSourceTypes=" + TextUtils.join("#", sourceNames) +
                '}';
    }

    @Override
    void addSources(ObjectNode styleJson, ArrayNode layersJson) {
        // For names oac and osm the endpoint is "oac_osm". A plain "osm" needs no rewrite, so the
        // method returns early.
        String sourceType = TextUtils.join("_", sourceNames);

        if (sourceType.equalsIgnoreCase("osm")) {
            return;
        }

        // Iterating an ObjectNode visits its field values, so each direct child whose "type" is
        // "vector" is treated as a source.
        for (JsonNode sourceNode : styleJson) {
            String type = sourceNode.path("type").asText("");
            if (type.equalsIgnoreCase("vector")) {
                JsonNode tiles = sourceNode.path("tiles");
                if (tiles.isArray()) {
                    ArrayNode array = (ArrayNode) tiles;
                    List<JsonNode> newTiles = new ArrayList<>();
                    Iterator<JsonNode> iterator = array.iterator();
                    while (iterator.hasNext()) {
                        JsonNode next = iterator.next();
                        String url = next.asText("");
                        if (url.contains("/pbf/osm")) {
                            // ".../pbf/osm/{z}/{x}/{y}/t.pbf" becomes
                            // ".../pbf/oac_osm/{z}/{x}/{y}/t.pbf".
                            String newUrl = url.replace("/pbf/osm", "/pbf/" + sourceType);
                            newTiles.add(JsonNodeFactory.instance.textNode(newUrl));
                            iterator.remove();
                        }
                    }

                    // Rewritten URLs are removed during iteration and appended afterwards, so they
                    // end up after any URLs left unchanged.
                    array.addAll(newTiles);
                }
            }
        }
    }

    public enum TileSourceName {
        @JsonProperty("osm")
        OSM("osm"),
        @JsonProperty("oac")
        OAC("oac"),
        @JsonProperty("swisstopo")
        SWISSTOPO("swisstopo"),
        @JsonProperty("ign")
        IGN("ign");

        public final String mRawValue;

        TileSourceName(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns null for an unknown raw value.
         */
        public static TileSourceName fromRawValue(String rawValue) {
            for (TileSourceName anEnum : values()) {
                if (anEnum.mRawValue.equals(rawValue)) {
                    return anEnum;
                }
            }
            return null;
        }
    }
}
