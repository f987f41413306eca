package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;

/**
 * Converts the GeoJSON of an edited (planned) tour into a {@link TourPath}.
 */
public class EditGeoJsonConverter {

    private EditGeoJsonConverter() {
    }

    /**
     * Each feature of the GeoJSON becomes one manually drawn {@link Segment} of the path, in order.
     *
     * @param geoJson a GeoJSON object: a feature collection, a feature or a geometry
     * @return the path, or null if the GeoJSON can't be read or has no features
     */
    public static TourPath asPath(ObjectNode geoJson) {
        GeoJson parsed;
        try {
            parsed = ObjectMappers.getSharedMapper().treeToValue(geoJson, GeoJson.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            return null;
        }
        if (parsed == null || !parsed.isValid()) {
            return null;
        }

        GeoJsonFeatureCollection collection = GeoJsonUtils.normalize(parsed);
        if (collection == null || collection.getFeatures() == null || collection.getFeatures().isEmpty()) {
            return null;
        }

        TourPath.Builder builder = TourPath.builder()
            .meta(TourPath.Meta.builder().inputType(InputType.MANUAL).build());
        for (GeoJsonFeature feature : collection.getFeatures()) {
            builder.add(Segment.builder().from(feature).build());
        }
        return builder.build();
    }
}
