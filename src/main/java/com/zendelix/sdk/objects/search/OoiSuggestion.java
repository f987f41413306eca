/*
 * Models a suggested Ooi identified by id, with an optional subtitle, point and bounding box, as
 * an immutable Suggestion populated from its nested Builder. Jackson also uses that builder to
 * deserialize JSON through its annotated setters. Validity hinges on the id, not on the point.
 * apply routes the instance to the OoiSuggestion overload of an ISuggestionAction, and newBuilder
 * seeds a builder from an existing instance for modified copies.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A suggested Ooi. You can use {@link #getId()} to retrieve the Ooi.
 */
@JsonDeserialize(builder = OoiSuggestion.Builder.class)
public class OoiSuggestion extends Suggestion {

    private final String mSubtitle;
    private final String mId;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    /**
     * The subtitle
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * The id of the suggested Ooi
     */
    public String getId() {
        return mId;
    }

    /**
     * May be null: unlike the location and coordinate suggestions, isValid here does not require a
     * point.
     */
    public ApiLocation getPoint() {
        return mPoint;
    }

    public BoundingBox getBbox() {
        return mBbox;
    }


    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }

    @Override
    public boolean isValid() {
        // Requires a non-null id on top of the base checks; point, bbox and subtitle are optional.
        return super.isValid() && mId != null;
    }

    private OoiSuggestion(Builder builder) {
        super(builder);

        this.mSubtitle = builder.mSubtitle;
        this.mId = builder.mId;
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
     * A builder for instances of {@link OoiSuggestion}.
     */
    public static final class Builder extends Suggestion.SuggestionBaseBuilder<OoiSuggestion.Builder, OoiSuggestion> {

        private String mId;
        private String mSubtitle;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        /**
         * Unlike the coordinate and location builders, this one presets no type, so any type has
         * to come from the base builder or an explicit type call.
         */
        public Builder() {
        }

        /**
         * Field references are copied, so the point and bounding box objects are shared with the
         * source suggestion.
         */
        public Builder(OoiSuggestion suggestion) {
            super(suggestion);

            this.mId = suggestion.mId;
            this.mSubtitle = suggestion.mSubtitle;
            this.mPoint = suggestion.mPoint;
            this.mBbox = suggestion.mBbox;
        }

        /**
         * @see OoiSuggestion#getId()
         */
        @JsonProperty("id")
        public Builder id(String id) {
            this.mId = id;
            return this;
        }

        /**
         * @see OoiSuggestion#getSubtitle()
         */
        @JsonProperty("subtitle")
        public Builder subtitle(String subtitle) {
            this.mSubtitle = subtitle;
            return this;
        }

        /**
         * @see OoiSuggestion#getPoint()
         */
        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            this.mPoint = point;
            return this;
        }

        /**
         * @see OoiSuggestion#getBbox()
         */
        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return this;
        }

        /**
         * Builds the {@link OoiSuggestion} instance.
         */
        @Override
        public OoiSuggestion build() {
            return new OoiSuggestion(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
