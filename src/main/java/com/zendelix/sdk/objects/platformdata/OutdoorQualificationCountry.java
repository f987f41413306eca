/*
 * Pairs a classification title with its list of OutdoorQualificationGroup values, one such set per
 * country, read from JSON through the nested Builder. No validity check is made, so both the title
 * and the list may be null.
 */
package com.zendelix.sdk.objects.platformdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Classification for outdoor qualification set per country
 */
@JsonDeserialize(builder = OutdoorQualificationCountry.Builder.class)
public class OutdoorQualificationCountry {

    @Nullable
    private final String mTitle;
    @Nullable
    private final List<OutdoorQualificationGroup> mSubTypes;

    /**
     * The name of this classification
     *
     * @return The title
     */
    @Nullable
    public String getTitle() {
        return mTitle;
    }

    /**
     * The possible values for this classification set
     *
     * @return The sub types
     */
    @Nullable
    public List<OutdoorQualificationGroup> getSubTypes() {
        return mSubTypes;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Stores the same list object the builder holds, not a copy, so any later change to that list
     * shows through getSubTypes().
     */
    private OutdoorQualificationCountry(@NonNull final Builder builder) {
        mTitle = builder.mTitle;
        mSubTypes = builder.mSubTypes;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mTitle;
        private List<OutdoorQualificationGroup> mSubTypes;

        private Builder() {
            // Nothing to do here
        }

        /**
         * The new builder shares this object's list. Calling subTypes() on it replaces the
         * reference rather than changing that list.
         */
        private Builder(@NonNull final OutdoorQualificationCountry other) {
            mTitle = other.mTitle;
            mSubTypes = other.mSubTypes;
        }

        @NonNull
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Reads the JSON key subTypes. An absent key leaves the list null, not empty.
         */
        @NonNull
        @JsonProperty("subTypes")
        public Builder subTypes(List<OutdoorQualificationGroup> subTypes) {
            mSubTypes = subTypes;
            return this;
        }

        @NonNull
        public OutdoorQualificationCountry build() {
            return new OutdoorQualificationCountry(this);
        }

    }

}
