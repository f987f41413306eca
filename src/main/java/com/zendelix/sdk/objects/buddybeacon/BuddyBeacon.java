/*
 * Wraps one BuddyBeaconMessage in an IdObject and is deserialized from JSON through its Builder
 * under the "message" key. It is valid only when the inherited checks pass and the message is
 * present.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = BuddyBeacon.Builder.class)
public class BuddyBeacon extends IdObject {

    private final BuddyBeaconMessage mMessage;

    public BuddyBeaconMessage getMessage() {
        return mMessage;
    }

    @Override
    public boolean isValid() {
        // The wrapped message's own content is not inspected, so a present but empty message still
        // counts as valid.
        return super.isValid() &&
                mMessage != null;
    }

    private BuddyBeacon(Builder builder) {
        super(builder);

        mMessage = builder.mMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, BuddyBeacon> {

        private BuddyBeaconMessage mMessage;

        public Builder() {}

        /**
         * Used by newBuilder to copy both the inherited fields and the message.
         */
        public Builder(BuddyBeacon beacon) {
            super(beacon);

            this.mMessage = beacon.mMessage;
        }

        @JsonProperty("message")
        public Builder message(BuddyBeaconMessage message) {
            this.mMessage = message;
            return this;
        }

        @Override
        public BuddyBeacon build() {
            return new BuddyBeacon(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

}
