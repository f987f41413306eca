/*
 * Holds the fields shared by every snippet type and the builder that fills them. A concrete
 * builder gathers values through chained setters, which JSON deserialization can also call by
 * property name, and its build() passes itself to a subclass constructor that hands it to the Ooi
 * constructor here. That constructor reads each builder field once into a final field, so a built
 * snippet does not change afterwards. To change a snippet, newBuilder() in a subclass creates a
 * builder from it through the copy constructor, the caller changes values, and build() produces a
 * new object.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * Base class for OOI snippets.
 */
public abstract class Ooi extends IdObject implements OoiSnippet {

    /**
     * Only the protected type() setter fills this, so type-specific builders can fix it (the
     * organization builder sets ORGANIZATION) while callers using the OoiSnippetBuilder interface
     * cannot change it.
     */
    private final OoiType mType;

    private final String mTitle;

    private final Category mCategory;

    private final ApiLocation mPoint;

    private final Meta mMeta;

    private final IdObject mPrimaryImage;

    private final RelatedRegion mPrimaryRegion;

    private final CommunityInfo mCommunityInfo;

    private final I18n mI18n;

    /**
     * Type of the object.
     */
    @Override
    public OoiType getType() {
        return mType;
    }

    /**
     * Default title.
     */
    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * The object's category.
     */
    @Override
    public Category getCategory() {
        return mCategory;
    }

    /**
     * The object's location.
     */
    @Override
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * The object's meta data.
     */
    @Override
    public Meta getMeta() {
        return mMeta;
    }

    /**
     * The object's primary image.
     */
    @Override
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    /**
     * The object's primary region.
     */
    @Override
    public RelatedRegion getPrimaryRegion() {
        return mPrimaryRegion;
    }

    /**
     * CommunityInfo data.
     */
    @Override
    public CommunityInfo getCommunityInfo() {
        return mCommunityInfo;
    }

    /**
     * I18n data.
     */
    @Override
    public I18n getI18n() {
        return mI18n;
    }

    /**
     * Simple validation that checks only {@link #getId()}, {@link #getCategory()},
     * {@link #getTitle()}, {@link #getType()}, and {@link #getPoint()} for `null`.
     */
    @Override
    public boolean isValid() {
        // Beyond the id check in super, only category, title, type and point must be present;
        // meta, primary image, primary region, community info and i18n may all be null and the
        // snippet still counts as valid.
        return super.isValid()
            && getCategory() != null
            && getTitle() != null
            && getType() != null
            && getPoint() != null;
    }

    /**
     * Each builder reference is assigned directly, so this object holds the same Category, Meta
     * and other instances the builder held when build() was called.
     */
    protected Ooi(OoiBaseBuilder<?, ? extends Ooi> builder) {
        super(builder);

        mType = builder.mType;
        mTitle = builder.mTitle;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
        mMeta = builder.mMeta;
        mPrimaryImage = builder.mPrimaryImage;
        mPrimaryRegion = builder.mPrimaryRegion;
        mCommunityInfo = builder.mCommunityInfo;
        mI18n = builder.mI18n;
    }

    /**
     * Returns a builder initialized with all settings
     * from this object.
     */
    @Override
    public abstract OoiBaseBuilder<?, ? extends Ooi> newBuilder();

    // Builder

    /**
     * <p>Base builder that implements all the logic for an OOI
     * object apart from the {@link #build()} method.</p>
     */
    public abstract static class OoiBaseBuilder<T extends OoiBaseBuilder<T, V>, V extends Ooi>
        extends IdObject.BaseBuilder<T, V>
        implements OoiSnippetBuilder<T, V> {

        private OoiType mType;

        // The following properties come from OoiSnippet

        private String mTitle;
        private Category mCategory;
        private ApiLocation mPoint;
        private Meta mMeta;
        private IdObject mPrimaryImage;
        private RelatedRegion mPrimaryRegion;
        private CommunityInfo mCommunityInfo;
        private I18n mI18n;

        /**
         * Leaves every field null; the concrete builders' constructors are the ones that call
         * type().
         */
        protected OoiBaseBuilder() {
        }

        /**
         * Used by newBuilder() implementations, reading this snippet's fields so a rebuilt object
         * starts with identical values.
         */
        protected OoiBaseBuilder(Ooi ooi) {
            super(ooi);

            mType = ooi.mType;
            mTitle = ooi.mTitle;
            mCategory = ooi.mCategory;
            mPoint = ooi.mPoint;
            mMeta = ooi.mMeta;
            mPrimaryImage = ooi.mPrimaryImage;
            mPrimaryRegion = ooi.mPrimaryRegion;
            mCommunityInfo = ooi.mCommunityInfo;
            mI18n = ooi.mI18n;
        }

        /**
         * Protected and absent from OoiSnippetBuilder, yet annotated so deserialization can still
         * set it from the JSON "type" property.
         */
        @JsonProperty("type")
        protected T type(OoiType type) {
            this.mType = type;
            // self() returns the concrete builder type T, so a chain like title(...).category(...)
            // keeps the subclass's own setters available.
            return self();
        }

        @Override
        @JsonProperty("title")
        public T title(String title) {
            this.mTitle = title;
            return self();
        }

        @Override
        @JsonProperty("category")
        public T category(Category category) {
            this.mCategory = category;
            return self();
        }

        @Override
        @JsonProperty("point")
        public T point(ApiLocation point) {
            this.mPoint = point;
            return self();
        }

        @Override
        @JsonProperty("meta")
        public T meta(Meta meta) {
            this.mMeta = meta;
            return self();
        }

        @Override
        @JsonProperty("primaryImage")
        public T primaryImage(IdObject primaryImage) {
            this.mPrimaryImage = primaryImage;
            return self();
        }

        @Override
        @JsonProperty("primaryRegion")
        public T primaryRegion(RelatedRegion primaryRegion) {
            this.mPrimaryRegion = primaryRegion;
            return self();
        }

        @Override
        @JsonProperty("communityInfo")
        public T communityInfo(CommunityInfo communityInfo) {
            this.mCommunityInfo = communityInfo;
            return self();
        }

        @Override
        @JsonProperty("i18n")
        public T i18n(I18n i18n) {
            this.mI18n = i18n;
            return self();
        }
    }
}
