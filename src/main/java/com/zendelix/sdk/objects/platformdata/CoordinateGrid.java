/*
 * Holds the name of a coordinate grid as an immutable value that Jackson builds through the nested
 * Builder, whose name setter reads the name key before build() is called.
 */
package com.zendelix.sdk.objects.platformdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Coordinate Grid
 */
@JsonDeserialize(builder = CoordinateGrid.Builder.class)
public class CoordinateGrid implements Validatable {

    @Nullable
    private final String mName;

    @Nullable
    public String getName() {
        return mName;
    }

    // Methods from Validatable

    @Override
    public boolean isValid() {
        // Only null fails, so a grid whose name is an empty string still counts as valid.
        return mName != null;
    }

    /**
     * Seeds a Builder with this name, so a renamed copy can be built while this object stays as it
     * is.
     */
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    private CoordinateGrid(@NonNull final Builder builder) {
        mName = builder.mName;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mName;

        /**
         * Private, so outside code gets a Builder only from builder() or newBuilder().
         */
        private Builder() {
            // Nothing to do here
        }

        private Builder(@NonNull final CoordinateGrid other) {
            mName = other.mName;
        }

        @NonNull
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @NonNull
        public CoordinateGrid build() {
            return new CoordinateGrid(this);
        }

    }

}
