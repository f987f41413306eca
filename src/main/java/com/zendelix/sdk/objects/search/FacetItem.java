package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An item of a facet with its title and id.
 */
@JsonDeserialize(builder = FacetItem.Builder.class)
public class FacetItem implements Validatable {

    /**
     * The id is not part of validity, so it may be null on a valid item.
     */
    private final String mId;
    private final OoiType mOoiType;
    private final int mCount;
    private final String mTitle;

    /**
     * The title of this item
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * The {@link OoiType}
     */
    public OoiType getOoiType() {
        return mOoiType;
    }

    /**
     * The id of this item
     */
    public String getId() {
        return mId;
    }

    /**
     * The number of hits found for this item
     */
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isValid() {
        // Only the title and ooiType are required. The id and count are not checked.
        return this.mTitle != null && this.mOoiType != null;
    }

    private FacetItem(Builder builder) {
        this.mId = builder.mId;
        this.mOoiType = builder.mOoiType;
        this.mCount = builder.mCount;
        this.mTitle = builder.mTitle;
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
     * A builder for instances of {@link FacetItem}.
     */
    public static final class Builder {

        private String mTitle;
        private OoiType mOoiType;
        private String mId;
        /**
         * -1 marks the count as never set, which keeps it apart from a real count of zero.
         */
        private int mCount = -1;

        public Builder() {
        }

        public Builder(FacetItem facetItem) {
            this.mTitle = facetItem.mTitle;
            this.mOoiType = facetItem.mOoiType;
            this.mId = facetItem.mId;
            // The copy keeps -1 if the source count was never set.
            this.mCount = facetItem.mCount;
        }

        /**
         * @see FacetItem#getTitle()
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * @see FacetItem#getOoiType()
         */
        @JsonProperty("ooiType")
        public Builder ooiType(OoiType ooiType) {
            this.mOoiType = ooiType;
            return this;
        }

        /**
         * @see FacetItem#getId()
         */
        @JsonProperty("id")
        public Builder id(String id) {
            this.mId = id;
            return this;
        }

        /**
         * @see FacetItem#getCount()
         */
        @JsonProperty("count")
        public Builder count(int count) {
            this.mCount = count;
            return this;
        }

        /**
         * Builds the {@link FacetItem} instance.
         */
        public FacetItem build() {
            return new FacetItem(this);
        }
    }
}
