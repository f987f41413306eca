/*
 * Holds the full details of a region as an immutable object whose final fields are filled only by
 * its nested Builder. Callers start from Region.builder() or newBuilder(), call setters that store
 * references on the builder, and then call build(). build() runs the private constructor, which
 * hands the builder to the snippet superclass and passes each list through
 * CollectionUtils.safeCopy. Jackson deserializes through the same Builder, matching JSON keys to
 * the @JsonProperty setters. apply passes the Region to an OoiDetailedAction, and asSnippet turns
 * it back into the snippet-level form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Region details.
 *
 * @see OoiDetailed
 * @see OoiDetailedAction
 */
@JsonDeserialize(builder = Region.Builder.class)
public class Region extends RegionSnippet implements OoiDetailed {

    @Nullable
    private final GeoJson mGeoJson;

    @Nullable
    private final List<IdObject> mLiterature;

    @Nullable
    private final List<IdObject> mMaps;

    @Nullable
    private final List<IdObject> mHighlights;

    @Nullable
    private final List<PageWidgetItem> mContentElements;

    @Nullable
    private final List<Image> mImages;

    @Nullable
    private final Texts mTexts;

    @Nullable
    private final List<CoordinatesItem> mCoordinates;

    /**
     * The area of the region as a GeoJSON object.
     * <p>
     * Convenience method that never returns <tt>null</tt>; returns <tt>Polygon.builder().build()</tt>
     * in case the original value was <tt>null</tt>, as it is optional.
     */
    @NonNull
    public GeoJson getGeoJson() {
        // When no geometry was set, an empty Polygon is built on each call. Callers never get null
        // here, but they also can't tell an absent geometry from an empty one; getGeoJsonString
        // keeps that difference by returning null.
        if (mGeoJson != null) {
            return mGeoJson;
        }

        return Polygon.builder().build(); // Empty object
    }

    /**
     * The area of the region as a GeoJSON object, in JSON format.
     */
    @Nullable
    @JsonIgnore
    public String getGeoJsonString() {
        // Unlike getGeoJson, no empty Polygon is substituted, so null means no geometry was set.
        // @JsonIgnore keeps this derived string out of serialized output.
        return (mGeoJson != null) ? mGeoJson.asJson() : null;
    }

    @Nullable
    public List<IdObject> getLiterature() {
        return mLiterature;
    }

    @Nullable
    public List<IdObject> getMaps() {
        return mMaps;
    }

    @Nullable
    public List<IdObject> getHighlights() {
        return mHighlights;
    }

    @Nullable
    public List<PageWidgetItem> getContentElements() {
        return mContentElements;
    }

    @Nullable
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * Texts in different languages.
     *
     * @see Texts
     */
    @Nullable
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Nullable
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public void apply(@NonNull OoiDetailedAction action) {
        // Java selects the handle method that best matches the static type Region, so one action
        // class can branch per object type without instanceof checks.
        action.handle(this);
    }

    @NonNull
    @Override
    public RegionSnippet asSnippet() {
        // Rebuilds the object through RegionSnippet's builder seeded from this, so the result is
        // typed at the snippet level rather than as this detailed Region.
        return new RegionSnippet.Builder(this)
                .build();
    }

    private Region(@NonNull Builder builder) {
        // The superclass constructor must run first and takes the snippet-level values from the
        // same builder. The final detail fields below are then each assigned exactly once.
        super(builder);
        // Each list goes through CollectionUtils.safeCopy, while texts and geometry are assigned
        // as the same references the builder holds.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mGeoJson = builder.mGeoJson;
        mLiterature = CollectionUtils.safeCopy(builder.mLiterature);
        mMaps = CollectionUtils.safeCopy(builder.mMaps);
        mHighlights = CollectionUtils.safeCopy(builder.mHighlights);
        mContentElements = CollectionUtils.safeCopy(builder.mContentElements);
    }

    /**
     * Creates a new builder instance.
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        // Seeds a builder with every field of this object, so a caller can change a few values and
        // build a new Region; this instance's final fields can't be reassigned.
        return new Builder(this);
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Regions have no winter flag, so this is fixed to false. Because the getter carries
        // @JsonProperty("isWinter") the value is written out, while the builder's isWinter setter
        // ignores any incoming value.
        return false;
    }

    /**
     * Builder class for {@link Region}.
     *
     * @see Region
     */
    public static final class Builder extends RegionBaseBuilder<Builder, Region> implements OoiDetailedBuilder<Builder, Region> {

        @Nullable
        private List<Image> mImages;

        @Nullable
        private Texts mTexts;

        @Nullable
        private List<CoordinatesItem> mCoordinates;

        @Nullable
        private GeoJson mGeoJson;

        @Nullable
        private List<IdObject> mLiterature;

        @Nullable
        private List<IdObject> mMaps;

        @Nullable
        private List<IdObject> mHighlights;

        @Nullable
        private List<PageWidgetItem> mContentElements;

        public Builder() {
            super();

            // A new builder sets the type to REGION. The images list starts empty so addImage has
            // a list to work on before images(...) is called.
            type(OoiType.REGION);

            mImages = new ArrayList<>();
        }

        public Builder(@NonNull Region region) {
            // Copy constructor used by newBuilder: super(region) restores the snippet-level
            // values, then each detail field is taken from the region, with lists passed through
            // safeCopy.
            super(region);
            mImages = CollectionUtils.safeCopy(region.mImages);
            mTexts = region.mTexts;
            mCoordinates = CollectionUtils.safeCopy(region.mCoordinates);
            mGeoJson = region.mGeoJson;
            mLiterature = CollectionUtils.safeCopy(region.mLiterature);
            mMaps = CollectionUtils.safeCopy(region.mMaps);
            mHighlights = CollectionUtils.safeCopy(region.mHighlights);
            mContentElements = CollectionUtils.safeCopy(region.mContentElements);
        }

        /**
         * The area of the region as a GeoJSON object.
         *
         * @param geoJson the geometry of the area
         * @return this builder instance for chaining
         */
        @SuppressWarnings("WeakerAccess")
        @NonNull
        @JsonProperty("geoJson")
        public Builder geoJson(@Nullable GeoJson geoJson) {
            // Stores the reference as given. Null is allowed and later makes getGeoJson return an
            // empty Polygon.
            mGeoJson = geoJson;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        @NonNull
        @JsonProperty("literature")
        public Builder literature(@Nullable List<IdObject> literature) {
            // The literature, maps and highlights setters each keep the list reference they are
            // given, including null; the list only passes through safeCopy when build() runs.
            mLiterature = literature;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        @NonNull
        @JsonProperty("maps")
        public Builder maps(@Nullable List<IdObject> maps) {
            mMaps = maps;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        @NonNull
        @JsonProperty("highlights")
        public Builder highlights(@Nullable List<IdObject> highlights) {
            mHighlights = highlights;
            return this;
        }

        /**
         * The content elements of the region page.
         *
         * @param contentElements the content elements
         * @return this builder instance for chaining
         */
        @NonNull
        @JsonProperty("contentElements")
        public Builder contentElements(@Nullable List<PageWidgetItem> contentElements) {
            mContentElements = contentElements;
            return this;
        }

        @NonNull
        @Override
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
            // Replaces the whole list, including any images added earlier with addImage; passing
            // null discards them.
            mImages = images;
            return this;
        }

        /**
         * Texts in different languages.
         *
         * @see Texts
         */
        @NonNull
        @Override
        @JsonProperty("texts")
        public Builder texts(@Nullable Texts texts) {
            mTexts = texts;
            return this;
        }

        @NonNull
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(@Nullable List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        /**
         * Not supported for {@link Region}; the value is ignored and an error message is printed.
         *
         * @param isWinter unused, {@link Region#isWinter()} is always <code>false</code>
         * @return this builder instance for chaining
         */
        @NonNull
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // The flag is neither stored nor forwarded; only a message goes to standard error. A
            // JSON payload carrying isWinter, such as one written from Region's own getter,
            // therefore triggers this message during deserialization.
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @NonNull
        @Override
        public Builder addImage(@NonNull Image image) {
            // Passes primary as true, so the one-argument form adds the image as primary.
            return addImage(image, true);
        }

        @NonNull
        @Override
        public Builder addImage(@NonNull Image image, boolean primary) {
            // The builder's list is passed by reference and nothing is reassigned here, so any
            // change must happen inside OoiUtils.addImage on that list object.
            OoiUtils.addImage(mImages, image, primary);
            return this;
        }

        @NonNull
        @Override
        public Builder removeImage(@NonNull Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @NonNull
        @Override
        public Region build() {
            // Each call creates a new Region from the builder's current values, so one builder can
            // build several objects.
            return new Region(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            // Gives generic base-builder code a reference typed as this Builder.
            return this;
        }
    }

}
