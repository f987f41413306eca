/*
 * Holds one day of opening times: a display title, an open flag, preformatted text and a list of
 * Time entries, read from JSON through the Builder. Nothing ties the flag to the list, so a day
 * can be marked open with no times, or closed with some. The times list passes through
 * CollectionUtils helpers both when a builder is seeded from an instance and when an instance is
 * built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Opening times for this specific weekday.
 */
@JsonDeserialize(builder = Weekday.Builder.class)
public class Weekday {

    private final String mTitle;
    /**
     * A primitive, so a JSON body without isOpen leaves the builder default of false and the day
     * reads as closed.
     */
    private final boolean mIsOpen;
    /**
     * Kept as received; it is not derived from mTimes, so the two can disagree.
     */
    private final String mFormattedText;
    private final List<Time> mTimes;

    public String getTitle() {
        return mTitle;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public String getFormattedText() {
        return mFormattedText;
    }

    public List<Time> getTimes() {
        return mTimes;
    }

    private Weekday(Builder builder) {
        mTitle = builder.mTitle;
        mIsOpen = builder.mIsOpen;
        mFormattedText = builder.mFormattedText;
        mTimes = CollectionUtils.safeCopy(builder.mTimes);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(Weekday.this);
    }

    public static final class Builder {

        private String mTitle;
        private boolean mIsOpen;
        private String mFormattedText;
        private List<Time> mTimes;

        public Builder() {
        }

        public Builder(Weekday value) {
            mTitle = value.mTitle;
            mIsOpen = value.mIsOpen;
            mFormattedText = value.mFormattedText;
            // The copy constructor uses CollectionUtils.safe while build uses safeCopy, so a list
            // seeded here still goes through safeCopy when build runs.
            mTimes = CollectionUtils.safe(value.mTimes);
        }

        /**
         * @see Weekday#getTitle()
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * @see Weekday#isOpen()
         */
        @JsonProperty("isOpen")
        public Builder isOpen(boolean isOpen) {
            mIsOpen = isOpen;
            return this;
        }

        /**
         * @see Weekday#getFormattedText()
         */
        @JsonProperty("formattedText")
        public Builder formattedText(String formattedText) {
            mFormattedText = formattedText;
            return this;
        }

        /**
         * @see Weekday#getTimes()
         */
        @JsonProperty("times")
        public Builder times(List<Time> times) {
            // Stores the reference as passed; the list is only processed when build calls the
            // private constructor.
            mTimes = times;
            return this;
        }

        public Weekday build() {
            return new Weekday(Builder.this);
        }

    }

}
