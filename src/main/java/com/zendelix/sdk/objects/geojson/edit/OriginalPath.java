package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.UUID;

@JsonDeserialize(builder = OriginalPath.Builder.class)
public class OriginalPath
        extends IdObject {

    private final List<Segment> mSegments;

    private final TourPath.Meta mMeta;

    /**
     * An ordered list of {@link Segment}s.
     */
    public List<Segment> getSegments() {
        return mSegments;
    }

    public TourPath.Meta getMeta() {
        return mMeta;
    }

    // MARK: Calculated properties

    /**
     * @see SegmentUtils#getPoint(List)
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        return SegmentUtils.getPoint(mSegments);
    }

    /**
     * @see SegmentUtils#asGeoJson(List)
     */
    @JsonIgnore
    public GeoJsonFeatureCollection asGeoJson() {
        return SegmentUtils.asGeoJson(mSegments);
    }

    /**
     * @see SegmentUtils#getBbox(List)
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        return SegmentUtils.getBbox(mSegments);
    }

    /**
     * Checks if this path is empty.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // Relies on the copied segment list being non-null when the builder had no segments set.
        return mSegments.isEmpty();
    }

    // MARK: Construction

    private OriginalPath(OriginalPath.Builder builder) {
        super(builder);

        // The copy keeps the built path independent from later changes to the builder's segment
        // list.
        mSegments = CollectionUtils.safeCopy(builder.mSegments);
        // A missing meta is replaced by an empty default, so getMeta never returns null.
        mMeta = (builder.mMeta != null) ? builder.mMeta : TourPath.Meta.builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Create the {@link OriginalPath} using the builder pattern.
     * <p>
     * <pre>
     * {@code
     *
     * final OriginalPath originalPath = OriginalPath.builder()
     *         .segments(...)
     *         .build();
     * }
     * </pre>
     */
    public final static class Builder
            extends BaseBuilder<Builder, OriginalPath> {

        private List<Segment> mSegments;
        private TourPath.Meta mMeta;

        public Builder() {
            // Each fresh builder gets a random id, so two new paths never share one unless an id
            // is set explicitly.
            mId = UUID.randomUUID().toString();
        }

        public Builder(OriginalPath source) {
            // Copying via super keeps the source's id, so a rebuilt path stays the same object
            // rather than a new one.
            super(source);
            mSegments = CollectionUtils.safeCopy(source.mSegments);
            mMeta = source.mMeta;
        }

        /**
         * Create a copy of the tour path.
         *
         * @param path the tour path to copy
         *
         * @return the {@link Builder} instance
         */
        public Builder from(TourPath path) {
            // Takes segments and meta from the tour path but keeps this builder's own id.
            mSegments = CollectionUtils.safeCopy(path.getSegments());
            mMeta = path.getMeta();
            return this;
        }

        /**
         * Convert a {@link GeoJson} object to a {@link OriginalPath}.
         *
         * <pre>
         * {@code
         *
         * final OriginalPath path = OriginalPath.builder()
         *         .from(geoJsonFeature)
         *         .meta(...)
         *         .build();
         * }
         * </pre>
         *
         * @param geoJson the {@link GeoJson} object
         *
         * @return the {@link Builder} instance
         */
        public Builder from(GeoJson geoJson) {
            // The whole GeoJson becomes a single segment, replacing any segments already set.
            return segments(CollectionUtils.wrap(Segment.builder().from(geoJson).build()));
        }

        /**
         * An ordered list of {@link Segment}s.
         */
        @JsonProperty("segments")
        public Builder segments(List<Segment> segments) {
            mSegments = segments;
            return this;
        }

        /**
         * The path meta information.
         * <p>
         * Optional, defaults to {@code Meta.builder().build()}.
         */
        @JsonProperty("meta")
        public Builder meta(TourPath.Meta meta) {
            mMeta = meta;
            return this;
        }

        @Override
        public OriginalPath build() {
            return new OriginalPath(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
