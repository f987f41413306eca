package com.zendelix.showcase.map.offline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.showcase.map.icon.LayerSourceType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static utility class for filtering layers based on groups (on Android).
 */
public class StyleLayerFilter {

    /**
     * @param style         The style to be filtered in place
     * @param fixedOverlays Overlays whose groups are enabled when they are not changeable.
     * @param overlays      Overlays whose groups are enabled when available on the map style.
     * @param styleGroup    This style group is added to the enabled groups, unless it is NONE
     */
    public static void filterLayers(
        ObjectNode style,
        BaseMapStyle.Name mapStyle,
        List<BaseMapOverlay> fixedOverlays,
        List<BaseMapOverlay> overlays,
        StyleGroup styleGroup
    ) {
        // A layer is kept if any of its metadata groups is in this set. Groups from all sources
        // are merged, and duplicates collapse.
        Set<String> groups = new HashSet<>();

        // Read groups that are always enabled
        JsonNode permanentGroups = style.path("metadata").path("permanentgroups");
        if (permanentGroups.isArray()) {
            for (JsonNode permanentGroup : permanentGroups) {
                // Null default skips non-text entries instead of adding an empty key.
                String key = permanentGroup.asText(null);
                if (key != null) {
                    groups.add(key);
                }
            }
        }

        // Add all groups that are not changeable
        for (BaseMapOverlay fixedOverlay : fixedOverlays) {
            if (!fixedOverlay.isAvailableOnMapStyle(mapStyle)) continue;
            if (!fixedOverlay.isChangeable()) {
                // Changeable fixed overlays are not enabled here. They only count if they also
                // appear in the overlays list.
                groups.add(fixedOverlay.getOverlayName().mRawValue);
            }
        }

        // Add overlays available on this map style
        for (BaseMapOverlay overlay : overlays) {
            if (!overlay.isAvailableOnMapStyle(mapStyle)) continue;
            groups.add(overlay.getOverlayName().mRawValue);
        }

        // Add the style group, unless it is NONE
        if (styleGroup != StyleGroup.NONE) {
            groups.add(styleGroup.getKey());
        }

        // The hybrid style always shows the raster group
        if (mapStyle == BaseMapStyle.Name.HYBRID) {
            groups.add("raster");
        }

        JsonNode layersNode = style.path("layers");
        if (!layersNode.isArray()) return;

        // Inserted before filtering, so the background layer must pass the same group test. It
        // survives only when the base or reduced group is enabled.
        insertBackgroundLayer((ArrayNode) layersNode);

        Iterator<JsonNode> layerIterator = layersNode.iterator();
        while (layerIterator.hasNext()) {
            JsonNode layerNode = layerIterator.next();
            if (!layerNode.isObject()) {
                // Elements that are not objects cannot carry groups or an ID, so they are dropped
                // like layers without groups.
                layerIterator.remove();
                continue;
            }
            ObjectNode layerObject = (ObjectNode) layerNode;

            JsonNode layerGroups = layerObject.path("metadata").path("groups");
            String layerId = layerObject.path("id").asText("");
            if (layerGroups.isMissingNode() || !layerGroups.isArray()) {
                // Remove layers without groups
                layerIterator.remove();
            } else if (layerId.isEmpty()) {
                // Remove layers without an ID
                layerIterator.remove();
            } else if (!hasAnyGroup(layerGroups, groups)) {
                // Remove layers not matching the groups
                layerIterator.remove();
            } else {
                // Force the layer to be displayed
                JsonNode layoutNode = layerObject.path("layout");
                // Layers without a layout object keep their default visibility, which the style
                // renderer treats as visible.
                if (layoutNode.isObject()) {
                    ((ObjectNode) layoutNode).put("visibility", "visible");
                }

                // Only layers that survived filtering are adjusted.
                fixIconLayer(layerObject);
            }
        }
    }

    /**
     * Applies only to the layer whose ID equals the map icon source ID. All other layers return
     * unchanged.
     */
    private static void fixIconLayer(ObjectNode layerObject) {
        String layerId = layerObject.path("id").asText();
        if (!LayerSourceType.GEOJSON_MAP_ICONS.getSourceId().equals(layerId)) {
            return;
        }
        JsonNode layoutNode = layerObject.path("layout");
        if (!layoutNode.isObject()) {
            return;
        }

        ObjectNode layoutObject = (ObjectNode) layoutNode;
        layoutObject.remove("symbol-avoid-edges");

        // Icons may overlap, so none are hidden by collision with each other.
        layoutObject.put("icon-allow-overlap", true);
        // Draw the symbols in the order of the source
        layoutObject.put("symbol-z-order", "source");
    }

    /**
     * Adds a fixed-colour background at index 0, below every other layer. Calling this twice would
     * add two background layers.
     */
    private static void insertBackgroundLayer(ArrayNode layers) {
        ObjectMapper mapper = ObjectMappers.getSharedMapper();
        ObjectNode background = mapper.createObjectNode().put("id", "injected_local_background").put("type", "background");
        ObjectNode backgroundPaint = mapper.createObjectNode().put("background-color", "#F9FBF5");
        background.set("paint", backgroundPaint);
        ObjectNode metadata = mapper.createObjectNode();
        ArrayNode groups = mapper
            .createArrayNode()
            .add(StyleGroup.BASE.getKey())
            .add(StyleGroup.REDUCED.getKey());
        metadata.set("groups", groups);
        background.set("metadata", metadata);

        layers.insert(0, background);
    }

    private static boolean hasAnyGroup(JsonNode layerGroups, Set<String> groups) {
        for (JsonNode group : layerGroups) {
            String key = group.asText("");
            if (groups.contains(key)) return true;
        }
        return false;
    }

    enum StyleGroup {
        NONE,
        BASE,
        HYBRID,
        REDUCED,
        TOPO;

        public String getKey() {
            // Group keys are lower-case enum names, so BASE becomes "base". The English locale
            // keeps the conversion independent of the device locale.
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

}
