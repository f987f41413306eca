package com.zendelix.showcase.map.offline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

/**
 * Selects which seasonal paint block a layer uses. The variant lives under "paint.<name>", for
 * example "paint.winter".
 */
public enum SeasonPaint {

    /**
     * Summer (default)
     */
    SUMMER(""),

    /**
     * Winter
     */
    WINTER("winter"),

    /**
     * Overlay
     */
    OVERLAY("overlay");

    private final String mName;

    SeasonPaint(String name) {
        mName = name;
    }

    /**
     * Examines the layers and moves the defined paint properties until only the season paint properties defined by 'season' stay.
     *
     * @param style  The style
     * @param season The season paint properties
     */
    public static void apply(ObjectNode style, SeasonPaint season) {
        // Mutates the style in place, and the stripping cannot be undone. Applying a second season
        // afterwards finds no paint.xxx blocks left.
        season.applyToLayers(style);
    }

    private void applyToLayers(ObjectNode style) {
        String keepPropertyName;
        if (mName.isEmpty()) {
            keepPropertyName = "paint";
        }
        else {
            keepPropertyName = "paint".concat(".").concat(mName);
        }

        JsonNode layersNode = style.path("layers");
        if (!layersNode.isArray()) return;

        for (JsonNode layerNode : layersNode) {
            if (!layerNode.isObject()) continue;
            ObjectNode layerObject = (ObjectNode) layerNode;

            // Move the desired paint property to paint
            if (!keepPropertyName.equals("paint")) {
                // A layer without the seasonal block keeps its existing paint. Otherwise the
                // summer paint is overwritten.
                JsonNode newPaint = layerObject.remove(keepPropertyName);
                if (newPaint != null) {
                    layerObject.set("paint", newPaint);
                }
            }

            // Remove all other paint.xxx properties
            Iterator<String> paintIterator = layerObject.fieldNames();
            // Runs for every season, SUMMER included, so only the plain "paint" key remains
            // afterwards.
            while (paintIterator.hasNext()) {
                String name = paintIterator.next();
                if (name != null && name.startsWith("paint.")) {
                    paintIterator.remove();
                }
            }
        }
    }

}
