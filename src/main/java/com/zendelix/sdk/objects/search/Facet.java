package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * This object contains information about a facet of search hits.
 */
@JsonDeserialize(builder = Facet.Builder.class)
public class Facet {

    private final Type mType;

    private final List<FacetItem> mItems;

    /**
     * Getter for property 'type'.
     */
    public Type getType() {
        return mType;
    }

    /**
     * Getter for property 'items'.
     */
    public List<FacetItem> getItems() {
        return mItems;
    }

    /**
     * Items are copied on build, so later changes to the builder's list do not reach this facet. A
     * null items list becomes an empty list, going by the same copy helper's use before isValid's
     * isEmpty check in MapRasterConfiguration.
     */
    private Facet(Builder builder) {
        this.mType = builder.mType;
        this.mItems = CollectionUtils.safeCopy(builder.mItems);
    }

    /**
     * Returns a builder for creating a new instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for instances of {@link Facet}.
     */
    public static final class Builder {

        private Type mType;
        private List<FacetItem> mItems;

        public Builder() {
        }

        public Builder(Facet facet) {
            this.mType = facet.mType;
            // The list is copied again here so that the new builder does not share the facet's
            // list.
            this.mItems = CollectionUtils.safeCopy(facet.mItems);
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            this.mType = type;
            return this;
        }

        /**
         * Despite the singular name, this replaces the whole list, and the list is stored without
         * a copy until build.
         */
        @JsonProperty("items")
        public Builder item(List<FacetItem> items) {
            this.mItems = items;
            return this;
        }

        /**
         * Builds the {@link Facet} instance.
         */
        public Facet build() {
            return new Facet(this);
        }
    }

    /**
     * The possible facet types
     */
    public enum Type {
        /**
         * The OOIS constant maps to the JSON value "m_categories", not to a value that matches its
         * own name.
         */
        @JsonProperty("m_categories")
        OOIS("m_categories"),

        @JsonProperty("categories")
        CATEGORIES("categories");

        public final String mRawValue;

        Type(String rawValue) {
            this.mRawValue = rawValue;
        }
    }
}
