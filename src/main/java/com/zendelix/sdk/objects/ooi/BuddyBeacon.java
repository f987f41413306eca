/*
 * Immutable holder of one LocationHistory choice read from JSON. The constructor replaces a
 * missing or null value with VISIBLE_WHILST_SENDING, so getLocationHistory never returns null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = BuddyBeacon.Builder.class)
public class BuddyBeacon {

    // The @JsonProperty on each constant maps the matching JSON string to that constant, and
    // mRawValue holds the same string.
    public enum LocationHistory {
        @JsonProperty("alwaysVisible")
        ALWAYS_VISIBLE("alwaysVisible"),
        @JsonProperty("neverVisible")
        NEVER_VISIBLE("neverVisible"),
        @JsonProperty("visibleWhilstSending")
        VISIBLE_WHILST_SENDING("visibleWhilstSending");

        public final String mRawValue;

        LocationHistory(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    private final LocationHistory mLocationHistory;

    public LocationHistory getLocationHistory() {
        return mLocationHistory;
    }

    private BuddyBeacon(Builder builder) {
        // A JSON object without "locationHistory", or with null there, arrives here as null. For
        // example, {} builds with VISIBLE_WHILST_SENDING.
        this.mLocationHistory = builder.mLocationHistory != null ? builder.mLocationHistory : LocationHistory.VISIBLE_WHILST_SENDING;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private LocationHistory mLocationHistory;

        public Builder() {
        }

        /**
         * The copied value is never null, because the constructor already applied the default.
         */
        public Builder(BuddyBeacon buddyBeacon) {
            this.mLocationHistory = buddyBeacon.mLocationHistory;
        }

        @JsonProperty("locationHistory")
        public Builder locationHistory(LocationHistory locationHistory) {
            this.mLocationHistory = locationHistory;
            return this;
        }

        public BuddyBeacon build() {
            return new BuddyBeacon(this);
        }

    }

}
