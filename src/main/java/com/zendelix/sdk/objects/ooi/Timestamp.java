/*
 * Holds four moments in an object's life cycle as raw strings, which Jackson fills through the
 * nested Builder and build() copies into an immutable Timestamp. Nothing here parses or compares
 * them, so their format is whatever the JSON carries. Any of them may be null, and no order among
 * them is enforced. newBuilder() copies all four into a fresh builder so that one value can be
 * changed in a new instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Object specific timestamps
 */
@JsonDeserialize(builder = Timestamp.Builder.class)
public
class Timestamp
{
    private final String mCreatedAt;
    private final String mLastModifiedAt;
    private final String mFirstPublishedAt;
    private final String mChangedByClientAt;

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getLastModifiedAt() {
        return mLastModifiedAt;
    }

    public String getFirstPublishedAt() {
        return mFirstPublishedAt;
    }

    public String getChangedByClientAt() {
        return mChangedByClientAt;
    }

    private Timestamp(final Builder builder) {
        mCreatedAt = builder.mCreatedAt;
        mLastModifiedAt = builder.mLastModifiedAt;
        mFirstPublishedAt = builder.mFirstPublishedAt;
        mChangedByClientAt = builder.mChangedByClientAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final
    class Builder
    {
        private String mCreatedAt;
        private String mLastModifiedAt;
        private String mFirstPublishedAt;
        private String mChangedByClientAt;

        public Builder() {}

        /**
         * Copies all four values, so calling build() on it straight away gives an instance with
         * the same content as other.
         */
        public Builder(final Timestamp other) {
            mCreatedAt = other.mCreatedAt;
            mLastModifiedAt = other.mLastModifiedAt;
            mFirstPublishedAt = other.mFirstPublishedAt;
            mChangedByClientAt = other.mChangedByClientAt;
        }

        @JsonProperty("createdAt")
        public Builder createdAt(final String createdAt) {
            mCreatedAt = createdAt;
            return this;
        }

        @JsonProperty("lastModifiedAt")
        public Builder lastModifiedAt(final String lastModifiedAt) {
            mLastModifiedAt = lastModifiedAt;
            return this;
        }

        @JsonProperty("firstPublishedAt")
        public Builder firstPublishedAt(final String firstPublishedAt) {
            mFirstPublishedAt = firstPublishedAt;
            return this;
        }

        @JsonProperty("changedByClientAt")
        public Builder changedByClientAt(final String changedByClientAt) {
            mChangedByClientAt = changedByClientAt;
            return this;
        }

        /**
         * No field is required, so an empty builder yields an instance whose four getters all
         * return null.
         */
        public Timestamp build() {
            return new Timestamp(this);
        }
    }
}
