package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Both lists are copied through CollectionUtils.safeCopy when built.
 */
@JsonDeserialize(builder = Special.Builder.class)
public class Special {

    private final boolean mIsOpen;
    private final String mFormattedText;
    private final List<Time> mTimes;
    private final List<Time> mDates;

    /**
     * false both when closed and when "isOpen" was missing from the JSON.
     */
    public boolean isOpen() {
        return mIsOpen;
    }

    public String getFormattedText() {
        return mFormattedText;
    }

    public List<Time> getTimes() {
        return mTimes;
    }

    public List<Time> getDates() {
        return mDates;
    }

    private Special(Special.Builder builder) {
        mIsOpen = builder.mIsOpen;
        mFormattedText = builder.mFormattedText;
        // Copied so that later changes to the builder's lists do not reach this instance.
        mTimes = CollectionUtils.safeCopy(builder.mTimes);
        mDates = CollectionUtils.safeCopy(builder.mDates);
    }

    /**
     * Returns an instance of {@link Special.Builder}.
     */
    public static Special.Builder builder() {
        return new Special.Builder();
    }

    /**
     * Returns a new instance of {@link Special.Builder} with all values that have been set
     * on this {@link Special} instance.
     */
    public Special.Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The builder class of {@link Special}
     *
     */
    public static final class Builder {

        private boolean mIsOpen;
        private String mFormattedText;
        private List<Time> mTimes;
        private List<Time> mDates;

        public Builder() {}

        /**
         * mTimes goes through CollectionUtils.safe while mDates goes through safeCopy.
         */
        public Builder(Special object) {
            this.mIsOpen = object.mIsOpen;
            this.mFormattedText = object.mFormattedText;
            this.mTimes = CollectionUtils.safe(object.mTimes);
            this.mDates = CollectionUtils.safeCopy(object.mDates);
        }

        /**
         * Sets the {@link Builder}'s isOpen.
         *
         * @param isOpen the isOpen.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "isOpen")
        public Special.Builder isOpen(boolean isOpen) {
            this.mIsOpen = isOpen;
            return this;
        }

        /**
         * Sets the {@link Builder}'s formattedText.
         *
         * @param formattedText the formattedText.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "formattedText")
        public Special.Builder formattedText(String formattedText) {
            this.mFormattedText = formattedText;
            return this;
        }

        /**
         * Sets the {@link Builder}'s list of times.
         *
         * @param times the times.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "times")
        public Special.Builder times(List<Time> times) {
            this.mTimes = times;
            return this;
        }

        /**
         * Sets the {@link Builder}'s list of dates.
         *
         * @param dates the dates.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "dates")
        public Special.Builder dates(List<Time> dates) {
            this.mDates = dates;
            return this;
        }

        public Special build() {
            return new Special(this);
        }
    }

}
