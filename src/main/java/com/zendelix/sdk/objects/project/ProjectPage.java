package com.zendelix.sdk.objects.project;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A set of {@link PageContent} items is grouped to a have a "page". The following
 * {@code Type}s are available:
 * <ul>
 *     <li>{@link Type#DISCOVER_PAGE}</li>
 *     <li>{@link Type#CHALLENGES_PAGE}</li>
 *     <li>{@link Type#SOCIALGROUPS_PAGE}</li>
 * </ul>
 */
@JsonDeserialize(builder = ProjectPage.Builder.class)
public class ProjectPage implements Validatable {

    // ----- attributes -----

    /**
     * Describes the three different App tabs available.
     */
    public enum Type {

        /**
         * A discoverPage to display discover page settings
         */
        @JsonProperty("discoverPage") DISCOVER_PAGE("discoverPage"),

        /**
         * A page to display challenges page settings
         */
        @JsonProperty("challengesPage") CHALLENGES_PAGE("challengesPage"),

        /**
         * A page to display social groups page settings
         */
        @JsonProperty("socialGroupsPage") SOCIALGROUPS_PAGE("socialgroupsPage");

        /**
         * The raw value does not always match the JSON name: SOCIALGROUPS_PAGE is read from
         * "socialGroupsPage" but its raw value is "socialgroupsPage", which differs in case.
         */
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

    }

    private final String mTitle;
    private final Type mType;
    private final Texts mTexts;
    private final Icon mLogo;
    private final IdObject mPrimaryImage;
    private final List<Image> mImages;
    private final List<IdObject> mFeatured;
    private final List<PageContent> mBasic;

    // ----- accessors -----

    /**
     * The title of the page
     */
    @Nullable
    public String getTitle() {
        return mTitle;
    }

    /**
     * The type of the page. See {@link Type}
     */
    @Nullable
    public Type getType() {
        return mType;
    }

    /**
     * A set of all available texts in multiple languages
     */
    @Nullable
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * The primary image. See {@link IdObject}.
     */
    @Nullable
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    /**
     * A list of custom images to customize the page with.
     */
    @Nullable
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * A list of {@link IdObject}s.
     */
    @Nullable
    public List<IdObject> getFeatured() {
        return mFeatured;
    }

    /**
     * The logo. See {@link Icon}
     */
    @Nullable
    public Icon getLogo() {
        return mLogo;
    }

    /**
     * A list of further {@link PageContent} items
     */
    @Nullable
    public List<PageContent> getBasic() {
        return mBasic;
    }

    @Override
    public boolean isValid() {
        // Only the type is required, so a page with no title, texts or content still counts as
        // valid.
        return (mType != null);
    }

    // ----- builder, copy constructor and builder method -----

    private ProjectPage(Builder builder) {
        this.mTitle = builder.mTitle;
        this.mType = builder.mType;
        this.mTexts = builder.mTexts;
        this.mLogo = builder.mLogo;
        this.mPrimaryImage = builder.mPrimaryImage;
        // All three lists are copied so that later changes to the builder's lists do not reach the
        // page.
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mFeatured = CollectionUtils.safeCopy(builder.mFeatured);
        this.mBasic = CollectionUtils.safeCopy(builder.mBasic);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }


    /**
     * Unlike the widget builders, this builder has no base class and sets no default type, so a
     * type left unset stays null and isValid() returns false.
     */
    public final static class Builder {

        private String mTitle;
        private Type mType;
        private Texts mTexts;
        private Icon mLogo;
        private IdObject mPrimaryImage;
        private List<Image> mImages;
        private List<IdObject> mFeatured;
        private List<PageContent> mBasic;

        public Builder() {}

        public Builder(@NonNull ProjectPage projectPage) {
            this.mTitle = projectPage.mTitle;
            this.mType = projectPage.mType;
            // The texts, logo and image objects are shared with the source page, not copied.
            this.mTexts = projectPage.mTexts;
            this.mLogo = projectPage.mLogo;
            this.mPrimaryImage = projectPage.mPrimaryImage;
            // The lists are copied so that a builder created from a page can be edited without
            // changing that page.
            this.mImages = CollectionUtils.safeCopy(projectPage.mImages);
            this.mFeatured = CollectionUtils.safeCopy(projectPage.mFeatured);
            this.mBasic = CollectionUtils.safeCopy(projectPage.mBasic);
        }

        /**
         * @see #title
         */
        @JsonProperty("title")
        public Builder title(@Nullable String title) {
            mTitle = title;
            return this;
        }

        /**
         * @see #type
         */
        @JsonProperty("type")
        public Builder type(@Nullable Type type) {
            // A JSON value that is not one of the three listed names cannot map to a Type.
            mType = type;
            return this;
        }

        /**
         * @see #texts
         */
        @JsonProperty("texts")
        public Builder texts(@Nullable Texts texts) {
            mTexts = texts;
            return this;
        }

        /**
         * @see #logo
         */
        @JsonProperty("logo")
        public Builder logo(@Nullable Icon logo) {
            mLogo = logo;
            return this;
        }

        /**
         * @see #primaryImage
         */
        @JsonProperty("primaryImage")
        public Builder primaryImage(@Nullable IdObject primaryImage) {
            mPrimaryImage = primaryImage;
            return this;
        }

        /**
         * @see #images
         */
        @JsonProperty("images")
        public Builder images(@Nullable List<Image> images) {
            mImages = images;
            return this;
        }

        /**
         * @see #featured
         */
        @JsonProperty("featured")
        public Builder featured(@Nullable List<IdObject> featured) {
            mFeatured = featured;
            return this;
        }

        /**
         * @see #basic
         */
        @JsonProperty("basic")
        public Builder basic(@Nullable List<PageContent> basic) {
            mBasic = basic;
            return this;
        }

        public ProjectPage build() {
            // build() applies no defaults and no checks, so callers should check isValid() on the
            // result.
            return new ProjectPage(this);
        }
    }
}
