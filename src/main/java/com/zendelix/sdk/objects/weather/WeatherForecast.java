package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A weather forecast for an OOI.
 *
 * <h3>Usage</h3>
 * Build a {@code WeatherForecast} instance:
 * <pre>
 * WeatherForecast.builder()
 *   .current(Forecast.builder().[...].build())
 *   .forOoi(RelatedOoi.builder().[...].build())
 *   .point(point)
 *   .generatedAt("")
 *   .issuedAt("")
 *   .days(Arrays.asList(
 *     Day.builder().[...].build()))
 *   .iconBaseUrl("")
 *   .build();
 * </pre>
 */
@JsonDeserialize(builder = WeatherForecast.Builder.class)
public class WeatherForecast implements Validatable {

    private final Forecast mCurrent;

    /**
     * Filled from the JSON key "for"; the builder method is named forOoi because "for" is a Java
     * keyword.
     */
    private final RelatedOoi mFor;

    private final ApiLocation mPoint;

    /**
     * Both timestamps are kept as the raw strings from the JSON; the class example uses empty
     * strings, which still pass isValid() because only null is checked.
     */
    private final String mGeneratedAt;

    private final String mIssuedAt;

    private final List<Day> mDays;

    /**
     * Kept as the raw string from the JSON, with no checks on its format.
     */
    private final String mIconBaseUrl;

    /**
     * Returns the current {@link Forecast} or {@code null}.
     */
    public Forecast getCurrent() {
        return mCurrent;
    }

    /**
     * Returns the details of the related OOI or {@code null}.
     */
    public RelatedOoi getFor() {
        return mFor;
    }

    /**
     * Returns the location this forecast refers to or {@code null}.
     */
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * Returns the forecast’ generated timestamp or {@code null}.
     */
    public String getGeneratedAt() {
        return mGeneratedAt;
    }

    /**
     * Returns the forecast’ issued timestamp or {@code null}.
     */
    public String getIssuedAt() {
        return mIssuedAt;
    }

    /**
     * Returns a list containing zero or more {@link Day}’ objects or {@code null}.
     */
    public List<Day> getDays() {
        // Returns whatever safeCopy produced in the constructor.
        return mDays;
    }

    /**
     * Returns the base url of the weather icons or {@code null}.
     */
    public String getIconBaseUrl() {
        return mIconBaseUrl;
    }

    @Override
    public boolean isValid() {
        // Only current, point, both timestamps and the icon base URL are required; the related OOI
        // and the days list may be null on a valid forecast.
        return mCurrent != null && mPoint != null && mGeneratedAt != null && mIssuedAt != null && mIconBaseUrl != null;
    }

    //
    // Builder
    //

    private WeatherForecast(Builder builder) {
        mCurrent = builder.mCurrent;
        mFor = builder.mFor;
        mPoint = builder.mPoint;
        mGeneratedAt = builder.mGeneratedAt;
        mIssuedAt = builder.mIssuedAt;
        // safeCopy decouples the stored list from the one passed to the builder, so changing the
        // builder's list after build() does not alter this forecast; the Day elements themselves
        // are still shared.
        mDays = CollectionUtils.safeCopy(builder.mDays);
        mIconBaseUrl = builder.mIconBaseUrl;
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
     * The {@link WeatherForecast} builder.
     */
    public static final class Builder {

        private Forecast mCurrent;
        private RelatedOoi mFor;
        private ApiLocation mPoint;
        private String mGeneratedAt;
        private String mIssuedAt;
        private List<Day> mDays;
        private String mIconBaseUrl;

        public Builder() { }

        /**
         * Initializes a {@link Builder} object for updating the passed {@link WeatherForecast} object.
         *
         * @param forecast the existing {@link WeatherForecast} instance
         */
        public Builder(WeatherForecast forecast) {
            mCurrent = forecast.mCurrent;
            mFor = forecast.mFor;
            mPoint = forecast.mPoint;
            mGeneratedAt = forecast.mGeneratedAt;
            mIssuedAt = forecast.mIssuedAt;
            // The days list is copied again so that editing it through this builder cannot reach
            // back into the source forecast.
            mDays = CollectionUtils.safeCopy(forecast.mDays);
            mIconBaseUrl = forecast.mIconBaseUrl;
        }

        /**
         * Sets the current {@link Forecast}.
         */
        @JsonProperty("current")
        public Builder current(Forecast value) {
            mCurrent = value;
            return this;
        }

        /**
         * Sets the details of the related OOI.
         */
        @JsonProperty("for")
        public Builder forOoi(RelatedOoi value) {
            // Maps JSON "for" to this field.
            mFor = value;
            return this;
        }

        /**
         * Sets the location this forecast refers to.
         */
        @JsonProperty("point")
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        /**
         * Sets the forecast’ generated timestamp.
         */
        @JsonProperty("generatedAt")
        public Builder generatedAt(String value) {
            mGeneratedAt = value;
            return this;
        }

        /**
         * Sets the forecast’ issued timestamp.
         */
        @JsonProperty("issuedAt")
        public Builder issuedAt(String value) {
            mIssuedAt = value;
            return this;
        }

        /**
         * Sets the {@link Day}’ objects (may be {@code null}).
         */
        @JsonProperty("days")
        public Builder days(List<Day> value) {
            // The list is stored by reference until build() copies it, so changes made to it
            // before build() still show up in the result.
            mDays = value;
            return this;
        }

        /**
         * Sets the base url of the weather icons.
         */
        @JsonProperty("iconBaseUrl")
        public Builder iconBaseUrl(String value) {
            mIconBaseUrl = value;
            return this;
        }

        /**
         * Builds a new {@link WeatherForecast} instance with the previously assigned values.
         */
        public WeatherForecast build() {
            return new WeatherForecast(this);
        }
    }
}
