/*
 * Wraps a single Crossing as snippet data of type CROSSING. The constructor is private, so
 * instances come only from the nested Builder, and newBuilder() starts a builder that already
 * holds the current crossing.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.navigation.Crossing;

public class CrossingSnippetData implements OtherSnippetData {

    private final Crossing mCrossing;

    private CrossingSnippetData(Builder builder) {
        this.mCrossing = builder.mCrossing;
    }

    @Override
    public Type getType() {
        // The same constant for every instance, whatever crossing it holds.
        return Type.CROSSING;
    }

    public Crossing getCrossing() {
        return mCrossing;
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

        private Crossing mCrossing;

        public Builder() {
        }

        public Builder(CrossingSnippetData crossingSnippetData) {
            this.mCrossing = crossingSnippetData.mCrossing;
        }

        /**
         * The crossing is stored as given. Null is accepted and is returned unchanged by
         * getCrossing().
         */
        @JsonProperty("crossing")
        public Builder crossing(Crossing crossing) {
            this.mCrossing = crossing;
            return this;
        }

        @NonNull
        public CrossingSnippetData build() {
            return new CrossingSnippetData(this);
        }

    }

}
