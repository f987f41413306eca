/*
 * Holds the full detail of a hut on top of the fields inherited from HutSnippet, and is created
 * only through its nested Builder, either in code via builder() or by Jackson, which the class
 * annotation sends to the Builder's @JsonProperty setters and then build(). Every field is final
 * and set once in the private constructor from the builder's current values. newBuilder() goes the
 * other way, loading a Builder with this hut's values so a changed copy can be built. asSnippet()
 * turns the hut into a plain HutSnippet, and apply() hands it to an OoiDetailedAction typed as a
 * Hut.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.BedCountInfo;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.HutInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A verbose hut OOI
 */
@JsonDeserialize(builder = Hut.Builder.class)
public class Hut extends HutSnippet implements OoiDetailed {
    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final List<RelatedRegion> mRegions;

    /**
     * A primitive, so a hut built without calling isWinter(...), or read from JSON without that
     * key, reports false.
     */
    private final boolean mIsWinter;

    private final Season mSeason;

    private final BedCountInfo mBedCountInfo;

    private final Contact mContact;

    private final List<IdObject> mAccessibilityReports;

    private final List<IdObject> mTourRecommendations;

    private final List<IdObject> mAccessTours;

    private final List<IdObject> mTransitTours;

    private final LandlordInfo mLandlordInfo;

    private final HolderInfo mHolderInfo;

    private final List<TagGroup> mClassifications;

    /**
     * Like mIsWinter, this is false unless the builder was given true.
     */
    private final boolean mIsDestination;

    private final String mCountryCode;

    /**
     * A primitive int, so 0 is stored both when the year was never set and when the input held 0;
     * callers cannot tell these apart.
     */
    private final int mYearBuilt;

    private final String mClassificationLabel;

    /**
     * A set, so each HutInfo tag is held at most once; hasHutInfo is the null-tolerant way to test
     * for one tag.
     */
    private final Set<HutInfo> mHutInfo;

    private final List<Booking> mBookings;

    private final List<MapContentOption> mMapContentOptions;

    private final List<IdObject> mRecommendations;

    /**
     * Start and end of the season
     */
    public Season getSeason() {
        return mSeason;
    }

    /**
     * Contains information about the amount of beds per bed type
     *
     * @see BedCountInfo
     */
    public BedCountInfo getBedCountInfo() {
        return mBedCountInfo;
    }

    /**
     * Contact information
     */
    public Contact getContact() {
        return mContact;
    }

    /**
     * @see MapContentOption
     */
    public List<MapContentOption> getMapContentOptions() {
        return mMapContentOptions;
    }

    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    public List<IdObject> getTourRecommendations() {
        return mTourRecommendations;
    }

    public List<IdObject> getAccessTours() {
        return mAccessTours;
    }

    public List<IdObject> getTransitTours() {
        return mTransitTours;
    }

    public LandlordInfo getLandlordInfo() {
        return mLandlordInfo;
    }

    public HolderInfo getHolderInfo() {
        return mHolderInfo;
    }

    public List<TagGroup> getClassifications() {
        return mClassifications;
    }

    /**
     * List of booking links
     */
    public List<Booking> getBookings() {
        return mBookings;
    }

    /**
     * Returns whether the hut has a remarkable value as a long-distance hike destination.
     */
    @JsonProperty("isDestination")
    public boolean isDestination() {
        // Without the explicit name, Jackson would derive the property "destination" from this
        // boolean getter, which would not match the "isDestination" key the Builder reads.
        return mIsDestination;
    }

    /**
     * Country code
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Year the hut was built
     */
    public int getYearBuilt() {
        return mYearBuilt;
    }

    /**
     * Classification label like 'mountain hut', 'cabin', etc.
     */
    public String getClassificationLabel() {
        return mClassificationLabel;
    }

    public Set<HutInfo> getHutInfo() {
        return mHutInfo;
    }

    /**
     * Helper method to check if the appropriate hut info tag exists.
     *
     * @see #getHutInfo()
     */
    public boolean hasHutInfo(HutInfo hutInfo) {
        // Returns false rather than throwing when no tag set was ever given, because the builder
        // leaves mHutInfo null until hutInfo(...) or addHutInfo is called.
        return mHutInfo != null && mHutInfo.contains(hutInfo);
    }

    /**
     * List of recommendations for restaurants, shops, etc.
     */
    public List<IdObject> getRecommendations() {
        return mRecommendations;
    }

    /**
     * @see Image
     */
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * @see Texts
     */
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * @see CoordinatesItem
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Defines whether or not this can also be used as a winter-POI.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Named explicitly for the same reason as isDestination, so written JSON uses the
        // "isWinter" key that the Builder's isWinter setter accepts.
        return mIsWinter;
    }

    /**
     * List of regions the OOI is embedded into
     */
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @Override
    public void apply(final OoiDetailedAction action) {
        // Because this has the static type Hut here, the action receives the hut through the
        // handle overload that matches Hut.
        action.handle(this);
    }

    @Override
    public HutSnippet asSnippet() {
        // The snippet builder takes this hut as its source, so the result carries only what a
        // HutSnippet can hold.
        return new HutSnippet.Builder(this).build();
    }

    private Hut(final Builder builder) {
        // The inherited snippet fields must be set first, since Java requires the superclass
        // constructor to run before this class's fields are assigned.
        super(builder);

        // Collection fields go through CollectionUtils.safeCopy, while single objects such as
        // texts, season and contact are assigned as the same references the builder holds.
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mRegions = CollectionUtils.safeCopy(builder.mRegions);
        this.mIsWinter = builder.mIsWinter;
        this.mSeason = builder.mSeason;
        this.mBedCountInfo = builder.mBedCountInfo;
        this.mContact = builder.mContact;
        this.mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        this.mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
        this.mAccessTours = CollectionUtils.safeCopy(builder.mAccessTours);
        this.mTransitTours = CollectionUtils.safeCopy(builder.mTransitTours);
        this.mLandlordInfo = builder.mLandlordInfo;
        this.mHolderInfo = builder.mHolderInfo;
        this.mClassifications = CollectionUtils.safeCopy(builder.mClassifications);
        this.mIsDestination = builder.mIsDestination;
        this.mCountryCode = builder.mCountryCode;
        this.mYearBuilt = builder.mYearBuilt;
        this.mClassificationLabel = builder.mClassificationLabel;
        this.mHutInfo = CollectionUtils.safeCopy(builder.mHutInfo);
        this.mBookings = CollectionUtils.safeCopy(builder.mBookings);
        this.mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
        this.mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        // Example: hut.newBuilder().yearBuilt(1900).build() gives a new Hut whose other fields all
        // come from hut, and hut itself keeps its values because its fields are final.
        return new Builder(this);
    }

    /**
     * Convenience builder for this type
     */
    public static final class Builder extends HutBaseBuilder<Builder, Hut> implements OoiDetailedBuilder<Builder, Hut> {
        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private List<RelatedRegion> mRegions;

        private boolean mIsWinter;

        private Season mSeason;

        private BedCountInfo mBedCountInfo;

        private Contact mContact;

        private List<IdObject> mAccessibilityReports;

        private List<IdObject> mTourRecommendations;

        private List<IdObject> mAccessTours;

        private List<IdObject> mTransitTours;

        private LandlordInfo mLandlordInfo;

        private HolderInfo mHolderInfo;

        private List<TagGroup> mClassifications;

        private boolean mIsDestination;

        private String mCountryCode;

        private int mYearBuilt;

        private String mClassificationLabel;

        private Set<HutInfo> mHutInfo;

        private List<Booking> mBookings;

        private List<MapContentOption> mMapContentOptions;

        private List<IdObject> mRecommendations;

        public Builder() {
            // Fixes the inherited type to HUT for every hut built from scratch, so callers do not
            // set it themselves.
            type(OoiType.HUT);

            // Only the image list starts empty; every other list and the hut info set stay null
            // until their setter is called, which addImage and removeImage rely on to have a list
            // to pass to OoiUtils.
            mImages = new ArrayList<>();
        }

        public Builder(final Hut hut) {
            // The base builder loads the snippet fields from the hut; the lines below then load
            // the verbose ones.
            super(hut);

            // Mirrors the private Hut constructor field by field so that a newBuilder round trip
            // keeps every value; a new field must be added to both places, to the Builder fields
            // and to a setter, or it is lost on copy.
            this.mImages = CollectionUtils.safeCopy(hut.mImages);
            this.mTexts = hut.mTexts;
            this.mCoordinates = CollectionUtils.safeCopy(hut.mCoordinates);
            this.mRegions = CollectionUtils.safeCopy(hut.mRegions);
            this.mIsWinter = hut.mIsWinter;
            this.mSeason = hut.mSeason;
            this.mBedCountInfo = hut.mBedCountInfo;
            this.mContact = hut.mContact;
            this.mAccessibilityReports = CollectionUtils.safeCopy(hut.mAccessibilityReports);
            this.mTourRecommendations = CollectionUtils.safeCopy(hut.mTourRecommendations);
            this.mAccessTours = CollectionUtils.safeCopy(hut.mAccessTours);
            this.mTransitTours = CollectionUtils.safeCopy(hut.mTransitTours);
            this.mLandlordInfo = hut.mLandlordInfo;
            this.mHolderInfo = hut.mHolderInfo;
            this.mClassifications = CollectionUtils.safeCopy(hut.mClassifications);
            this.mIsDestination = hut.mIsDestination;
            this.mCountryCode = hut.mCountryCode;
            this.mYearBuilt = hut.mYearBuilt;
            this.mClassificationLabel = hut.mClassificationLabel;
            this.mHutInfo = CollectionUtils.safeCopy(hut.mHutInfo);
            this.mBookings = CollectionUtils.safeCopy(hut.mBookings);
            this.mMapContentOptions = CollectionUtils.safeCopy(hut.mMapContentOptions);
            this.mRecommendations = CollectionUtils.safeCopy(hut.mRecommendations);
        }

        @JsonProperty("mapContentOptions")
        public Builder mapContentOptions(final List<MapContentOption> mapContentOptions) {
            // Like the other setters, this stores the reference as given and accepts null, and
            // calling it again replaces the earlier value.
            this.mMapContentOptions = mapContentOptions;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(final List<RelatedRegion> regions) {
            this.mRegions = regions;
            return this;
        }

        @JsonProperty("season")
        public Builder season(final Season season) {
            this.mSeason = season;
            return this;
        }

        @JsonProperty("bedCountInfo")
        public Builder bedCountInfo(final BedCountInfo bedCountInfo) {
            this.mBedCountInfo = bedCountInfo;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(final Contact contact) {
            this.mContact = contact;
            return this;
        }

        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(final List<IdObject> accessibilityReports) {
            this.mAccessibilityReports = accessibilityReports;
            return this;
        }

        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(final List<IdObject> tourRecommendations) {
            this.mTourRecommendations = tourRecommendations;
            return this;
        }

        @JsonProperty("accessTours")
        public Builder accessTours(final List<IdObject> accessTours) {
            this.mAccessTours = accessTours;
            return this;
        }

        @JsonProperty("transitTours")
        public Builder transitTours(final List<IdObject> transitTours) {
            this.mTransitTours = transitTours;
            return this;
        }

        @JsonProperty("landlordInfo")
        public Builder landlordInfo(final LandlordInfo landlordInfo) {
            this.mLandlordInfo = landlordInfo;
            return this;
        }

        @JsonProperty("holderInfo")
        public Builder holderInfo(final HolderInfo holderInfo) {
            this.mHolderInfo = holderInfo;
            return this;
        }

        @JsonProperty("classifications")
        public Builder classifications(final List<TagGroup> classifications) {
            this.mClassifications = classifications;
            return this;
        }

        @JsonProperty("isDestination")
        public Builder isDestination(boolean isDestination) {
            // A primitive setter: leaving it out keeps the default false.
            this.mIsDestination = isDestination;
            return this;
        }

        @JsonProperty("countryCode")
        public Builder countryCode(final String countryCode) {
            this.mCountryCode = countryCode;
            return this;
        }

        @JsonProperty("yearBuilt")
        public Builder yearBuilt(int yearBuilt) {
            // A primitive setter: leaving it out keeps the default 0.
            this.mYearBuilt = yearBuilt;
            return this;
        }

        @JsonProperty("classificationLabel")
        public Builder classificationLabel(final String classificationLabel) {
            this.mClassificationLabel = classificationLabel;
            return this;
        }

        @JsonProperty("hutInfo")
        public Builder hutInfo(final Set<HutInfo> hutInfo) {
            // The given set is stored as is, so a later addHutInfo or removeHutInfo changes that
            // same set object.
            this.mHutInfo = hutInfo;
            return this;
        }

        @JsonProperty("bookings")
        public Builder bookings(final List<Booking> bookings) {
            this.mBookings = bookings;
            return this;
        }

        @JsonProperty("recommendations")
        public Builder recommendations(final List<IdObject> recommendations) {
            this.mRecommendations = recommendations;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(final List<Image> images) {
            // Replaces the list set by the constructor, so later addImage and removeImage calls
            // act on the list passed here.
            this.mImages = images;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(final Texts texts) {
            this.mTexts = texts;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(final List<CoordinatesItem> coordinates) {
            this.mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            this.mIsWinter = isWinter;
            return this;
        }

        @Override
        public Builder addImage(final Image image) {
            // The one-argument form always passes prepended as true, so where a new image lands is
            // decided only in OoiUtils.addImage.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(final Image image, boolean prepended) {
            OoiUtils.addImage(mImages, image, prepended);
            return this;
        }

        @Override
        public Builder removeImage(final Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        public Builder addHutInfo(final HutInfo hutInfo) {
            // Creates the set on first use, so tags can be added without calling hutInfo(...)
            // first; adding a tag already present leaves the set unchanged.
            if (mHutInfo == null) {
                mHutInfo = new HashSet<>();
            }
            mHutInfo.add(hutInfo);

            return this;
        }

        public Builder removeHutInfo(final HutInfo hutInfo) {
            // Removing from a builder that has no set is a no-op and does not create one.
            if (mHutInfo != null) {
                mHutInfo.remove(hutInfo);
            }
            return this;
        }

        @Override
        public Hut build() {
            // Each call builds a new Hut from the builder's state at that moment, so one builder
            // can produce several huts.
            return new Hut(this);
        }

        @Override
        protected Builder self() {
            // Gives the generic base builder this concrete Builder type, so inherited setters keep
            // returning a builder with the hut-specific setters.
            return this;
        }
    }

}
