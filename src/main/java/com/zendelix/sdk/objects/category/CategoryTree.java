/*
 * Extends a category with a list of child trees and routing parameters, so categories nest
 * recursively through the child list. Its Builder reuses CategoryBaseBuilder for the inherited
 * fields and adds the two tree fields. Jackson deserializes through that builder, reading the
 * children from the key category.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Object for category trees.
 */
@JsonDeserialize(builder = CategoryTree.Builder.class)
public class CategoryTree extends Category {

    private final List<CategoryTree> mCategories;
    private final Routing mRouting;

    public List<CategoryTree> getCategories() { return mCategories; }

    public Routing getRouting() { return mRouting; }

    /**
     * Private, so instances come only from Builder.build; the inherited fields are filled by
     * Category's constructor first.
     */
    private CategoryTree(final Builder builder) {
        super(builder);

        mCategories = CollectionUtils.safeCopy(builder.mCategories);
        mRouting = builder.mRouting;
    }

    /**
     * Hides Category.builder and returns the tree builder, so tree fields can be set in the same
     * chain as inherited ones.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends CategoryBaseBuilder<Builder, CategoryTree> {
        private List<CategoryTree> mCategories;
        private Routing mRouting;

        public Builder() { super(); }

        public Builder(final CategoryTree category) {
            super(category);
            mCategories = CollectionUtils.safeCopy(category.mCategories);
            mRouting = category.mRouting;
        }

        /**
         * The JSON key is the singular category even though the setter and field hold a list of
         * child trees.
         */
        @JsonProperty("category")
        public Builder categories(final List<CategoryTree> categories) {
            mCategories = categories;
            return this;
        }

        @JsonProperty("routing")
        public Builder routing(final Routing routing) {
            mRouting = routing;
            return this;
        }

        @Override
        public CategoryTree build() { return new CategoryTree(this); }

        @Override
        protected Builder self() { return this; }
    }
}
