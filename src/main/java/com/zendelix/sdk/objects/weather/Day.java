package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * <p>A weather information for a specific day.</p>
 * <p>Title, weekday, short weekday and date are mandatory,
 * all others are optional. The {@link #isValid()} method will return
 * <code>true</code> if no mandatory field is <code>null</code>.</p>
 */
@JsonDeserialize(builder = Day.Builder.class)
public class Day implements Validatable {

    private final String mTitle;
    private final String mWeekday;
    private final String mWeekdayShort;
    private final String mDate;
    private final Forecast mForecast;
    private final List<Period> mPeriods;
    /**
     * A primitive, so a missing "isWeekend" key reads as false rather than unknown.
     */
    private final boolean mIsWeekend;

    /**
     * @return The title of the day.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return The weekday of the day.
     */
    public String getWeekday() {
        return mWeekday;
    }

    /**
     * @return The short weekday of the day.
     */
    public String getWeekdayShort() {
        return mWeekdayShort;
    }

    /**
     * @return The weather date.
     */
    public String getDate() {
        return mDate;
    }

    /**
     * @return The weather forecast data.
     */
    public Forecast getForecast() {
        return mForecast;
    }

    /**
     * @return The list of sub periods with forecast data.
     */
    public List<Period> getPeriods() {
        return mPeriods;
    }

    /**
     * @return Whether or not the day lies on a weekend.
     */
    @JsonProperty("isWeekend")
    public boolean isWeekend() {
        return mIsWeekend;
    }

    /**
     * Only the four mandatory strings are checked; forecast and periods may be null, and an empty
     * string still counts as valid.
     */
    @Override
    public boolean isValid() {
        return mTitle != null
                && mWeekday != null
                && mWeekdayShort != null
                && mDate != null;
    }

    private Day(Builder builder) {
        mTitle = builder.mTitle;
        mWeekday = builder.mWeekday;
        mWeekdayShort = builder.mWeekdayShort;
        mDate = builder.mDate;
        mForecast = builder.mForecast;
        // The periods list is copied through CollectionUtils.safeCopy, so later changes to the
        // list passed to the builder do not reach this instance.
        mPeriods = CollectionUtils.safeCopy(builder.mPeriods);
        mIsWeekend = builder.mIsWeekend;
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

        private String mTitle;
        private String mWeekday;
        private String mWeekdayShort;
        private String mDate;
        private Forecast mForecast;
        private List<Period> mPeriods;
        private boolean mIsWeekend;

        public Builder() {}

        public Builder(Day instance) {
            this.mTitle = instance.mTitle;
            this.mWeekday = instance.mWeekday;
            this.mWeekdayShort = instance.mWeekdayShort;
            this.mDate = instance.mDate;
            this.mForecast = instance.mForecast;
            // Copied again here so that editing the new builder's list cannot change the source
            // Day.
            this.mPeriods = CollectionUtils.safeCopy(instance.mPeriods);
            this.mIsWeekend = instance.mIsWeekend;
        }

        /**
         * @see Day#getTitle()
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * @see Day#getWeekday()
         */
        @JsonProperty("weekday")
        public Builder weekday(String weekday) {
            this.mWeekday = weekday;
            return this;
        }

        /**
         * @see Day#getWeekdayShort()
         */
        @JsonProperty("weekdayShort")
        public Builder weekdayShort(String weekdayShort) {
            this.mWeekdayShort = weekdayShort;
            return this;
        }

        /**
         * @see Day#getDate()
         */
        @JsonProperty("date")
        public Builder date(String date) {
            this.mDate = date;
            return this;
        }

        /**
         * @see Day#getForecast()
         */
        @JsonProperty("forecast")
        public Builder forecast(Forecast forecast) {
            this.mForecast = forecast;
            return this;
        }

        /**
         * @see Day#getPeriods()
         */
        @JsonProperty("periods")
        public Builder periods(List<Period> periods) {
            // The list is stored as given; the copy is made only in build().
            this.mPeriods = periods;
            return this;
        }

        /**
         * @see Day#isWeekend()
         */
        @JsonProperty("isWeekend")
        public Builder isWeekend(boolean isWeekend) {
            this.mIsWeekend = isWeekend;
            return this;
        }

        /**
         * @return A new instance of this class.
         */
        public Day build() {
            return new Day(this);
        }
    }
}
