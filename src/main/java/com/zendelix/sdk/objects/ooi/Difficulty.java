/*
 * Describes one difficulty rating, with a type, title, display value and normalized integer, on
 * top of the identity handled by IdObject. Jackson deserializes it through the nested Builder,
 * which extends IdObject.BaseBuilder. Both constructors pass the builder or source instance to the
 * base class before copying their own fields. getDifficultyLabel turns the normalized number into
 * a DifficultyLabel. isValid adds non-null type, title and value to the base class's check.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Difficulty.Builder.class)
public class Difficulty extends IdObject {
    private final String mType;
    private final String mTitle;
    private final String mValue;
    private final int mNormalized;

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getValue() {
        return mValue;
    }

    public int getNormalized() {
        return mNormalized;
    }

    /** The {@link DifficultyLabel} enum. */
    @JsonIgnore
    public DifficultyLabel getDifficultyLabel() {
        // Only 0, 1 and 2 have labels: 2 gives DIFFICULT, 1 gives MODERATE and 0 gives EASY. Any
        // other number, such as -1 or 3, gives UNKNOWN. The JsonIgnore annotation keeps this
        // derived label out of serialized JSON.
        int normalizedInt = mNormalized;

        if (normalizedInt == 2) {
            return DifficultyLabel.DIFFICULT;
        } else if (normalizedInt == 1) {
            return DifficultyLabel.MODERATE;
        } else if (normalizedInt == 0) {
            return DifficultyLabel.EASY;
        } else {
            return DifficultyLabel.UNKNOWN;
        }
    }

    @Override
    public boolean isValid() {
        return super.isValid() && mType != null && mTitle != null && mValue != null;
    }

    private Difficulty(Builder builder) {
        super(builder);
        mType = builder.mType;
        mTitle = builder.mTitle;
        mValue = builder.mValue;
        mNormalized = builder.mNormalized;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Difficulty> {
        private String mType;
        private String mTitle;
        private String mValue;
        /**
         * A primitive that starts at 0, so when the normalized key is absent the label comes out
         * EASY rather than UNKNOWN.
         */
        private int mNormalized;

        public Builder() {
        }

        public Builder(Difficulty difficulty) {
            super(difficulty);
            mType = difficulty.mType;
            mTitle = difficulty.mTitle;
            mValue = difficulty.mValue;
            mNormalized = difficulty.mNormalized;
        }

        @JsonProperty("type")
        public Builder type(String type) {
            mType = type;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }

        @JsonProperty("normalized")
        public Builder normalized(int normalized) {
            mNormalized = normalized;
            return this;
        }

        @Override
        public Difficulty build() {
            return new Difficulty(this);
        }

        /**
         * Returns this builder typed as Difficulty.Builder to satisfy the BaseBuilder self-type
         * parameter.
         */
        @Override
        protected Builder self() {
            return this;
        }
    }

}
