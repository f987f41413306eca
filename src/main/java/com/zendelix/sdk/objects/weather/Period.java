package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A {@link WeatherForecast}'s {@code Period} object.
 *
 * <h3>Usage</h3>
 * Build a {@code Period} instance:
 * <pre>
 * Period.builder()
 *   .title("Night")
 *   .begin("2018-09-04T18:00:00Z")
 *   .end("2018-09-05T04:00:00Z")
 *   .beginHour(0)
 *   .endHour(0)
 *   .build();
 * </pre>
 */
@JsonDeserialize(builder = Period.Builder.class)
public class Period implements Validatable {

    /**
     * Begin and end are kept as the raw strings from the JSON, in the style of the class example
     * "2018-09-04T18:00:00Z"; nothing here parses or orders them.
     */
    private final String mBegin;

    private final String mEnd;

    private final String mTitle;

    private final Forecast mForecast;

    /**
     * Boxed so that a missing JSON value stays null and isValid() can tell it apart from hour 0.
     */
    private final Integer mBeginHour;

    private final Integer mEndHour;

    /**
     * Returns the timestamp when this period begins or {@code null}.
     */
    public String getBegin() {
        return mBegin;
    }

    /**
     * Returns the timestamp when this period ends or {@code null}.
     */
    public String getEnd() {
        return mEnd;
    }

    /**
     * The hour of this period’s begin.
     */
    public int getBeginHour() {
        // mBeginHour is a boxed Integer, so unboxing it here throws a NullPointerException when no
        // begin hour was set; check isValid() first.
        return mBeginHour;
    }

    /**
     * The hour of this period’s end.
     */
    public int getEndHour() {
        // Unboxing mEndHour throws a NullPointerException when no end hour was set, the same as
        // getBeginHour().
        return mEndHour;
    }

    /**
     * Returns the title of this period or {@code null}.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the aggregated forecast for this period or {@code null}.
     */
    public Forecast getForecast() {
        return mForecast;
    }

    @Override
    public boolean isValid() {
        // Title and forecast may be null on a valid period; only the begin and end timestamps and
        // both hours are required, which also keeps the int hour getters from unboxing null.
        return mBegin != null && mEnd != null && mBeginHour != null && mEndHour != null;
    }

    //
    // Builder
    //

    private Period(Builder builder) {
        mBegin = builder.mBegin;
        mEnd = builder.mEnd;
        mTitle = builder.mTitle;
        mForecast = builder.mForecast;
        // Fields are copied by reference; the Forecast instance is shared with the builder, not
        // copied.
        mBeginHour = builder.mBeginHour;
        mEndHour = builder.mEndHour;
    }

    /**
     * Initializes and returns a new {@link Builder} object.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Initializes and returns a new {@link Builder} object for updating the object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The {@link Period} builder.
     */
    public static final class Builder {

        private String mBegin;
        private String mEnd;
        private Integer mBeginHour;
        private Integer mEndHour;
        private String mTitle;
        private Forecast mForecast;

        public Builder() { }

        /**
         * Initializes a {@link Builder} object for updating the passed {@link Period} object.
         *
         * @param period the existing {@link Period} instance
         */
        public Builder(Period period) {
            // Copies field references, so the new builder shares the same Forecast instance with
            // this period.
            mBegin = period.mBegin;
            mEnd = period.mEnd;
            mBeginHour = period.mBeginHour;
            mEndHour = period.mEndHour;
            mTitle = period.mTitle;
            mForecast = period.mForecast;
        }

        /**
         * Sets the timestamp when this period begins.
         */
        @JsonProperty("begin")
        public Builder begin(String value) {
            // Jackson builds instances through these @JsonProperty setters, as declared by
            // @JsonDeserialize on the class.
            mBegin = value;
            return this;
        }

        /**
         * Sets the timestamp when this period ends.
         */
        @JsonProperty("end")
        public Builder end(String value) {
            mEnd = value;
            return this;
        }

        /**
         * Sets this period’s begin hour.
         */
        @JsonProperty("beginHour")
        public Builder beginHour(Integer value) {
            mBeginHour = value;
            return this;
        }

        /**
         * Sets this period’s end hour.
         */
        @JsonProperty("endHour")
        public Builder endHour(Integer value) {
            mEndHour = value;
            return this;
        }

        /**
         * Sets the title of this period.
         */
        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        /**
         * Sets the aggregated forecast for this period.
         */
        @JsonProperty("forecast")
        public Builder forecast(Forecast value) {
            mForecast = value;
            return this;
        }

        /**
         * Builds a new {@link Period} instance with the previously assigned values.
         */
        public Period build() {
            return new Period(this);
        }
    }
}
