/*
 * Pairs GPX text with a filename in an object that is only built through its Builder. Jackson also
 * uses that Builder to read the JSON keys data and filename. newBuilder copies both values into a
 * new Builder, so a changed copy can be built while the original stays as it is.
 */
package com.zendelix.sdk.objects.community.gpx;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A plain GPX string with an accompanying filename.
 */
@JsonDeserialize(builder = GPXData.Builder.class)
public class GPXData implements Validatable {

    private final String mData;
    private final String mFilename;

    /**
     * Creates an instance from the builder.
     */
    private GPXData(Builder builder) {
        mData = builder.mData;
        mFilename = builder.mFilename;
    }

    public String getData() {
        return mData;
    }

    public String getFilename() {
        return mFilename;
    }

    @Override
    public boolean isValid() {
        // Only null is rejected, so empty strings for data or filename still count as valid.
        return (mData != null) && (mFilename != null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Builder {

        private String mData;
        private String mFilename;

        public Builder() {}

        /**
         * Copies both fields, so setters on this builder do not change the source object.
         */
        public Builder(GPXData copy) {
            mData = copy.mData;
            mFilename = copy.mFilename;
        }

        @JsonProperty("data")
        public Builder data(String data) {
            mData = data;
            return this;
        }

        @JsonProperty("filename")
        public Builder filename(String filename) {
            mFilename = filename;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several objects.
         */
        public GPXData build() {
            return new GPXData(this);
        }
    }
}
