/*
 * Holds the full details of a social group as an immutable object filled through its nested
 * Builder, which Jackson also uses to read JSON through the @JsonProperty setters. build() calls
 * the constructor, which hands the builder to the snippet superclass and passes the images,
 * coordinates and regions lists through CollectionUtils.safeCopy. newBuilder seeds a builder from
 * an existing group for changed copies. apply passes the group to an OoiDetailedAction, and
 * asSnippet returns its snippet-level form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Social group details.
 *
 * @see OoiDetailed
 * @see OoiDetailedAction
 */
@JsonDeserialize(builder = SocialGroup.Builder.class)
public class SocialGroup extends SocialGroupSnippet implements OoiDetailed {

    @Nullable
    private final List<RelatedRegion> mRegions;

    @Nullable
    private final List<Image> mImages;

    @Nullable
    private final Texts mTexts;

    /**
     * The stored winter flag is false unless the builder's isWinter(...) was called with true.
     */
    private final boolean mIsWinter;

    @Nullable
    private final List<CoordinatesItem> mCoordinates;

    @Nullable
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * Creates a new builder instance initialized with the values of this object.
     */
    @NonNull
    @Override
    public Builder newBuilder() {
        // The copy builder takes every field, so a caller can change a few and build a new group
        // while this group's final fields stay as they are.
        return new Builder(this);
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
    public boolean isWinter() {
        // Unlike Region, the flag comes from the builder rather than being fixed.
        return mIsWinter;
    }

    @NonNull
    @Override
    public SocialGroupSnippet asSnippet() {
        return new SocialGroupSnippet.Builder(this)
                .build();
    }

    @Override
    public void apply(@NonNull OoiDetailedAction action) {
        // Java picks the handle method for the static type SocialGroup, so each action reaches its
        // social-group branch.
        action.handle(this);
    }

    protected SocialGroup(@NonNull Builder builder) {
        // Superclass values come from the same builder first. Then the five detail fields are
        // assigned once, with the three lists passed through CollectionUtils.safeCopy.
        super(builder);
        mIsWinter = builder.mIsWinter;
        mTexts = builder.mTexts;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
    }

    /**
     * Creates a new builder instance.
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder class for {@link SocialGroup}.
     *
     * @see SocialGroup
     */
    public static final class Builder extends SocialGroupBaseBuilder<Builder, SocialGroup> implements OoiDetailedBuilder<Builder, SocialGroup> {

        @Nullable
        private Texts mTexts;

        @Nullable
        private List<Image> mImages;

        private boolean mIsWinter;

        @Nullable
        private List<CoordinatesItem> mCoordinates;

        @Nullable
        private List<RelatedRegion> mRegions;

        /**
         * The type is fixed to SOCIAL_GROUP. Unlike the Region and SkiResort builders, no images
         * list is created here, so mImages stays null until images(...) or addImage is called.
         */
        public Builder() {
            super();

            type(OoiType.SOCIAL_GROUP);
        }

        public Builder(@NonNull SocialGroup socialGroup) {
            // Copy constructor for newBuilder: super(socialGroup) restores the snippet-level
            // values, then texts and the winter flag are taken directly and the three lists
            // through safeCopy.
            super(socialGroup);
            mTexts = socialGroup.mTexts;
            mImages = CollectionUtils.safeCopy(socialGroup.mImages);
            mIsWinter = socialGroup.mIsWinter;
            mCoordinates = CollectionUtils.safeCopy(socialGroup.mCoordinates);
            mRegions = CollectionUtils.safeCopy(socialGroup.mRegions);
        }

        @NonNull
        @Override
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
            // Replaces the whole list, including images added earlier with addImage.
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

        @NonNull
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        @JsonProperty("regions")
        @NonNull
        public Builder regions(@Nullable List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        @NonNull
        @Override
        public Builder addImage(@NonNull Image image) {
            return addImage(image, true);
        }

        @NonNull
        @Override
        public Builder addImage(@NonNull Image image, boolean primary) {
            // The null check guards the first add; after it, every addImage call works on the same
            // list object.
            if (mImages == null) {
                mImages = new ArrayList<>();
            }
            OoiUtils.addImage(mImages, image, primary);
            return this;
        }

        @NonNull
        @Override
        public Builder removeImage(@NonNull Image image) {
            // Unlike addImage, this does not create a list first, so the current value, null
            // included, goes to OoiUtils.removeImage.
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @NonNull
        @Override
        public SocialGroup build() {
            // Each call builds a new group from the builder's current values.
            return new SocialGroup(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            // Gives generic base-builder code a reference typed as this Builder.
            return this;
        }
    }

}
