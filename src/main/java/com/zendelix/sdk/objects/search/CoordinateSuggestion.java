/*
 * Models a suggestion that resolves to a point, with an optional subtitle and bounding box, as an
 * immutable Suggestion built only through its nested Builder. Jackson deserializes it by creating
 * a Builder with the no-arg constructor, which presets the COORDINATE type, feeding the annotated
 * setters and then calling build. Consumers branch on the concrete kind by passing an
 * ISuggestionAction to apply, and newBuilder returns a pre-filled builder for making changed
 * copies.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A suggested {@link ApiLocation} based on coordinates
 */
@JsonDeserialize(builder = CoordinateSuggestion.Builder.class)
public class CoordinateSuggestion extends Suggestion {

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
        // Double dispatch: the static type of this selects the CoordinateSuggestion overload of
        // handle, so the visitor needs no instanceof checks.
        action.handle(this);
    }

    @Override
    public boolean isValid() {
        // Adds a required point on top of the base checks; subtitle and bbox may stay null.
        return super.isValid() && mPoint != null;
    }

    private CoordinateSuggestion(Builder builder) {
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
     * A builder for instances of {@link CoordinateSuggestion}.
     */
    public static final class Builder extends Suggestion.SuggestionBaseBuilder<Builder, CoordinateSuggestion> {

        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        /**
         * Presetting the type here means builder() and the builder Jackson creates both start out
         * typed COORDINATE.
         */
        public Builder() {
            type(Type.COORDINATE);
        }

        /**
         * Copies field references, not the point or box objects, so an instance built from this
         * builder shares them with the source.
         */
        public Builder(CoordinateSuggestion suggestion) {
            super(suggestion);

            this.mSubtitle = suggestion.mSubtitle;
            this.mPoint = suggestion.mPoint;
            this.mBbox = suggestion.mBbox;
        }

        /**
         * @see CoordinateSuggestion#getSubtitle()
         */
        @JsonProperty("subtitle")
        public Builder subtitle(String subtitle) {
            this.mSubtitle = subtitle;
            return this;
        }

        /**
         * @see CoordinateSuggestion#getPoint()
         */
        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            this.mPoint = point;
            return this;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return this;
        }

        /**
         * Builds the {@link CoordinateSuggestion} instance.
         */
        @Override
        public CoordinateSuggestion build() {
            return new CoordinateSuggestion(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
