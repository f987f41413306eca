package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Polygon represents a closed linear area described by a {@link List} of
 * exterior and interior rings.
 * <p>
 * <code>
 * Polygon polygon = Polygon.builder()
 * .coordinates(...)
 * .build();
 * </code>
 *
 * @exclude
 */
@JsonDeserialize(builder = Polygon.Builder.class)
public class Polygon
        extends GeoJsonGeometry<List<List<ApiLocation>>> {

    @Override
    @JsonIgnore
    public void apply(GeoJsonAction action) {
        action.handle(this);
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        return super.isValid()
                && (getType() == GeoJson.Type.POLYGON);
    }

    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        // Rings are flattened in order, exterior first then interiors, so the result does not form
        // one closed ring.
        List<ApiLocation> joined = new ArrayList<>();
        for (List<ApiLocation> subLines : getCoordinates()) {
            joined.addAll(subLines);
        }
        return joined;
    }

    // MARK: Builder

    /**
     * Instantiate a new Polygon object from the Builder's values.
     */
    private Polygon(Builder builder) {
        // Coordinates are copied on build, so later edits to the builder's list do not reach this
        // Polygon.
        super(
                builder.mType,
                builder.mBbox,
                CollectionUtils.safeCopy(builder.mCoordinates),
                builder.mAdditionalFields);
    }

    /**
     * Create a new Builder from an existing Polygon.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Create a new Polygon with a default builder already set.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder
            extends GeoJsonGeometryBaseBuilder<List<List<ApiLocation>>, Builder, Polygon> {

        /**
         * Create a new Builder.
         */
        public Builder() {
            type(GeoJson.Type.POLYGON);
        }

        /**
         * Create a Builder from an existing Polygon. All edge lists are copied
         * by-reference.
         */
        public Builder(Polygon source) {
            // The outer ring list is copied but the source's bounding box is not carried over.
            super(source.getType(), CollectionUtils.safeCopy(source.getCoordinates()), source.getAdditionalFields());
        }

        /**
         * Build and return a new Polygon.
         */
        @Override
        public Polygon build() {
            // Goes through self() so a subclass overriding self() still supplies its own builder.
            return new Polygon(self());
        }

        /**
         * @exclude
         */
        @Override
        public Builder self() {
            return this;
        }
    }
}
