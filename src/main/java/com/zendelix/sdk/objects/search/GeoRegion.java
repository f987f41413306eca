package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * A {@link RelatedRegion} with a bounding box
 */
@JsonDeserialize(builder = GeoRegion.Builder.class)
public class GeoRegion extends RelatedRegion {

    /**
     * The bounding box is the only field added to RelatedRegion. It may be null.
     */
    private final BoundingBox mBbox;

    /**
     * The {@link BoundingBox bounding box} of this region
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    private GeoRegion(Builder builder) {
        super(builder);

        this.mBbox = builder.mBbox;
    }

    /**
     * Returns a builder for creating a new instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for instances of {@link GeoRegion}.
     */
    public static final class Builder extends RelatedRegionBaseBuilder<Builder, GeoRegion> {

        private BoundingBox mBbox;

        public Builder() {
        }

        /**
         * Starts a GeoRegion from a plain RelatedRegion, which has no bounding box, so mBbox stays
         * null until bbox(...) is called.
         */
        public Builder(RelatedRegion other) {
            super(other);
        }

        public Builder(GeoRegion geoRegion) {
            // The superclass copies the inherited region fields. Only the box is copied here.
            super(geoRegion);

            this.mBbox = geoRegion.mBbox;
        }

        /**
         * @see GeoRegion#getBbox()
         */
        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return this;
        }

        /**
         * Builds the {@link GeoRegion} instance.
         */
        @Override
        public GeoRegion build() {
            // build performs no checks, so the box may be null.
            return new GeoRegion(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
