package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A {@link User} could apply some settings for their profile (and his content...) regarding privacy.
 */
@JsonDeserialize(builder = PrivacySettings.Builder.class)
public class PrivacySettings {

    /**
     * Both flags are primitive, so a key missing from the JSON leaves them false. That is
     * indistinguishable from an explicit false.
     */
    private final boolean mIsSearchableProfile;

    private final boolean mHasAcceptedDataTransfer;

    /**
     * This parameter indicates whether the profile is
     * indexed by external search engines (like Google) or not.
     *
     * @return whether profile is searchable
     */
    @JsonProperty("isSearchableProfile")
    public boolean isSearchableProfile() {
        // The explicit name is needed because, by bean naming rules, this getter would otherwise
        // serialize as "searchableProfile" and no longer match the builder's
        // "isSearchableProfile".
        return mIsSearchableProfile;
    }

    /**
     * This parameter indicates whether the user has
     * accepted data transfer.
     *
     * @return whether data transfer has been accepted
     */
    @JsonProperty("hasAcceptedDataTransfer")
    public boolean hasAcceptedDataTransfer() {
        // This getter has no get or is prefix, so without the annotation Jackson would not
        // serialize it at all.
        return mHasAcceptedDataTransfer;
    }

    private PrivacySettings(@NonNull Builder builder) {

        mIsSearchableProfile = builder.mIsSearchableProfile;
        mHasAcceptedDataTransfer = builder.mHasAcceptedDataTransfer;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private boolean mIsSearchableProfile;
        private boolean mHasAcceptedDataTransfer;

        public Builder() {
        }

        public Builder(@NonNull PrivacySettings original) {
            mIsSearchableProfile = original.mIsSearchableProfile;
            mHasAcceptedDataTransfer = original.mHasAcceptedDataTransfer;
        }

        @JsonProperty("isSearchableProfile")
        @NonNull
        public Builder isSearchableProfile(boolean value) {
            this.mIsSearchableProfile = value;
            return this;
        }

        @JsonProperty("hasAcceptedDataTransfer")
        @NonNull
        public Builder hasAcceptedDataTransfer(boolean value) {
            this.mHasAcceptedDataTransfer = value;
            return this;
        }

        public PrivacySettings build() {
            return new PrivacySettings(this);
        }
    }
}
