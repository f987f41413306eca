/*
 * Holds a subscription's name and title as an immutable value. It is built through the nested
 * Builder, which Jackson fills from the name and title keys before build() is called.
 */
package com.zendelix.sdk.objects.platformdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A subscription
 */
@JsonDeserialize(builder = PlatformDataSubscription.Builder.class)
public class PlatformDataSubscription implements Validatable {

    @Nullable
    private final String mName;
    @Nullable
    private final String mTitle;

    /**
     * The name of this subscription
     *
     * @return The name
     */
    @Nullable
    public String getName() {
        return mName;
    }

    /**
     * Title of this subscription
     *
     * @return The title
     */
    @Nullable
    public String getTitle() {
        return mTitle;
    }

    // Methods from Validatable

    @Override
    public boolean isValid() {
        // Both values must be non-null. A subscription with a name but no title, or a title but no
        // name, is invalid. Empty strings still pass.
        return mName != null && mTitle != null;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies both strings from the builder, so later changes to the builder do not reach this
     * object.
     */
    private PlatformDataSubscription(@NonNull final Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Both constructors are public, so callers may create or copy a Builder directly instead of
     * using builder() or newBuilder().
     */
    public static final class Builder {

        private String mName;
        private String mTitle;

        public Builder() {
            // Nothing to do here
        }

        public Builder(@NonNull final PlatformDataSubscription other) {
            mName = other.mName;
            mTitle = other.mTitle;
        }

        @NonNull
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @NonNull
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @NonNull
        public PlatformDataSubscription build() {
            return new PlatformDataSubscription(this);
        }

    }

}
