/*
 * Immutable holder of four integer counts of sleeping places, read from JSON through Jackson.
 * Jackson creates the nested Builder, calls each @JsonProperty setter whose key is present, and
 * then calls build(). Keys absent from the JSON leave their count at the int default of 0, so a 0
 * cannot be told apart from a missing value. For example, {"rooms": 3} yields rooms 3 and every
 * other count 0.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@SuppressWarnings("unused")
@JsonDeserialize(builder = BedCountInfo.Builder.class)
public class BedCountInfo {

    private final int mRooms;

    private final int mCommunalBunks;

    private final int mWinterRooms;

    private final int mTwinRooms;


    public int getRooms() {
        return mRooms;
    }

    public int getCommunalBunks() {
        return mCommunalBunks;
    }

    public int getWinterRooms() {
        return mWinterRooms;
    }

    public int getTwinRooms() {
        return mTwinRooms;
    }


    private BedCountInfo(Builder builder) {
        this.mRooms = builder.mRooms;
        this.mCommunalBunks = builder.mCommunalBunks;
        this.mWinterRooms = builder.mWinterRooms;
        this.mTwinRooms = builder.mTwinRooms;
    }


    public static Builder builder() {
        return new Builder();
    }

    /**
     * Seeds a new Builder with all four counts of this instance, so changing one field and calling
     * build() yields a copy that differs only in that field while this instance stays unchanged.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }


    public static final class Builder {

        private int mRooms;

        private int mCommunalBunks;

        private int mWinterRooms;

        private int mTwinRooms;


        /**
         * Starts every count at 0; Jackson uses this constructor when reading JSON.
         */
        public Builder() {
        }

        public Builder(BedCountInfo bedCountInfo) {
            this.mRooms = bedCountInfo.mRooms;
            this.mCommunalBunks = bedCountInfo.mCommunalBunks;
            this.mWinterRooms = bedCountInfo.mWinterRooms;
            this.mTwinRooms = bedCountInfo.mTwinRooms;
        }


        @JsonProperty("rooms")
        public Builder rooms(int rooms) {
            this.mRooms = rooms;
            return this;
        }

        @JsonProperty("communalBunks")
        public Builder communalBunks(int communalBunks) {
            this.mCommunalBunks = communalBunks;
            return this;
        }

        @JsonProperty("winterRooms")
        public Builder winterRooms(int winterRooms) {
            this.mWinterRooms = winterRooms;
            return this;
        }

        @JsonProperty("twinRooms")
        public Builder twinRooms(int twinRooms) {
            this.mTwinRooms = twinRooms;
            return this;
        }


        public BedCountInfo build() {
            return new BedCountInfo(this);
        }

    }

}
