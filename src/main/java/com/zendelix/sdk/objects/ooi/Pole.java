/*
 * Describes a pole with three platform data objects for pole, mounting and footing type, plus an
 * integer diameter and length, all in final fields. Jackson creates it through Pole.Builder,
 * calling the setter whose @JsonProperty name matches each JSON key and then build, which passes
 * the builder to the private constructor. newBuilder starts a Builder from an existing pole, so
 * one field can be changed and a new Pole built while the original is left untouched.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

/**
 * Model for a pole of sorts
 */
@JsonDeserialize(builder = Pole.Builder.class)
public class Pole {

    @NonNull
    private final PlatformDataObject mPoleType;

    @NonNull
    private final PlatformDataObject mMountingType;

    @NonNull
    private final PlatformDataObject mFootingType;

    /**
     * A plain int with no unit given here; a builder that never sets it yields 0, and the same
     * holds for mLength.
     */
    private final int mDiameter;

    private final int mLength;

    /**
     * The platform data object for the pole type
     *
     * @return the poleType
     */
    @NonNull
    public PlatformDataObject getPoleType() {
        return mPoleType;
    }

    /**
     * The platform data object for the mounting type
     *
     * @return the mountingType
     */
    @NonNull
    public PlatformDataObject getMountingType() {
        return mMountingType;
    }

    /**
     * The platform data object for the footing type
     *
     * @return the footingType
     */
    @NonNull
    public PlatformDataObject getFootingType() {
        return mFootingType;
    }

    /**
     * The diameter of the pole
     *
     * @return the diameter
     */
    public int getDiameter() {
        return mDiameter;
    }

    /**
     * The length of the pole
     *
     * @return the length
     */
    public int getLength() {
        return mLength;
    }

    /**
     * Copies each builder field as is, without validation. For example, a builder given only
     * diameter(40) builds a Pole with diameter 40, length 0 and null type references.
     */
    private Pole(@NonNull Builder builder) {

        mPoleType = builder.mPoleType;
        mMountingType = builder.mMountingType;
        mFootingType = builder.mFootingType;
        mDiameter = builder.mDiameter;
        mLength = builder.mLength;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private PlatformDataObject mPoleType;
        private PlatformDataObject mMountingType;
        private PlatformDataObject mFootingType;
        private int mDiameter;
        private int mLength;

        public Builder() {
        }

        /**
         * Copies the field values of original; the three PlatformDataObject references are shared
         * with it, not duplicated.
         */
        public Builder(@NonNull Pole original) {
            mPoleType = original.mPoleType;
            mMountingType = original.mMountingType;
            mFootingType = original.mFootingType;
            mDiameter = original.mDiameter;
            mLength = original.mLength;
        }

        @JsonProperty("poleType")
        @NonNull
        public Builder poleType(PlatformDataObject value) {
            // Each setter returns this so calls chain, as in
            // Pole.builder().diameter(40).length(600).build().
            this.mPoleType = value;
            return this;
        }

        @JsonProperty("mountingType")
        @NonNull
        public Builder mountingType(PlatformDataObject value) {
            this.mMountingType = value;
            return this;
        }

        @JsonProperty("footingType")
        @NonNull
        public Builder footingType(PlatformDataObject value) {
            this.mFootingType = value;
            return this;
        }

        @JsonProperty("diameter")
        @NonNull
        public Builder diameter(int value) {
            this.mDiameter = value;
            return this;
        }

        @JsonProperty("length")
        @NonNull
        public Builder length(int value) {
            this.mLength = value;
            return this;
        }

        public Pole build() {
            return new Pole(this);
        }
    }
}
