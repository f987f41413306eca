/*
 * Describes a waypoint icon by a named kind, a title and an icon class, all set through the
 * Builder. The constructor turns a null name into Name.UNKNOWN, so getName on a built icon never
 * returns null. isValid rests on iconClass alone. Both Builder constructors are private, so
 * outside code starts from builder() or newBuilder().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Information about a single waypoint icon.
 */
@JsonDeserialize(builder = WaypointIcon.Builder.class)
public class WaypointIcon implements Validatable {

    /**
     * Each constant's raw value repeats its JSON name. UNKNOWN has no JSON annotation and is the
     * default the constructor fills in.
     */
    public enum Name {
        @JsonProperty("waypointDirRightComb")DIRECTION_RIGHT("waypointDirRightComb"),
        @JsonProperty("waypointDirLeftComb")DIRECTION_LEFT("waypointDirLeftComb"),
        @JsonProperty("waypointFlagComb")FLAG("waypointFlagComb"),
        @JsonProperty("waypointUpComb")UP("waypointUpComb"),
        UNKNOWN("unknown");
        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Name mName;
    private final String mTitle;
    private final String mIconClass;

    public Name getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIconClass() {
        return mIconClass;
    }

    @Override
    public boolean isValid() {
        // Name and title are not needed; an icon with only iconClass set is valid.
        return mIconClass != null;
    }

    private WaypointIcon(Builder builder) {
        // Example: a JSON object without a name key leaves mName null in the builder, and this
        // line stores UNKNOWN instead.
        mName = (builder.mName != null ? builder.mName : Name.UNKNOWN);
        mTitle = builder.mTitle;
        mIconClass = builder.mIconClass;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(WaypointIcon.this);
    }

    public static final class Builder {

        private Name mName;
        private String mTitle;
        private String mIconClass;

        private Builder() {
        }

        private Builder(WaypointIcon value) {
            // The source name is never null, so a copy builder carries UNKNOWN forward rather than
            // null.
            mName = value.mName;
            mTitle = value.mTitle;
            mIconClass = value.mIconClass;
        }

        /**
         * @see WaypointIcon#getName()
         */
        @JsonProperty("name")
        public Builder name(Name name) {
            mName = name;
            return this;
        }

        /**
         * @see WaypointIcon#getTitle()
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * @see WaypointIcon#getIconClass()
         */
        @JsonProperty("iconClass")
        public Builder iconClass(String iconClass) {
            mIconClass = iconClass;
            return this;
        }

        public WaypointIcon build() {
            return new WaypointIcon(Builder.this);
        }

    }

}
