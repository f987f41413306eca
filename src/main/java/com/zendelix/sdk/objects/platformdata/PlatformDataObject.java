/*
 * Adds a title to what IdObject holds, forming the entries listed inside an
 * OutdoorQualificationGroup. Jackson reads these entries through the nested Builder. That Builder
 * extends BaseBuilder, and both the object constructor and the builder's copy constructor call
 * super so the base values are filled.
 */
package com.zendelix.sdk.objects.platformdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Base class for platform data objects
 */
@JsonDeserialize(builder = PlatformDataObject.Builder.class)
public class PlatformDataObject extends IdObject {

    @Nullable
    private final String mTitle;

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    // Methods from Validatable

    @Override
    public boolean isValid() {
        // Both parts must hold. For example, a base that passes its own check but has a null title
        // gives false here.
        return super.isValid() && mTitle != null;
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The super call takes the base values from the same builder before the title is set.
     */
    private PlatformDataObject(@NonNull final Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder, PlatformDataObject> {

        private String mTitle;

        public Builder() {
            // Nothing to do here
        }

        public Builder(@NonNull final PlatformDataObject other) {
            super(other);
            mTitle = other.mTitle;
        }

        @NonNull
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @NonNull
        @Override
        public PlatformDataObject build() {
            return new PlatformDataObject(this);
        }

        /**
         * Returns this typed as Builder, so setters inherited from BaseBuilder keep the concrete
         * type for chaining.
         */
        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

}
