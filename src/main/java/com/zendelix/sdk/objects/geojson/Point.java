package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Point represents a single location.
 *
 * @exclude
 */
@JsonDeserialize(builder = Point.Builder.class)
public class Point
        extends GeoJsonGeometry<ApiLocation> {

    /**
     * Double dispatch: the visitor's Point overload is chosen here, so each geometry subclass must
     * override apply itself.
     */
    @Override
    @JsonIgnore
    public void apply(GeoJsonAction action) {
        action.handle(this);
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // A geometry deserialized with a different type tag fails validation even if its base
        // fields are fine.
        return super.isValid()
                && (getType() == GeoJson.Type.POINT);
    }

    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates() {
        // A point has one coordinate, so the joined list holds exactly that single location.
        return CollectionUtils.wrap(getCoordinates());
    }

    // MARK: Builder

    private Point(Builder builder) {
        // Coordinates are passed through as given, unlike Polygon, so the Point shares the
        // builder's location object.
        super(
                builder.mType,
                builder.mBbox,
                builder.mCoordinates,
                builder.mAdditionalFields);
    }

    /**
     * Create a new Builder from an existing Point.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Create a new Point with a Builder with default values already set.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder
            extends GeoJsonGeometryBaseBuilder<ApiLocation, Builder, Point> {

        /**
         * Create a new Builder.
         */
        public Builder() {
            type(GeoJson.Type.POINT);
        }

        /**
         * Create a Builder from an existing Point. All objects are copied
         * by-reference.
         */
        public Builder(Point source) {
            // Bbox is not passed on, so a rebuilt Point drops the source's bounding box unless set
            // again.
            super(source.getType(), source.getCoordinates(), source.getAdditionalFields());
        }

        @Override
        public Point build() {
            return new Point(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
