/*
 * Holds the full details of a ski resort as an immutable object filled only through its nested
 * Builder, which Jackson also uses to read JSON through the @JsonProperty setters. Setters store
 * values on the builder, and build() calls the private constructor. That constructor hands the
 * builder to the snippet superclass and passes each list and the family-info set through
 * CollectionUtils.safeCopy. newBuilder seeds a builder from an existing resort so changed copies
 * can be built. Family info is kept as a set, edited on the builder with addFamilyInfo and
 * removeFamilyInfo and queried with hasFamilyInfo.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.FamilyInfo;
import com.zendelix.sdk.objects.ooi.InfogramInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.SkiPass;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ski resort details.
 *
 * @see OoiDetailed
 * @see OoiDetailedAction
 */
@JsonDeserialize(builder = SkiResort.Builder.class)
public class SkiResort extends SkiResortSnippet implements OoiDetailed {

    @Nullable
    private final Contact mContact;

    @Nullable
    private final List<RelatedRegion> mRegions;

    @Nullable
    private final List<IdObject> mAccessibilityReports;

    @Nullable
    private final List<IdObject> mRestStops;

    @Nullable
    private final List<IdObject> mLodgings;

    @Nullable
    private final List<SkiPass> mSkiPasses;

    /**
     * Unlike Region, the winter flag is stored and exposed through the isWinter getter. It is
     * false unless the builder's isWinter setter was called with true.
     */
    private final boolean mIsWinter;

    @Nullable
    private final List<Image> mImages;

    @Nullable
    private final Texts mTexts;

    @Nullable
    private final List<CoordinatesItem> mCoordinates;

    /**
     * Defaults to false, because the builder's boolean starts false and is only changed by
     * isDestination(...).
     */
    private final boolean mIsDestination;

    @Nullable
    private final String mCountryCode;

    @Nullable
    private final InfogramInfo mInfogramInfo;

    /**
     * A Set, so each FamilyInfo value appears at most once. Null means no family info was given,
     * which hasFamilyInfo treats the same as an empty set.
     */
    @Nullable
    private final Set<FamilyInfo> mFamilyInfo;

    @Nullable
    private final List<IdObject> mOois;

    /**
     * Contact details
     *
     * @see Contact
     */
    @Nullable
    public Contact getContact() {
        return mContact;
    }

    @Nullable
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @Nullable
    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    @Nullable
    public List<IdObject> getRestStops() {
        return mRestStops;
    }

    @Nullable
    public List<IdObject> getLodgings() {
        return mLodgings;
    }

    @Nullable
    public List<SkiPass> getSkiPasses() {
        return mSkiPasses;
    }

    @Nullable
    public InfogramInfo getInfogramInfo() {
        return mInfogramInfo;
    }

    @Nullable
    public List<IdObject> getOois() {
        return mOois;
    }

    @Nullable
    public Set<FamilyInfo> getFamilyInfo() {
        return mFamilyInfo;
    }

    /**
     * Whether this ski resort is marked as a destination.
     */
    @JsonProperty("isDestination")
    public boolean isDestination() {
        return mIsDestination;
    }

    @Nullable
    public String getCountryCode() {
        return mCountryCode;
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
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    @Override
    public void apply(@NonNull OoiDetailedAction action) {
        // Java resolves handle for the static type SkiResort, so an action reaches its ski-resort
        // branch without type checks.
        action.handle(this);
    }

    @NonNull
    @Override
    public SkiResortSnippet asSnippet() {
        // Rebuilds through SkiResortSnippet's builder seeded from this, giving the snippet-level
        // form of the resort.
        return new SkiResortSnippet.Builder(this)
                .build();
    }

    /**
     * Does this instance have the given {@link FamilyInfo} value?
     *
     * @param familyInfo the family info to check
     * @return <code>true</code> if the family info is set
     */
    public boolean hasFamilyInfo(@NonNull FamilyInfo familyInfo) {
        // The null check comes first, so a resort without family info answers false instead of
        // failing. For example, with a set holding only the value X, hasFamilyInfo(X) is true and
        // any other value gives false.
        return (mFamilyInfo != null && mFamilyInfo.contains(familyInfo));
    }

    private SkiResort(@NonNull Builder builder) {
        // Superclass fields are set from the same builder first. Then every detail field is
        // assigned once: lists and the family-info set through CollectionUtils.safeCopy, and the
        // contact, texts, country code, infogram info and booleans as given.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        mRestStops = CollectionUtils.safeCopy(builder.mRestStops);
        mLodgings = CollectionUtils.safeCopy(builder.mLodgings);
        mSkiPasses = CollectionUtils.safeCopy(builder.mSkiPasses);
        mIsWinter = builder.mIsWinter;
        mContact = builder.mContact;
        mIsDestination = builder.mIsDestination;
        mCountryCode = builder.mCountryCode;
        mInfogramInfo = builder.mInfogramInfo;
        mFamilyInfo = CollectionUtils.safeCopy(builder.mFamilyInfo);
        mOois = CollectionUtils.safeCopy(builder.mOois);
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
        // Returns a builder holding every field of this resort; changing it and calling build()
        // yields a new resort, while this object's final fields can't be reassigned.
        return new Builder(this);
    }

    /**
     * Builder class for {@link SkiResort}.
     *
     * @see SkiResort
     */
    public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResort> implements OoiDetailedBuilder<Builder, SkiResort> {

        @Nullable
        private List<Image> mImages;

        @Nullable
        private Texts mTexts;

        @Nullable
        private List<CoordinatesItem> mCoordinates;

        @Nullable
        private List<RelatedRegion> mRegions;

        @Nullable
        private List<IdObject> mAccessibilityReports;

        @Nullable
        private List<IdObject> mRestStops;

        @Nullable
        private List<IdObject> mLodgings;

        @Nullable
        private List<SkiPass> mSkiPasses;

        /**
         * Builder booleans start false, so a resort built without isWinter(...) or
         * isDestination(...) reports false for both.
         */
        private boolean mIsWinter;

        @Nullable
        private Contact mContact;

        private boolean mIsDestination;

        @Nullable
        private String mCountryCode;

        @Nullable
        private InfogramInfo mInfogramInfo;

        @Nullable
        private Set<FamilyInfo> mFamilyInfo;

        @Nullable
        private List<IdObject> mOois;

        public Builder() {
            super();

            // Sets the type to SKIRESORT and starts an empty images list so addImage works before
            // images(...) is set. The family-info set is left null until addFamilyInfo or
            // familyInfo(...) supplies one.
            type(OoiType.SKIRESORT);

            mImages = new ArrayList<>();
        }

        public Builder(@NonNull SkiResort skiResort) {
            // Copy constructor used by newBuilder: super(skiResort) restores the snippet-level
            // values, then each detail field is taken from the resort, lists and the set through
            // safeCopy and the rest directly.
            super(skiResort);
            mImages = CollectionUtils.safeCopy(skiResort.mImages);
            mTexts = skiResort.mTexts;
            mCoordinates = CollectionUtils.safeCopy(skiResort.mCoordinates);
            mRegions = CollectionUtils.safeCopy(skiResort.mRegions);
            mAccessibilityReports = CollectionUtils.safeCopy(skiResort.mAccessibilityReports);
            mRestStops = CollectionUtils.safeCopy(skiResort.mRestStops);
            mLodgings = CollectionUtils.safeCopy(skiResort.mLodgings);
            mSkiPasses = CollectionUtils.safeCopy(skiResort.mSkiPasses);
            mIsWinter = skiResort.mIsWinter;
            mContact = skiResort.mContact;
            mIsDestination = skiResort.mIsDestination;
            mCountryCode = skiResort.mCountryCode;
            mInfogramInfo = skiResort.mInfogramInfo;
            mFamilyInfo = CollectionUtils.safeCopy(skiResort.mFamilyInfo);
            mOois = CollectionUtils.safeCopy(skiResort.mOois);
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("regions")
        @NonNull
        public Builder regions(@Nullable List<RelatedRegion> regions) {
            mRegions = regions;
            // Setters in this builder return self(), which is this Builder, so chaining keeps the
            // concrete type. Each setter stores the given reference, null included, until build()
            // runs.
            return self();
        }

        /**
         * Contact details.
         *
         * @param contact contact details
         * @return this builder instance for chaining
         * @see Contact
         */
        @SuppressWarnings("WeakerAccess")
        @JsonProperty("contact")
        @NonNull
        public Builder contact(@Nullable Contact contact) {
            mContact = contact;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("accessibilityReports")
        @NonNull
        public Builder accessibilityReports(@Nullable List<IdObject> accessibilityReports) {
            mAccessibilityReports = accessibilityReports;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("restStops")
        @NonNull
        public Builder restStops(@Nullable List<IdObject> restStops) {
            mRestStops = restStops;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("lodgings")
        @NonNull
        public Builder lodgings(@Nullable List<IdObject> lodgings) {
            mLodgings = lodgings;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("skiPasses")
        @NonNull
        public Builder skiPasses(@Nullable List<SkiPass> skiPasses) {
            mSkiPasses = skiPasses;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("isDestination")
        @NonNull
        public Builder isDestination(boolean isDestination) {
            mIsDestination = isDestination;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("countryCode")
        @NonNull
        public Builder countryCode(@Nullable String countryCode) {
            mCountryCode = countryCode;
            // The code is stored as given, with no format check, and may be null.
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("infogramInfo")
        @NonNull
        public Builder infogramInfo(@Nullable InfogramInfo infogramInfo) {
            mInfogramInfo = infogramInfo;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("familyInfo")
        @NonNull
        public Builder familyInfo(@Nullable Set<FamilyInfo> familyInfo) {
            // Replaces the whole set with the caller's object. Later addFamilyInfo and
            // removeFamilyInfo calls then change that same set object rather than one owned by the
            // builder.
            mFamilyInfo = familyInfo;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("oois")
        @NonNull
        public Builder oois(@Nullable List<IdObject> oois) {
            mOois = oois;
            return self();
        }

        @NonNull
        @Override
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
            // Replaces the whole list, discarding any images added earlier with addImage.
            mImages = images;
            return self();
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
            return self();
        }

        @NonNull
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(@Nullable List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return self();
        }

        @NonNull
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // Unlike Region's builder, this keeps the flag, and the value reaches the built
            // resort.
            mIsWinter = isWinter;
            return self();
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
            // The builder's list is passed to OoiUtils.addImage and not reassigned here, so any
            // change happens on that list object.
            OoiUtils.addImage(mImages, image, primary);
            return self();
        }

        @NonNull
        @Override
        public Builder removeImage(@NonNull Image image) {
            OoiUtils.removeImage(mImages, image);
            return self();
        }

        /**
         * Adds a {@link FamilyInfo} value.
         *
         * @param familyInfo the family info value to add
         * @return this builder instance for chaining
         */
        @NonNull
        public Builder addFamilyInfo(@NonNull FamilyInfo familyInfo) {
            // Creates a HashSet on the first add, so a builder that never receives family info
            // keeps null and the built resort reports null from getFamilyInfo. Adding a value
            // already present changes nothing, because a set holds each value once.
            if (mFamilyInfo == null) {
                mFamilyInfo = new HashSet<>();
            }
            mFamilyInfo.add(familyInfo);
            return self();
        }

        /**
         * Removes a {@link FamilyInfo} value.
         *
         * @param familyInfo the family info value to remove
         * @return this builder instance for chaining
         */
        @NonNull
        public Builder removeFamilyInfo(@NonNull FamilyInfo familyInfo) {
            // Removing from a builder with no set does nothing and does not create one, so null
            // stays null.
            if (mFamilyInfo != null) {
                mFamilyInfo.remove(familyInfo);
            }
            return self();
        }

        @NonNull
        @Override
        public SkiResort build() {
            // Each call builds a new resort from the builder's current values.
            return new SkiResort(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            // Gives generic base-builder code a reference typed as this Builder; the setters above
            // also return through it.
            return this;
        }
    }

}
