/*
 * Describes a linked OOI by its IdObject identity plus title, OoiType, Category and ApiLocation
 * point, each copied from the Builder by plain reference assignment. The Builder extends
 * IdObject.BaseBuilder and calls super in both constructors so the inherited fields travel with
 * the rest. Jackson deserializes through its "title", "type", "category" and "point" setters.
 * Validity adds one rule on top of IdObject's: the type must be set.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An object used to describe related OOIs.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = RelatedOoi.Builder.class)
public class RelatedOoi
        extends IdObject {

    private final String mTitle;
    private final OoiType mType;
    private final Category mCategory;
    private final ApiLocation mPoint;

    public String getTitle() { return mTitle; }

    public OoiType getType() { return mType; }

    public Category getCategory() { return mCategory; }

    public ApiLocation getPoint() { return mPoint; }

    private RelatedOoi(final Builder builder) {
        // super(builder) runs first so IdObject takes the fields held in BaseBuilder before this
        // class assigns its own four.
        super(builder);
        mTitle = builder.mTitle;
        mType = builder.mType;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean isValid() {
        // An instance whose id part is valid but whose JSON lacked "type" is reported invalid;
        // title, category and point may all be null on a valid instance.
        return super.isValid() && mType != null;
    }

    /**
     * Enables the creation of instances with a fluent interface.
     */
    public static final class Builder extends BaseBuilder<Builder, RelatedOoi> {

        private String mTitle;
        private OoiType mType;
        private Category mCategory;
        private ApiLocation mPoint;

        public Builder() {}

        public Builder(final RelatedOoi original) {
            // Seeds the inherited fields from the original as well, so newBuilder() carries over
            // every value and single fields can then be replaced before build().
            super(original);
            mTitle = original.mTitle;
            mType = original.mType;
            mCategory = original.mCategory;
            mPoint = original.mPoint;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("type")
        public Builder type(OoiType type) {
            mType = type;
            return this;
        }

        @JsonProperty("category")
        public Builder category(Category category) {
            mCategory = category;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return this;
        }

        @Override
        public RelatedOoi build() {
            return new RelatedOoi(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

}
