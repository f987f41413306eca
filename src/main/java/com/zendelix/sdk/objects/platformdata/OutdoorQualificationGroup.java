package com.zendelix.sdk.objects.platformdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * One possible value for an outdoor qualification. A qualification group is a list of values inside a classification.
 */
@JsonDeserialize(builder = OutdoorQualificationGroup.Builder.class)
public class OutdoorQualificationGroup {

    @Nullable
    private final String mTitle;
    @Nullable
    private final List<PlatformDataObject> mSubTypes;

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
     * The possible values for this classification
     *
     * @return The sub types
     */
    @Nullable
    public List<PlatformDataObject> getSubTypes() {
        return mSubTypes;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    private OutdoorQualificationGroup(@NonNull final Builder builder) {
        mTitle = builder.mTitle;
        // The sub type list is kept by reference, not copied, so a change to the list passed to
        // the builder also shows in this object.
        mSubTypes = builder.mSubTypes;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mTitle;
        private List<PlatformDataObject> mSubTypes;

        /**
         * Private, so instances are only created through builder() or newBuilder().
         */
        private Builder() {
            // Nothing to do here
        }

        private Builder(@NonNull final OutdoorQualificationGroup other) {
            mTitle = other.mTitle;
            // This shares the same list as the source instance, so both objects see changes made
            // to that list.
            mSubTypes = other.mSubTypes;
        }

        @NonNull
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @NonNull
        @JsonProperty("subTypes")
        public Builder subTypes(List<PlatformDataObject> subTypes) {
            mSubTypes = subTypes;
            return this;
        }

        @NonNull
        public OutdoorQualificationGroup build() {
            return new OutdoorQualificationGroup(this);
        }

    }

}
