/*
 * Holds the parameters for computing a route for a category: a routing profile, an optional
 * category name, a gvFunction value and a speed range. Instances come from Builder, which Jackson
 * also uses to read the matching JSON keys. The speed is a RoutingSpeed, whose validity is checked
 * separately, not by this class.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Object that represents speed estimates and other parameters to calculate
 * routes.
 */
@JsonDeserialize(builder = Routing.Builder.class)
public class Routing implements Validatable {

    private final String mRoutingProfile;

    private final String mCategoryName;

    private final String mGvFunction;
    private final RoutingSpeed mSpeed;

    public String getRoutingProfile() { return mRoutingProfile; }

    /**
     * Falls back to the routing profile when no category name was set: with routingProfile x and
     * categoryName null this returns x, so the getter returns null only if both fields are null.
     */
    public String getCategoryName() { return mCategoryName == null ? mRoutingProfile : mCategoryName; }

    public String getGvFunction() { return mGvFunction; }

    public RoutingSpeed getSpeed() { return mSpeed; }

    /**
     * The category name is not required here because its getter already falls back to the profile.
     * The speed only has to be present, since its own isValid is not called.
     */
    @Override
    public boolean isValid() {
        // [*] required
        // [ ] optional
        //
        // [*] routingProfile : String
        // [*] gvFunction : String
        // [*] speed : RoutingSpeed
        return (mRoutingProfile != null)
               && mGvFunction != null
               && mSpeed != null;
    }

    private Routing(final Builder builder) {
        mRoutingProfile = builder.mRoutingProfile;
        mCategoryName = builder.mCategoryName;
        mGvFunction = builder.mGvFunction;
        mSpeed = builder.mSpeed;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Each setter stores its argument as given and returns this for chaining. build copies the
     * current values, so one builder can produce several instances.
     */
    public static final class Builder {
        private String mCategoryName;
        private String mRoutingProfile;
        private String mGvFunction;
        private RoutingSpeed mSpeed;

        public Builder() {}

        public Builder(final Routing routing) {
            mRoutingProfile = routing.mRoutingProfile;
            mCategoryName = routing.mCategoryName;
            mGvFunction = routing.mGvFunction;
            mSpeed = routing.mSpeed;
        }

        @JsonProperty("routingProfile")
        public Builder routingProfile(final String routingProfile) {
            mRoutingProfile = routingProfile;
            return this;
        }

        @JsonProperty("categoryName")
        public Builder categoryName(final String categoryName) {
            mCategoryName = categoryName;
            return this;
        }

        @JsonProperty("gvFunction")
        public Builder gvFunction(final String gvFunction) {
            mGvFunction = gvFunction;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(final RoutingSpeed speed) {
            mSpeed = speed;
            return this;
        }

        public Routing build() { return new Routing(this); }
    }
}
