/*
 * Wraps one BuddyBeacon as extra snippet data whose type is always BUDDY_BEACON. The constructor
 * is private, so the builder is the only way to create it, used by callers and by Jackson through
 * the buddyBeacon setter. newBuilder() starts a builder from these values for a changed copy.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon;

/**
 * Extra snippet data holding a {@link BuddyBeacon}.
 */
@JsonDeserialize(builder = BuddyBeaconSnippetData.Builder.class)
public class BuddyBeaconSnippetData implements OtherSnippetData {

    private final BuddyBeacon mBuddyBeacon;

    @Override
    public Type getType() {
        // This value is the same for every instance, whatever beacon is held, including when the
        // beacon is null.
        return Type.BUDDY_BEACON;
    }

    public BuddyBeacon getBuddyBeacon() {
        return mBuddyBeacon;
    }

    private BuddyBeaconSnippetData(Builder builder) {
        // The beacon is taken by reference from the builder and may be null.
        mBuddyBeacon = builder.mBuddyBeacon;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private BuddyBeacon mBuddyBeacon;

        public Builder() {}

        public Builder(BuddyBeaconSnippetData snippetData) {
            mBuddyBeacon = snippetData.mBuddyBeacon;
        }

        @JsonProperty("buddyBeacon")
        public Builder buddyBeacon(BuddyBeacon buddyBeacon) {
            mBuddyBeacon = buddyBeacon;
            return this;
        }

        public BuddyBeaconSnippetData build() {
            return new BuddyBeaconSnippetData(this);
        }

    }

}
