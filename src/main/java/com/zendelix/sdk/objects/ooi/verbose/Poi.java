/*
 * Immutable point of interest with images, texts, coordinates, regions, contact, id lists for
 * recommendations and accessibility reports, media, map content options, a country code, and
 * winter and destination flags. It is built through its nested Builder. Jackson creates a Builder,
 * calls the setters named by @JsonProperty for each JSON key, and then calls build(). The private
 * constructor passes each list through CollectionUtils.safeCopy and stores the other values as
 * given. newBuilder seeds a Builder with every field of an existing Poi so that a changed copy can
 * be made, and asSnippet reduces it to a PoiSnippet.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a poi.
 */
@JsonDeserialize(builder = Poi.Builder.class)
public class Poi extends PoiSnippet implements OoiDetailed {

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final List<RelatedRegion> mRegions;

    /**
     * Set only through the builder's isWinter setter, so it is false when neither the JSON nor the
     * caller sets it.
     */
    private final boolean mIsWinter;

    private final Contact mContact;

    /**
     * Holds IdObject references only, not full ooi objects; the same applies to the accessibility
     * reports and recommendations lists.
     */
    private final List<IdObject> mTourRecommendations;

    private final List<IdObject> mAccessibilityReports;

    private final boolean mIsDestination;

    /**
     * Taken from the "countryCode" key as given; this class checks no format.
     */
    private final String mCountryCode;

    private final Media mMedia;

    private final List<MapContentOption> mMapContentOptions;

    private final List<IdObject> mRecommendations;

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * If the builder received "isWinter": true, this returns true. Without that key it returns
     * false.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    public Media getMedia() {
        return mMedia;
    }

    public List<MapContentOption> getMapContentOptions() {
        return mMapContentOptions;
    }

    public Contact getContact() {
        return mContact;
    }

    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    public List<IdObject> getTourRecommendations() {
        return mTourRecommendations;
    }

    public List<IdObject> getRecommendations() {
        return mRecommendations;
    }

    /**
     * The explicit name keeps the key "isDestination"; the default bean name for an is-getter
     * would be "destination".
     */
    @JsonProperty("isDestination")
    public boolean isDestination() {
        return mIsDestination;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Applies the given OoiDetailedAction
     *
     * @param action OoiDetailedAction to call with this object
     */
    @Override
    public void apply(OoiDetailedAction action) {
        // The static type of this is Poi, so handle(Poi) is the overload called.
        action.handle(this);
    }

    @Override
    public PoiSnippet asSnippet() {
        // Returns a new PoiSnippet built by the snippet's copy builder from this Poi, not a Poi.
        return new PoiSnippet.Builder(this).build();
    }

    private Poi(Builder builder) {
        // The super constructor fills the snippet fields. The seven list fields go through
        // safeCopy, while texts, contact and media keep the builder's instances. The two flags and
        // the country code are taken as they are.
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mContact = builder.mContact;
        mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
        mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        mIsDestination = builder.mIsDestination;
        mCountryCode = builder.mCountryCode;
        mMedia = builder.mMedia;
        mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
        mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Jackson instantiates this class for Poi JSON. PoiBaseBuilder handles the snippet-level
     * fields.
     */
    public static final class Builder extends PoiBaseBuilder<Builder, Poi> implements OoiDetailedBuilder<Builder, Poi> {
        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private List<RelatedRegion> mRegions;

        private boolean mIsWinter;

        private Contact mContact;

        private List<IdObject> mTourRecommendations;

        private List<IdObject> mAccessibilityReports;

        private boolean mIsDestination;

        private String mCountryCode;

        private Media mMedia;

        private List<MapContentOption> mMapContentOptions;

        private List<IdObject> mRecommendations;

        public Builder() {
            // The type is set first, so a Poi built in code reports POI. Only images is
            // pre-created, so every other list stays null and both flags stay false until they are
            // set.
            type(OoiType.POI);

            mImages = new ArrayList<>();
        }

        public Builder(Poi object) {
            // Copy constructor behind newBuilder. The same seven lists go through safeCopy, and
            // the remaining fields are taken from the source as they are.
            super(object);

            mImages = CollectionUtils.safeCopy(object.mImages);
            mTexts = object.mTexts;
            mCoordinates = CollectionUtils.safeCopy(object.mCoordinates);
            mRegions = CollectionUtils.safeCopy(object.mRegions);
            mIsWinter = object.mIsWinter;
            mContact = object.mContact;
            mTourRecommendations = CollectionUtils.safeCopy(object.mTourRecommendations);
            mAccessibilityReports = CollectionUtils.safeCopy(object.mAccessibilityReports);
            mIsDestination = object.mIsDestination;
            mCountryCode = object.mCountryCode;
            mMedia = object.mMedia;
            mMapContentOptions = CollectionUtils.safeCopy(object.mMapContentOptions);
            mRecommendations = CollectionUtils.safeCopy(object.mRecommendations);
        }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(final List<MapContentOption> mapContentOptions) {
            this.mMapContentOptions = mapContentOptions;

            return this;
        }

        @JsonProperty("regions")
        public Builder regions(final List<RelatedRegion> regions) {
            this.mRegions = regions;

            return this;
        }

        @JsonProperty("contact")
        public Builder contact(final Contact contact) {
            this.mContact = contact;

            return this;
        }

        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(final List<IdObject> tourRecommendations) {
            this.mTourRecommendations = tourRecommendations;

            return this;
        }

        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(final List<IdObject> accessibilityReports) {
            this.mAccessibilityReports = accessibilityReports;

            return this;
        }

        @JsonProperty("isDestination")
        public Builder isDestination(final boolean isDestination) {
            this.mIsDestination = isDestination;

            return this;
        }

        @JsonProperty("countryCode")
        public Builder countryCode(final String countryCode) {
            this.mCountryCode = countryCode;

            return this;
        }

        @JsonProperty("media")
        public Builder media(final Media media) {
            this.mMedia = media;

            return this;
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            // Stores the caller's list, and addImage and removeImage then operate on it. The copy
            // through safeCopy happens only in build().
            mImages = images;

            return this;
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts) {
            mTexts = texts;

            return this;
        }

        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;

            return this;
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter) {
            // Unlike a type without winter state, this builder keeps the flag, and build() copies
            // it into the Poi.
            this.mIsWinter = isWinter;

            return this;
        }

        @JsonProperty("recommendations")
        public Builder recommendations(List<IdObject> recommendations) {
            mRecommendations = recommendations;

            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Appends by default, passing true for append.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean append) {
            OoiUtils.addImage(mImages, image, append);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Poi build() {
            // Each call yields a new Poi from the current builder state, and the builder stays
            // usable afterwards.
            return new Poi(this);
        }

        @Override
        protected Builder self() {
            // Returns this builder as the concrete Builder type used for chaining.
            return this;
        }
    }
}
