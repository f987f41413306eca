package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * <p>Cloud coverage of a weather report of a
 * specific location.</p>
 */
@JsonDeserialize(builder = Clouds.Builder.class)
public class Clouds {

    /**
     * A primitive int, so a missing "coverage" key leaves zero, which cannot be told apart from an
     * explicit zero.
     */
    private final int mCoverage;

    /**
     * @return The cloud coverage.
     */
    public int getCoverage() {
        return mCoverage;
    }

    private Clouds(Builder builder) {
        mCoverage = builder.mCoverage;
    }

    /**
     * @return A builder instance to create a new instance of this immutable type.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return A builder instance with the initial values from this instance.
     * @see #build()
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private int mCoverage;

        public Builder() {}

        /**
         * Copies the coverage so a modified Clouds can be built without touching the original.
         */
        public Builder(Clouds instance) {
            this.mCoverage = instance.mCoverage;
        }

        /**
         * @see Clouds#getCoverage()
         */
        @JsonProperty("coverage")
        public Builder coverage(int coverage) {
            this.mCoverage = coverage;
            return this;
        }

        /**
         * @return A new instance of this class.
         */
        public Clouds build() {
            return new Clouds(this);
        }
    }
}
