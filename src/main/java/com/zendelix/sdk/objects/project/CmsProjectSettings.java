/*
 * Immutable CMS project settings: a title, meta data, a brand, a set of point-of-sale tiers and a
 * map token, on top of the identity held by IdObject. Jackson fills a Builder from JSON through
 * the annotated setters and then calls build(). newBuilder() goes the other way, seeding a Builder
 * from an existing instance so a modified copy can be built. The points-of-sale set is passed
 * through CollectionUtils.safeCopy both when building and when seeding a builder, rather than
 * being assigned directly.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = CmsProjectSettings.Builder.class)
public class CmsProjectSettings extends IdObject implements Validatable {

    // --- Properties ------------------------------------------------------------------------------------------------

    private final String mTitle;
    private final Meta mMeta;
    private final Brand mBrand;
    private final Set<PointOfSale> mPointsOfSale;
    private final String mMapBoxToken;

    @Override
    public boolean isValid() {
        // Beyond whatever the IdObject check demands, only the title is required; meta, brand,
        // points of sale and token may all be null.
        return super.isValid()
               && mTitle != null;
    }

    public String getTitle() {
        return mTitle;
    }

    public Meta getMeta() {
        return mMeta;
    }

    public Brand getBrand() {
        return mBrand;
    }

    public Set<PointOfSale> getPointsOfSale() {
        return mPointsOfSale;
    }

    public String getMapBoxToken() {
        return mMapBoxToken;
    }

    private CmsProjectSettings(Builder builder) {
        // The inherited identity part is filled first, from the same builder passed up to
        // IdObject.
        super(builder);
        mTitle = builder.mTitle;
        mMeta = builder.mMeta;
        mBrand = builder.mBrand;
        mPointsOfSale = CollectionUtils.safeCopy(builder.mPointsOfSale);
        mMapBoxToken = builder.mMapBoxToken;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    // --- Enum ------------------------------------------------------------------------------------------------------

    public enum PointOfSale {
        /**
         * Jackson reads and writes the annotation value; mRawValue holds the same text for code
         * that needs the raw string itself.
         */
        @JsonProperty("premium")
        PREMIUM("premium"),

        @JsonProperty("pro")
        PRO("pro");

        public final String mRawValue;

        PointOfSale(String rawValue) {
            mRawValue = rawValue;
        }
    }

    // --- Builder ---------------------------------------------------------------------------------------------------

    public static final class Builder extends BaseBuilder<Builder, CmsProjectSettings> {

        /**
         * These fields mirror the immutable ones and stay mutable until build(). BaseBuilder is
         * parameterised with this Builder, and self() returns it for that base class.
         */
        private String mTitle;
        private Meta mMeta;
        private Brand mBrand;
        private Set<PointOfSale> mPointsOfSale;
        private String mMapBoxToken;

        public Builder() {
        }

        public Builder(CmsProjectSettings cmsProjectSettings) {
            // The IdObject part is copied through super, so newBuilder() starts from the full
            // current state, not just the fields declared here.
            super(cmsProjectSettings);
            mTitle = cmsProjectSettings.mTitle;
            mMeta = cmsProjectSettings.mMeta;
            mBrand = cmsProjectSettings.mBrand;
            mPointsOfSale = CollectionUtils.safeCopy(cmsProjectSettings.mPointsOfSale);
            mMapBoxToken = cmsProjectSettings.mMapBoxToken;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta) {
            mMeta = meta;
            return this;
        }

        @JsonProperty("brand")
        public Builder brand(Brand brand) {
            mBrand = brand;
            return this;
        }

        @JsonProperty("pointsOfSale")
        public Builder pointsOfSale(Set<PointOfSale> pointsOfSale) {
            // Stored as given; the set is copied only when build() runs.
            mPointsOfSale = pointsOfSale;
            return this;
        }

        @JsonProperty("mapBoxToken")
        public Builder mapBoxToken(String mapBoxToken) {
            mMapBoxToken = mapBoxToken;
            return this;
        }

        @Override
        public CmsProjectSettings build() {
            return new CmsProjectSettings(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
