package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Guidance information for a crossing.
 */
@JsonDeserialize(builder = Crossing.Builder.class)
public class Crossing implements Validatable {

    public static final String TYPE = "crossing";

    // Can only be "crossing"
    private final String mType;

    // angle between the incoming and departing roads
    private final Integer mAngle;

    private final Announcement mAnnouncement;

    /**
     * Auto-unboxes the Integer, so calling this when the angle is null throws a
     * NullPointerException; check isValid() first.
     */
    public int getAngle() {
        return mAngle;
    }

    public Announcement getAnnouncement() {
        return mAnnouncement;
    }

    @Override
    public boolean isValid() {
        // Valid only if angle, announcement and type are all present and type matches TYPE
        // ignoring case, so "Crossing" is accepted.
        return mAngle != null && mAnnouncement != null &&
                mType != null && mType.equalsIgnoreCase(TYPE);
    }

    private Crossing(Builder builder) {
        this.mType = builder.mType;
        this.mAngle = builder.mAngle;
        this.mAnnouncement = builder.mAnnouncement;
    }

    /**
     * Create a new builder
     *
     * @see #newBuilder()
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get a new builder initialized with this instance's properties
     *
     * @see #builder()
     * @see Builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for {@link Crossing} instances
     */
    @SuppressWarnings("unused")
    public static final class Builder {

        private String mType;

        private Integer mAngle;

        private Announcement mAnnouncement;

        /**
         * Defaults type to TYPE so builders made in code pass isValid() without setting it; JSON
         * with a different "type" value still overwrites it.
         */
        public Builder() {
            mType = TYPE;
        }

        /**
         * Copies the type as stored, so a copy of an invalid instance stays invalid.
         */
        public Builder(Crossing instance) {
            this.mType = instance.mType;
            this.mAngle = instance.mAngle;
            this.mAnnouncement = instance.mAnnouncement;
        }

        /**
         * Can only be "crossing"
         */
        @JsonProperty("type")
        public Builder type(String type) {
            this.mType = type;
            return this;
        }

        /**
         * angle between the incoming and departing roads
         */
        @JsonProperty("angle")
        public Builder angle(Integer angle) {
            this.mAngle = angle;
            return this;
        }

        @JsonProperty("announcement")
        public Builder announcement(Announcement announcement) {
            this.mAnnouncement = announcement;
            return this;
        }

        public Crossing build() {
            return new Crossing(this);
        }

    }

}
