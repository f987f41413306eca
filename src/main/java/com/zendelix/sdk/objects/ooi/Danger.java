/*
 * Describes one danger rating: the Daytime window it applies to, an optional set of Exposition
 * values and the DangerLevels for that window. Jackson deserializes it through the nested Builder.
 * The exposition set is stored as passed to the builder. It is run through
 * CollectionUtils.safeCopy when build invokes the private constructor, and again when newBuilder
 * copies it out of an instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = Danger.Builder.class)
public class Danger implements Validatable {
    private final Daytime mDaytime;
    private final Set<Exposition> mExposition;
    private final DangerLevels mDangerLevels;

    /** The time to use the danger levels, see {@link Daytime}. */
    public Daytime getDaytime() {
        return mDaytime;
    }

    /** The exposition. */
    public Set<Exposition> getExposition() {
        return mExposition;
    }

    public DangerLevels getDangerLevels() {
        return mDangerLevels;
    }

    /**
     * Requires daytime and danger levels to be present, but does not ask the nested DangerLevels
     * whether it is itself valid. Exposition may be null or empty.
     */
    @Override
    public boolean isValid() {
        return mDaytime != null && mDangerLevels != null;
    }

    private Danger(Builder builder) {
        mDaytime = builder.mDaytime;
        mExposition = CollectionUtils.safeCopy(builder.mExposition);
        mDangerLevels = builder.mDangerLevels;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private Daytime mDaytime;
        private Set<Exposition> mExposition;
        private DangerLevels mDangerLevels;

        public Builder() {
        }

        public Builder(Danger danger) {
            mDaytime = danger.mDaytime;
            mExposition = CollectionUtils.safeCopy(danger.mExposition);
            mDangerLevels = danger.mDangerLevels;
        }

        @JsonProperty("daytime")
        public Builder daytime(Daytime daytime) {
            mDaytime = daytime;
            return this;
        }

        @JsonProperty("exposition")
        public Builder exposition(Set<Exposition> exposition) {
            // Stored without copying, so edits to the caller's set made before build still show
            // up. The copy happens only at build time.
            mExposition = exposition;
            return this;
        }

        @JsonProperty("dangerLevels")
        public Builder dangerLevels(DangerLevels dangerLevels) {
            mDangerLevels = dangerLevels;
            return this;
        }

        public Danger build() {
            return new Danger(this);
        }
    }

}
