/*
 * Describes a waypoint as a title, a location, an icon and a description. Jackson builds it
 * through the Builder from keys of the same names. isValid needs a point and an icon, while title
 * and description may be absent. newBuilder seeds a Builder with every field, so one value can be
 * replaced and the rest carried over.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Validatable;

/**
 * Representation of a waypoint.
 */
@JsonDeserialize(builder = Waypoint.Builder.class)
public class Waypoint implements Validatable {

    private final String mTitle;
    private final ApiLocation mPoint;
    private final WaypointIcon mIcon;
    private final String mDescription;

    public String getTitle() {
        return mTitle;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public WaypointIcon getIcon() {
        return mIcon;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean isValid() {
        // Only presence is checked: an icon whose own isValid is false, such as one without an
        // iconClass, still counts here.
        return mIcon != null && mPoint != null;
    }

    private Waypoint(Builder builder) {
        mTitle = builder.mTitle;
        mPoint = builder.mPoint;
        mIcon = builder.mIcon;
        mDescription = builder.mDescription;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(Waypoint.this);
    }

    public static final class Builder {

        private String mTitle;
        private ApiLocation mPoint;
        private WaypointIcon mIcon;
        private String mDescription;

        public Builder() {
        }

        /**
         * Copies references, so the ApiLocation and WaypointIcon objects are shared between the
         * source waypoint and anything built from this builder.
         */
        public Builder(Waypoint value) {
            mTitle = value.mTitle;
            mPoint = value.mPoint;
            mIcon = value.mIcon;
            mDescription = value.mDescription;
        }

        /**
         * @see Waypoint#getTitle()
         */
        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * @see Waypoint#getPoint()
         */
        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return this;
        }

        /**
         * @see Waypoint#getIcon()
         */
        @JsonProperty("icon")
        public Builder icon(WaypointIcon icon) {
            mIcon = icon;
            return this;
        }

        /**
         * @see Waypoint#getDescription()
         */
        @JsonProperty("description")
        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        /**
         * Performs no check; call isValid on the result when a point and an icon are required.
         */
        public Waypoint build() {
            return new Waypoint(Builder.this);
        }

    }

}
