/*
 * Holds the minimal, maximal and default speed figures used by routing. Instances come from
 * Builder, which Jackson also uses to read the minimal, maximal and default keys. The getters hide
 * NaN and infinite values as null, and serialization then leaves those keys out. DEFAULT supplies
 * a preset with all three values set.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Object containing speed figures depending on a Category.
 */
@JsonDeserialize(builder = RoutingSpeed.Builder.class)
public class RoutingSpeed implements Validatable {

    /**
     * All three values are set, so this preset passes isValid.
     */
    public static final RoutingSpeed DEFAULT = builder()
            .defaultSpeed(4.2)
            .minimal(2.2)
            .maximal(6.2)
            .build();

    private final Double mMinimal;
    private final Double mMaximal;
    private final Double mDefault;

    /**
     * Non-finite values are reported as null, for example a stored NaN minimal yields null, and
     * NON_NULL then drops the minimal key from serialized output instead of writing NaN.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMinimal() { return mMinimal != null && !mMinimal.isNaN() && !mMinimal.isInfinite() ? mMinimal : null; }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMaximal() { return mMaximal != null && !mMaximal.isNaN() && !mMaximal.isInfinite() ? mMaximal : null; }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDefault() { return mDefault != null && !mDefault.isNaN() && !mDefault.isInfinite() ? mDefault : null; }

    private RoutingSpeed(final Builder builder) {
        mMinimal = builder.mMinimal;
        mMaximal = builder.mMaximal;
        mDefault = builder.mDefault;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Checks the stored fields rather than the getters, so a NaN or infinite value counts as
     * present here even though its getter returns null.
     */
    @Override
    public boolean isValid() {
        // [*] required
        // [ ] optional
        //
        // [*] minimal : Double
        // [*] maximal : Double
        // [*] default : Double
        return (mMinimal != null) && (mMaximal != null) && (mDefault != null);
    }

    public static final class Builder {
        private Double mMinimal;
        private Double mMaximal;
        private Double mDefault;

        public Builder() {}

        public Builder(final RoutingSpeed speed) {
            mMinimal = speed.mMinimal;
            mMaximal = speed.mMaximal;
            mDefault = speed.mDefault;
        }

        @JsonProperty("minimal")
        public Builder minimal(final Double minimal) {
            mMinimal = minimal;
            return this;
        }

        @JsonProperty("maximal")
        public Builder maximal(final Double maximal) {
            mMaximal = maximal;
            return this;
        }

        /**
         * Named defaultSpeed because default is a reserved word in Java; the JSON key stays
         * default.
         */
        @JsonProperty("default")
        public Builder defaultSpeed(final Double defaultSpeed) {
            mDefault = defaultSpeed;
            return this;
        }

        public RoutingSpeed build() { return new RoutingSpeed(this); }
    }
}
