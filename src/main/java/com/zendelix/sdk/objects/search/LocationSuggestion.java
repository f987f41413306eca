/*
 * Models a suggested location point with an optional subtitle and bounding box, as an immutable
 * Suggestion whose fields are set once from its nested Builder. The no-arg Builder presets the
 * LOCATION type, and Jackson uses that builder for deserialization, mapping the subtitle, point
 * and bbox keys to its setters before calling build. Callers dispatch on the kind through apply
 * with an ISuggestionAction, and newBuilder starts a builder seeded from an existing instance.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A suggested {@link ApiLocation}
 */
@JsonDeserialize(builder = LocationSuggestion.Builder.class)
public class LocationSuggestion extends Suggestion {

    private final String mSubtitle;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    /**
     * The subtitle
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * The point as {@link ApiLocation}
     */
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * An optional bounding box around the suggested coordinates
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    @Override
    public void apply(ISuggestionAction action) {
        // Passing this from inside this class picks the LocationSuggestion overload of handle at
        // compile time, which is what routes the visitor to the right method.
        action.handle(this);
    }

    @Override
    public boolean isValid() {
        // A location without a point fails even when the base checks pass; a missing bbox or
        // subtitle does not.
        return super.isValid() && mPoint != null;
    }

    private LocationSuggestion(Builder builder) {
        super(builder);

        this.mSubtitle = builder.mSubtitle;
        this.mPoint = builder.mPoint;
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
     * A builder for instances of {@link LocationSuggestion}.
     */
    public static final class Builder extends Suggestion.SuggestionBaseBuilder<Builder, LocationSuggestion> {

        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        /**
         * Every fresh builder, including the one Jackson creates, starts with type LOCATION.
         */
        public Builder() {
            type(Type.LOCATION);
        }

        /**
         * Point and bbox are shared by reference with the source, so the resulting instance holds
         * the same objects.
         */
        public Builder(LocationSuggestion suggestion) {
            super(suggestion);

            this.mSubtitle = suggestion.mSubtitle;
            this.mPoint = suggestion.mPoint;
            this.mBbox = suggestion.mBbox;
        }

        /**
         * @see LocationSuggestion#getSubtitle()
         */
        @JsonProperty("subtitle")
        public Builder subtitle(String subtitle) {
            this.mSubtitle = subtitle;
            return this;
        }

        /**
         * @see LocationSuggestion#getPoint()
         */
        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            this.mPoint = point;
            return this;
        }

        /**
         * @see LocationSuggestion#getBbox()
         */
        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return this;
        }

        /**
         * Builds the {@link LocationSuggestion} instance.
         */
        @Override
        public LocationSuggestion build() {
            return new LocationSuggestion(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
