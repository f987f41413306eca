/*
 * Stores routing parameters as named string values in the GetQuery base; the nested Builder writes
 * them and typed getters read them back. Each parameter is keyed by a ParameterName raw value, so
 * a setter and its getter must use the same constant. Start and end points are stored as a single
 * "lat,lon" string and parsed back into an ApiLocation. Properties are stored as a set of raw
 * codes that map back to Property values. RoutingApi appends these parameters to the route request
 * URL.
 */
package com.zendelix.sdk.api.routing;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.edit.RoutingMode;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to supply search parameters to {@link RoutingApi} when calculating a
 * route.
 */
public class RoutingQuery extends GetQuery {

    /**
     * Enum for named parameters.
     */
    public enum ParameterName {
        FROM("from"),
        TO("to"),
        MODE("mode"),
        PROFILE("profile"),
        SPEED("speed"),
        PROPERTIES("properties");

        public final String mRawValue;

        ParameterName(String rawValue) {
            this.mRawValue = rawValue;
        }

        /**
         * Linear search over the constants by raw value; an unknown or null string returns null.
         */
        public static ParameterName from(final String value) {
            for (ParameterName parameterName : values()) {
                if (parameterName.mRawValue.equals(value)) {
                    return parameterName;
                }
            }

            return null;
        }
    }

    /**
     * Enum for routability properties.
     */
    public enum Property {
        BRIDGE_TUNNEL_UNDERBRIDGE("btu"),
        CARRY("carry"),
        CROSSING("crossing"),
        ROUTES("routes"),
        STREET("street"),
        WAYTYPE("waytype");

        public final String mRawValue;

        Property(String rawValue) {
            this.mRawValue = rawValue;
        }

        /**
         * Same lookup as ParameterName.from: an unknown or null code gives null.
         */
        public static Property from(String value) {
            for (Property property : values()) {
                if (property.mRawValue.equals(value)) {
                    return property;
                }
            }

            return null;
        }
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private RoutingQuery(Builder builder) {
        super(builder);
    }

    public ApiLocation getFrom() {
        // Fewer than two stored values, or none, gives null. A point set as 47.5 and 10.25 reads
        // back as latitude 47.5 and longitude 10.25, from the first and second values.
        final List<Double> doubleValues = getDoubleValues(ParameterName.FROM.mRawValue);
        return null != doubleValues && doubleValues.size() >= 2
            ? ApiLocation.builder()
                .latitude(doubleValues.get(0))
                .longitude(doubleValues.get(1))
                .build()
            : null;
    }

    public ApiLocation getTo() {
        final List<Double> doubleValues = getDoubleValues(ParameterName.TO.mRawValue);
        return null != doubleValues && doubleValues.size() >= 2
            ? ApiLocation.builder()
                .latitude(doubleValues.get(0))
                .longitude(doubleValues.get(1))
                .build()
            : null;
    }

    public RoutingMode getMode() {
        return RoutingMode.from(getStringValue(ParameterName.MODE.mRawValue));
    }

    public String getProfile() {
        return getStringValue(ParameterName.PROFILE.mRawValue);
    }

    public double getSpeed() {
        // When no speed was set, NaN is returned, so callers need Double.isNaN rather than a
        // comparison with zero.
        return getDoubleValue(ParameterName.SPEED.mRawValue, Double.NaN);
    }

    public List<Property> getProperties() {
        return getTypedValues(ParameterName.PROPERTIES.mRawValue, new GetQuery.StringParser<Property>() {
            @Override
            public Property parse(String value) {
                // Codes with no matching Property map to null through Property.from.
                return Property.from(value);
            }
        });
    }

    /**
     * Creates a new builder with which search parameters can be initialized
     * and a new immutable {@link RoutingQuery} can be created.
     *
     * @return the builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a new builder based on this query's values.
     *
     * @return the builder instance
     */
    @Override
    public Builder newBuilder() {
        // Starts a builder from this query's current values, so changing it does not alter this
        // query.
        return new Builder(this);
    }

    /**
     * Builder class for {@code RoutingQuery}. Builder instance creation is
     * available via {@link RoutingQuery#builder()}, it can be based on an
     * existing {@link RoutingQuery} via {@link RoutingQuery#newBuilder()}.
     */
    @SuppressWarnings("unused")
    public static final class Builder extends GetQueryBuilder<Builder, RoutingQuery> {

        public Builder() {}

        public Builder(RoutingQuery source) {
            super(source);
        }

        public Builder from(final ApiLocation from) {
            // Stored as one string such as "47.5,10.25", which getFrom reads back; from must be
            // non-null.
            return set(ParameterName.FROM.mRawValue, Double.toString(from.getLatitude())
                .concat(",")
                .concat(Double.toString(from.getLongitude())));
        }

        public Builder to(final ApiLocation to) {
            return set(ParameterName.TO.mRawValue, Double.toString(to.getLatitude())
                .concat(",")
                .concat(Double.toString(to.getLongitude())));
        }

        public Builder mode(final RoutingMode mode) {
            return set(ParameterName.MODE.mRawValue, mode.mRawValue);
        }

        public Builder profile(final String profile) {
            return set(ParameterName.PROFILE.mRawValue, profile);
        }

        public Builder speed(final double speed) {
            // Uses the base builder's double overload of set, which getSpeed reads back with
            // getDoubleValue.
            return set(ParameterName.SPEED.mRawValue, speed);
        }

        public Builder properties(final Property ... properties) {
            // Copying into a HashSet drops duplicate properties and any order; a null array passes
            // a null set through.
            return properties(properties != null ? new HashSet<>(Arrays.asList(properties)) : null);
        }

        public Builder properties(final Set<Property> properties) {
            // Each property is stored by its raw code, such as "btu" for
            // BRIDGE_TUNNEL_UNDERBRIDGE.
            return set(ParameterName.PROPERTIES.mRawValue, properties, new UriBuilder.StringConverter<Property>() {
                @Override
                public String asString(Property token) {
                    return token.mRawValue;
                }
            });
        }


        @Override
        public RoutingQuery build() {
            return new RoutingQuery(this);
        }

        @Override
        protected Builder self() {
            // Lets the generic base builder's setters return this concrete Builder for chaining.
            return this;
        }
    }

}
