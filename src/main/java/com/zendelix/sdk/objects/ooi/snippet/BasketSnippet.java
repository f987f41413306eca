/*
 * Holds an immutable basket snippet: an ordered list of item ids and a background color, added to
 * the common Ooi fields. Its builder keeps a mutable item list that callers can replace, extend
 * without duplicates, shrink or clear. build() then passes that list through
 * CollectionUtils.safeCopy. Jackson reads and writes the color under the key bgColor. isValid()
 * requires a category but not a point.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A lightweight entity with basic information about a basket.
 */
@JsonDeserialize(builder = BasketSnippet.Builder.class)
public class BasketSnippet extends Ooi {

    /**
     * Main items in a snippet.
     */
    private final List<IdObject> mItems;

    private final String mBackgroundColor;

    public List<IdObject> getItems() {
        return mItems;
    }

    /**
     * The explicit name makes serialization use the key bgColor, the same key the builder's
     * backgroundColor setter reads.
     */
    @JsonProperty("bgColor")
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    @Override
    public boolean isValid() {
        // A basket needs id, category, title and type. Point is not checked here.
        return getId() != null &&
                getCategory() != null &&
                getTitle() != null &&
                getType() != null;
    }

    protected BasketSnippet(BasketBaseBuilder<?, ? extends BasketSnippet> builder) {
        super(builder);
        // The builder's list, possibly one a caller passed to items(), goes through
        // CollectionUtils.safeCopy before it is stored.
        mItems = CollectionUtils.safeCopy(builder.mItems);
        mBackgroundColor = builder.mBackgroundColor;
    }

    public static BasketBaseBuilder<?, ? extends BasketSnippet> builder() {
        return new Builder();
    }

    @Override
    public BasketBaseBuilder<?, ? extends BasketSnippet> newBuilder() {
        return new Builder(this);
    }

    @SuppressWarnings("unchecked")
    public abstract static class BasketBaseBuilder<T extends BasketBaseBuilder<T, V>, V extends BasketSnippet>
            extends OoiBaseBuilder<T, V> {

        private List<IdObject> mItems;
        private String mBackgroundColor;

        protected BasketBaseBuilder() {
            type(OoiType.BASKET);
            // Starts with an empty list, so addItem, removeItem and clearItems work on a fresh
            // builder without a prior items() call.
            mItems = new ArrayList<>();
        }

        protected BasketBaseBuilder(BasketSnippet snippet) {
            super(snippet);
            mItems = CollectionUtils.safeCopy(snippet.mItems);
            mBackgroundColor = snippet.mBackgroundColor;
        }

        /**
         * Main items in a snippet.
         */
        @JsonProperty("items")
        public T items(List<IdObject> items) {
            // Null becomes an empty list. Any other list is kept as given, not copied, so later
            // addItem, removeItem and clearItems change that same list.
            mItems = items == null ? new ArrayList<>() : items;

            return self();
        }

        @JsonProperty("bgColor")
        public T backgroundColor(String backgroundColor) {
            mBackgroundColor = backgroundColor;

            return self();
        }

        public T addItem(IdObject item) {
            // Membership is tested with equals, so an item already present is skipped. For
            // example, adding the same IdObject instance twice leaves one entry.
            if (!mItems.contains(item)) {
                mItems.add(item);
            }

            return self();
        }

        public T addItem(String id) {
            // Wraps the bare id in a new IdObject, so duplicate detection depends on how
            // IdObject.equals compares such objects.
            return addItem(IdObject.builder().id(id).build());
        }

        public T removeItem(IdObject item) {
            // List.remove drops only the first element equal to the item. An absent item leaves
            // the list unchanged.
            mItems.remove(item);

            return self();
        }

        public T removeItem(String itemId) {
            // Builds a throwaway IdObject from the id. An element is removed only if
            // IdObject.equals matches it against that object.
            return removeItem(IdObject.builder().id(itemId).build());
        }

        public T clearItems() {
            mItems.clear();

            return self();
        }

        public List<IdObject> getItems() {
            // Returns the builder's live list rather than a copy, so changes made through it
            // affect what build() receives.
            return mItems;
        }

    }

    public static final class Builder
            extends BasketBaseBuilder<Builder, BasketSnippet> {

        public Builder() {}

        public Builder(BasketSnippet snippet) {
            super(snippet);
        }

        @Override
        public BasketSnippet build() {
            return new BasketSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

}
