/*
 * Reads the map region settings from optional app resources once, at construction, and keeps them
 * for the getters. The polygon is assembled as a GeoJSON node from a type string and an array of
 * JSON coordinate strings, then converted to a geometry. The bounds come from two JSON location
 * strings. Either stays null when its resources are absent or fail to parse, while the default
 * location is parsed anew on each call, with fixed coordinates as fallback.
 */
package com.zendelix.showcase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.showcase.framework.ResourceUtils;

import java.io.IOException;

public class MapRegionConfig {

    private final OAApplication application;
    private GeoJsonGeometry<?> regionPolygon;
    private BoundingBox regionBounds;

    MapRegionConfig(OAApplication application) {
        this.application = application;
        loadRegion();
    }

    private void loadRegion() {
        loadRegionPolygon();
        loadRegionBounds();
    }

    private void loadRegionPolygon() {
        // An id of 0 stands for an absent resource, so the polygon needs both the coordinates
        // array and the type string.
        int coordinatesId = ResourceUtils.getResourceId(application, "map__region_polygon__coordinates", "array");
        int typeId = ResourceUtils.getResourceId(application, "map__region_polygon__type", "string");

        if (coordinatesId != 0 && typeId != 0) {
            ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

            String type = application.getResources().getString(typeId);
            String[] coordinates = application.getResources().getStringArray(coordinatesId);

            ObjectNode geometryNode = mapper.createObjectNode();
            geometryNode.put("type", type);

            ArrayNode coordinatesArray = mapper.createArrayNode();
            for (String coordinate : coordinates) {
                try {
                    // Each array entry is parsed as its own JSON value. An entry that fails to
                    // parse is skipped, leaving fewer coordinates than entries.
                    coordinatesArray.add(mapper.readTree(coordinate));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            geometryNode.set("coordinates", coordinatesArray);

            GeoJsonGeometry<?> geometry;
            try {
                geometry = mapper.convertValue(geometryNode, GeoJsonGeometry.class);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }

            // A null or empty geometry leaves regionPolygon null.
            if (geometry == null || geometry.isEmpty()) {
                return;
            }

            regionPolygon = geometry;
        }
    }

    private void loadRegionBounds() {
        int boundsId = ResourceUtils.getResourceId(application, "map__region_bounds", "array");

        if (boundsId != 0) {
            String[] regionBounds = application.getResources().getStringArray(boundsId);
            ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

            // Exactly two entries, southwest then northeast, are needed. Any other count, or a
            // parse failure, leaves the bounds null.
            if (regionBounds.length == 2) {
                try {
                    ApiLocation southWest = mapper.readValue(regionBounds[0], ApiLocation.class);
                    ApiLocation northEast = mapper.readValue(regionBounds[1], ApiLocation.class);
                    this.regionBounds = BoundingBox.builder().southWest(southWest).northEast(northEast).build();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public GeoJsonGeometry<?> getRegionPolygon() {
        return regionPolygon;
    }

    public BoundingBox getRegionBounds() {
        return regionBounds;
    }

    /** The region's bounds, under the name the map screen calls. */
    public BoundingBox getBoundingBox() {
        return getRegionBounds();
    }

    public ApiLocation getDefaultLocation() {
        try {
            double latitude = Double.parseDouble(application.getString(R.string.map__latitude));
            double longitude = Double.parseDouble(application.getString(R.string.map__longitude));

            return new ApiLocation(latitude, longitude);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Reached only when a latitude or longitude string is not a valid number.
        return new ApiLocation(47.5675, 10.245);
    }
}
