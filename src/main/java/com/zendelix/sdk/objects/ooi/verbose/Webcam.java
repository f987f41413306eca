/*
 * Holds the full, immutable detail record of a webcam, which Jackson reads from JSON by filling
 * the nested Builder through its @JsonProperty setters and then calling build(). The private
 * constructor takes each value from that builder, and newBuilder() goes the other way, so an
 * edited copy is made by copying into a Builder, changing it and building again. asSnippet() gives
 * the lighter WebcamSnippet form, and apply() hands the object to an OoiDetailedAction.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * A webcam
 *
 */
@JsonDeserialize(builder = Webcam.Builder.class)
public class Webcam extends WebcamSnippet implements OoiDetailed {

    /**
     * Set from the builder's list through CollectionUtils.safeCopy. A builder made by Builder()
     * starts with an empty ArrayList here.
     */
    @NonNull
    private final List<Image> mImages;
    @Nullable
    private final Texts mTexts;
    @NonNull
    private final List<CoordinatesItem> mCoordinates;
    @Nullable
    private final List<RelatedRegion> mRegions;
    private final boolean mIsWinter;
    @Nullable
    private final Contact mContact;
    private final boolean mIsDestination;
    @Nullable
    private final String mCountryCode;
    @Nullable
    private final String mEmbedUrl;

    @NonNull
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Nullable
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @NonNull
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Fixes the JSON key as isWinter, the same key the Builder's isWinter setter reads.
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return mIsWinter;
    }

    @Nullable
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @Nullable
    public Contact getContact() {
        return mContact;
    }

    @JsonProperty("isDestination")
    public boolean isDestination() {
        return mIsDestination;
    }

    @Nullable
    public String getCountryCode() {
        return mCountryCode;
    }

    @Nullable
    public String getEmbedUrl() {
        return mEmbedUrl;
    }

    /**
     * Double dispatch: the call resolves to the handle overload that takes a Webcam, so the action
     * gets the concrete type without a cast.
     */
    @Override
    public void apply(@NonNull OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Builds through WebcamSnippet.Builder seeded from this object, so the result has the
     * WebcamSnippet type rather than Webcam.
     */
    @NonNull
    @Override
    public WebcamSnippet asSnippet() {
        return new WebcamSnippet.Builder(this).build();
    }

    /**
     * The returned builder starts with every value of this object, so a changed copy can be built
     * while this object stays as it is.
     */
    @Override
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    private Webcam(@NonNull final Builder builder) {
        // Lets the base class take the values its own builder holds before the webcam fields are
        // set.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mContact = builder.mContact;
        mIsDestination = builder.mIsDestination;
        mCountryCode = builder.mCountryCode;
        mEmbedUrl = builder.mEmbedUrl;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder is the type parameter of both base interfaces, so inherited setters return this
     * concrete Builder for chaining.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class Builder extends WebcamBaseBuilder<Builder, Webcam>
            implements OoiDetailedBuilder<Builder, Webcam> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private Contact mContact;
        private boolean mIsDestination;
        private String mCountryCode;
        private String mEmbedUrl;

        /**
         * Sets the type to WEBCAM and starts with an empty image list, so addImage has a list to
         * act on. Coordinates and regions stay null until set, and both booleans stay false.
         */
        public Builder() {
            type(OoiType.WEBCAM);

            mImages = new ArrayList<>();
        }

        /**
         * Copies every webcam field from the given object after the base builder copies its own.
         */
        public Builder(@NonNull final Webcam other) {
            super(other);

            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mRegions = CollectionUtils.safeCopy(other.mRegions);
            mIsWinter = other.mIsWinter;
            mContact = other.mContact;
            mIsDestination = other.mIsDestination;
            mCountryCode = other.mCountryCode;
            mEmbedUrl = other.mEmbedUrl;
        }

        @NonNull
        @JsonProperty("regions")
        public Builder regions(@Nullable final List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        /**
         * Reads the JSON key embedUrl even though the method name is all lowercase.
         */
        @NonNull
        @JsonProperty("embedUrl")
        public Builder embedurl(@Nullable final String embedUrl) {
            mEmbedUrl = embedUrl;
            return this;
        }

        @NonNull
        @JsonProperty("contact")
        public Builder contact(@Nullable final Contact contact) {
            mContact = contact;
            return this;
        }

        @NonNull
        @JsonProperty("isDestination")
        public Builder isDestination(final boolean isDestination) {
            mIsDestination = isDestination;
            return this;
        }

        @NonNull
        @JsonProperty("countryCode")
        public Builder countryCode(@Nullable final String countryCode) {
            mCountryCode = countryCode;
            return this;
        }

        // Methods from OoiDetailedBuilder

        @NonNull
        @Override
        @JsonProperty("images")
        public Builder images(@NonNull final List<Image> images) {
            // Stores the given list object itself. Later addImage and removeImage calls hand
            // OoiUtils this same list.
            mImages = images;
            return this;
        }

        @NonNull
        @Override
        @JsonProperty("texts")
        public Builder texts(@Nullable final Texts texts) {
            mTexts = texts;
            return this;
        }

        @NonNull
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(@Nullable final List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @NonNull
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(final boolean isWinter) {
            mIsWinter = isWinter;
            return this;
        }

        /**
         * Same as addImage(image, true).
         */
        @NonNull
        @Override
        public Builder addImage(@Nullable final Image image) {
            return addImage(image, true);
        }

        @NonNull
        @Override
        public Builder addImage(@Nullable final Image image, boolean toTheRight) {
            OoiUtils.addImage(mImages, image, toTheRight);
            return this;
        }

        @NonNull
        @Override
        public Builder removeImage(@Nullable final Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        /**
         * Can be called more than once. Each call gives a new Webcam built from the builder's
         * values at that moment.
         */
        @NonNull
        @Override
        public Webcam build() {
            return new Webcam(this);
        }

        /**
         * Returns this so the generic base builder can give back the concrete Builder type.
         */
        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

}
