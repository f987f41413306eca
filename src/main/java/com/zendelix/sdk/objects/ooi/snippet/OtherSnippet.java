package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.utils.TimestampUtils;

/**
 * Represents a summary for any other OOI.
 */
@JsonDeserialize(builder = OtherSnippet.Builder.class)
public class OtherSnippet extends Ooi implements OoiSnippet {

    private final String mTeaserText;

    private final BoundingBox mBbox;

    private final OtherSnippetData mData;

    /**
     * Apply an {@link OoiSnippetAction} to this instance.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Teaser text.
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * A bounding box around this object. For point objects, this
     * is the same bbox as for the location.
     *
     * @see Other#getBbox()
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * @see Other#getData()
     */
    public OtherSnippetData getData() {
        return mData;
    }

    @Override
    public boolean isValid() {
        // Requires data but not category, which reverses OrganizationSnippet, where category is
        // required and point is not.
        return (getId() != null) && (getTitle() != null) && (getType() != null) && (getPoint() != null)
            && (mData != null);
    }

    // Don't use this constructor directly
    private OtherSnippet(Builder builder) {
        super(builder);

        mTeaserText = builder.mTeaserText;
        mBbox = builder.mBbox;
        mData = builder.mData;
    }

    /**
     * Returns an empty builder that uses a {@link LocationSnippetData} as default data object.
     * Use {@link #builder(OtherSnippetData.Type)} in combination with {@link #newBuilder()} to set a different type
     * of the data object.
     *
     * @see #builder(OtherSnippetData.Type)
     */
    public static Builder builder() {
        // LOCATION is the default data type when none is given.
        return builder(OtherSnippetData.Type.LOCATION);
    }

    /**
     * Returns an empty builder that uses the specified {@link OtherSnippetData.Type} for the data object.
     *
     * @see #builder()
     */
    public static Builder builder(OtherSnippetData.Type dataType) {
        OtherSnippetData data;
        // Each branch builds an empty data object of the matching class. Any type not listed,
        // including LOCATION, falls back to location data.
        switch (dataType) {
            case SEGMENT:
                data = SegmentSnippetData.builder().build();
                break;
            case SEGMENT_POINT:
                data = SegmentPointSnippetData.builder().build();
                break;
            case WAYPOINT:
                data = WaypointSnippetData.builder().build();
                break;
            case CROSSING:
                data = CrossingSnippetData.builder().build();
                break;
            case OFFLINE_MAP:
                data = OfflineMapSnippetData.builder().build();
                break;
            case LOCATION:
            default:
                data = LocationSnippetData.builder().build();
                break;
        }

        // Add some timestamps
        String currentTimestamp = TimestampUtils.iso8601Timestamp();
        // Starts with a meta that holds only these timestamps. Calling meta() later on the builder
        // replaces the whole object, timestamps included.
        return new Builder()
            .data(data)
            .meta(Meta.builder()
                .timestamp(Timestamp.builder()
                    .createdAt(currentTimestamp)
                    .changedByClientAt(currentTimestamp)
                    .lastModifiedAt(currentTimestamp)
                    .build())
                .build());
    }

    /**
     * Returns a new builder that is initialized with the settings
     * from this object.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder for this class.
     */
    public static class Builder extends OoiBaseBuilder<Builder, OtherSnippet> implements OoiSnippetBuilder<Builder, OtherSnippet> {

        private String mTeaserText;
        private OtherSnippetData mData;
        private BoundingBox mBbox;

        public Builder() {
            // Every OtherSnippet builder created from scratch is typed OTHER.
            type(OoiType.OTHER);
        }

        public Builder(OtherSnippet snippet) {
            super(snippet);

            mTeaserText = snippet.mTeaserText;
            // The data object is shared with the source snippet, not copied.
            mData = snippet.mData;
            mBbox = snippet.mBbox;
        }

        /**
         * Sets the teaser text.
         *
         * @see Other#getTeaserText()
         */
        @JsonProperty("teaserText")
        public Builder teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            // Returns this directly rather than self(), which gives the same result because this
            // builder class is concrete.
            return this;
        }

        /**
         * Sets the bbox.
         *
         * @see Other#getBbox()
         */
        @JsonProperty("bbox")
        public Builder bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return this;
        }

        /**
         * Sets the data object.
         *
         * @see Other#getData()
         */
        @JsonProperty("data")
        public Builder data(OtherSnippetData data) {
            this.mData = data;
            return this;
        }

        /**
         * Builds and returns the object.
         */
        @Override
        public OtherSnippet build() {
            return new OtherSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
