package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Guidance information for roundabouts.
 */
@JsonDeserialize(builder = Roundabout.Builder.class)
public class Roundabout implements Validatable {

    // Exit number, if the exitNumber is known.
    private final Integer mExitNumber;

    /**
     * Unboxes the Integer, so this throws a NullPointerException when no exit number was given;
     * isValid() reports whether that is the case.
     */
    public int getExitNumber() {
        return mExitNumber;
    }

    @Override
    public boolean isValid() {
        // The exit number is the only field, so a roundabout without one counts as invalid.
        return mExitNumber != null;
    }

    private Roundabout(Builder builder) {
        this.mExitNumber = builder.mExitNumber;
    }

    /**
     * Create a new builder
     *
     * @see #newBuilder()
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get a new builder initialized with this instance's properties
     *
     * @see #builder()
     * @see Builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for {@link Roundabout} instances
     */
    @SuppressWarnings("unused")
    public static final class Builder {

        private Integer mExitNumber;

        public Builder() {
        }

        public Builder(Roundabout instance) {
            this.mExitNumber = instance.mExitNumber;
        }

        /**
         * Exit number, if the exitNumber is known.
         */
        @JsonProperty("exitNumber")
        public Builder exitNumber(Integer exitNumber) {
            this.mExitNumber = exitNumber;
            return this;
        }

        public Roundabout build() {
            return new Roundabout(this);
        }

    }

}
