/*
 * Immutable snapshot of one position report. It holds a point, the reporting buddy and device,
 * battery level, speed, course, accuracy, optional GeoJSON and two ISO 8601 timestamps. Jackson
 * builds it through the Builder and, because of NON_NULL, leaves unset fields out when writing it
 * back. Every field is optional and there is no validity check. getSecondsAgo and getExpectNext
 * turn the timestamps into second counts relative to the current system clock, so their results
 * change from call to call while the stored strings stay fixed.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = BuddyBeaconMessage.Builder.class)
public class BuddyBeaconMessage {

    private final ApiLocation mPoint;

    private final Buddy mBuddy;

    private final DeviceInfo mDeviceInfo;

    /**
     * Boxed like the other numeric fields, so a value absent from the JSON stays null instead of
     * becoming 0.
     */
    private final Integer mBatteryPercent;

    private final Double mSpeed;

    private final Double mCourse;

    private final Double mAccuracy;

    private final GeoJson mGeoJson;

    // Date / time strings in ISO 8601 format

    private final String mMessageDateTime;

    private final String mExpectNextDateTime;

    public ApiLocation getPoint() {
        return mPoint;
    }

    public Buddy getBuddy() {
        return mBuddy;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public Integer getBatteryPercent() {
        return mBatteryPercent;
    }

    public Double getSpeed() {
        return mSpeed;
    }

    public Double getCourse() {
        return mCourse;
    }

    public Double getAccuracy() {
        return mAccuracy;
    }

    public GeoJson getGeoJson() {
        return mGeoJson;
    }

    public String getMessageDateTime() {
        return mMessageDateTime;
    }

    public Integer getSecondsAgo() {
        // Null means no timestamp was sent, so callers must check before unboxing this result.
        if (mMessageDateTime == null) {
            return null;
        }

        // Positive when the message lies in the past, and negative if its timestamp is ahead of
        // the local clock.
        long delta = System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(mMessageDateTime);
        // toSeconds truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1. The int cast
        // wraps only for gaps beyond roughly 68 years.
        return (int) TimeUnit.MILLISECONDS.toSeconds(delta);
    }

    public String getExpectNextDateTime() {
        return mExpectNextDateTime;
    }

    public Integer getExpectNext() {
        if (mExpectNextDateTime == null) {
            return null;
        }

        // Clamped at 0, so an expected time that has already passed reports 0 rather than a
        // negative count.
        long delta = Math.max(0, TimestampUtils.millisFromIso8601Timestamp(mExpectNextDateTime) - System.currentTimeMillis());
        // Adding 500 ms rounds to the nearest second instead of truncating. For example, 1499 ms
        // becomes 1999 and gives 1, 1500 ms becomes 2000 and gives 2, and a clamped 0 stays 0.
        return (int) TimeUnit.MILLISECONDS.toSeconds(delta + 500);
    }

    private BuddyBeaconMessage(Builder builder) {
        this.mPoint = builder.mPoint;
        this.mBuddy = builder.mBuddy;
        this.mDeviceInfo = builder.mDeviceInfo;
        this.mBatteryPercent = builder.mBatteryPercent;
        this.mSpeed = builder.mSpeed;
        this.mCourse = builder.mCourse;
        this.mAccuracy = builder.mAccuracy;
        this.mGeoJson = builder.mGeoJson;
        this.mMessageDateTime = builder.mMessageDateTime;
        this.mExpectNextDateTime = builder.mExpectNextDateTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private ApiLocation mPoint;
        private Buddy mBuddy;
        private DeviceInfo mDeviceInfo;
        private Integer mBatteryPercent;
        private Double mSpeed;
        private Double mCourse;
        private Double mAccuracy;
        private GeoJson mGeoJson;
        private String mMessageDateTime;
        private String mExpectNextDateTime;

        public Builder() {}

        /**
         * Copy constructor used by newBuilder. Referenced objects such as the Buddy and the point
         * are shared with the source, not duplicated.
         */
        public Builder(BuddyBeaconMessage message) {
            this.mPoint = message.mPoint;
            this.mBuddy = message.mBuddy;
            this.mDeviceInfo = message.mDeviceInfo;
            this.mBatteryPercent = message.mBatteryPercent;
            this.mSpeed = message.mSpeed;
            this.mCourse = message.mCourse;
            this.mAccuracy = message.mAccuracy;
            this.mGeoJson = message.mGeoJson;
            this.mMessageDateTime = message.mMessageDateTime;
            this.mExpectNextDateTime = message.mExpectNextDateTime;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            this.mPoint = point;
            return this;
        }

        @JsonProperty("buddy")
        public Builder buddy(Buddy buddy) {
            this.mBuddy = buddy;
            return this;
        }

        @JsonProperty("deviceInfo")
        public Builder deviceInfo(DeviceInfo deviceInfo) {
            this.mDeviceInfo = deviceInfo;
            return this;
        }

        @JsonProperty("batteryPercent")
        public Builder batteryPercent(Integer batteryPercent) {
            this.mBatteryPercent = batteryPercent;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(Double speed) {
            this.mSpeed = speed;
            return this;
        }

        @JsonProperty("course")
        public Builder course(Double course) {
            this.mCourse = course;
            return this;
        }

        @JsonProperty("accuracy")
        public Builder accuracy(Double accuracy) {
            this.mAccuracy = accuracy;
            return this;
        }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson geoJson) {
            this.mGeoJson = geoJson;
            return this;
        }

        @JsonProperty("messageDateTime")
        public Builder messageDateTime(String messageDateTime) {
            this.mMessageDateTime = messageDateTime;
            return this;
        }

        @JsonProperty("expectNextDateTime")
        public Builder expectNextDateTime(String expectNextDateTime) {
            this.mExpectNextDateTime = expectNextDateTime;
            return this;
        }

        /**
         * Builds whatever was set, including nothing at all; no field is required.
         */
        public BuddyBeaconMessage build() {
            return new BuddyBeaconMessage(this);
        }

    }

}
