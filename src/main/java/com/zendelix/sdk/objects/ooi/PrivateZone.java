/*
 * Serializable private zone made of a location point, an optional distance and an optional title,
 * all held in final fields. Jackson fills PrivateZone.Builder through its point, distance and
 * title setters and then calls build. newBuilder copies a zone back into a Builder so it can be
 * edited.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.io.Serializable;

/**
 * Model for the private zone of a position.
 */
@JsonDeserialize(builder = PrivateZone.Builder.class)
public class PrivateZone implements Serializable {

    @NonNull
    private final ApiLocation mPoint;

    @Nullable
    private final Integer mDistance;

    @Nullable
    private final String mTitle;

    @NonNull
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * NON_NULL makes Jackson leave the distance key out, instead of writing null, when serializing
     * a zone whose distance is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    public Integer getDistance() {
        return mDistance;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    /**
     * Package-private rather than private, so code in this package can also construct a zone from
     * a Builder; values are copied without checks.
     */
    PrivateZone(@NonNull Builder builder) {

        mPoint = builder.mPoint;
        mDistance = builder.mDistance;
        mTitle = builder.mTitle;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private ApiLocation mPoint;

        private Integer mDistance;

        private String mTitle;

        /**
         * Copies the three references from privateArea, so the new builder starts from that zone's
         * point, distance and title.
         */
        public Builder(@NonNull PrivateZone privateArea) {

            mPoint = privateArea.mPoint;
            mDistance = privateArea.mDistance;
            mTitle = privateArea.mTitle;
        }

        public Builder() {
        }

        @JsonProperty("point")
        @NonNull
        public Builder point(@NonNull ApiLocation point) {
            mPoint = point;
            return this;
        }

        @JsonProperty("distance")
        @NonNull
        public Builder distance(@Nullable Integer distance) {
            mDistance = distance;
            return this;
        }

        @JsonProperty("title")
        @NonNull
        public Builder title(@Nullable String title) {
            mTitle = title;
            return this;
        }

        @NonNull
        public PrivateZone build() {
            return new PrivateZone(this);
        }
    }
}
