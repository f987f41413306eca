package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.RoutingSpeed;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.utils.AscentDescent;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A segment represents a part of a geojson object enhanced by additional metadata.
 */
@JsonDeserialize(builder = Segment.Builder.class)
public class Segment extends IdObject {

    public static final String FEATURE_PROPERTY_KEY_META = "meta";
    public static final String FEATURE_PROPERTY_KEY_HEART_RATE = "heartrates";
    public static final String FEATURE_PROPERTY_KEY_TIMES = "times";
    public static final String FEATURE_PROPERTY_KEY_DISTANCES = "distances";

    private final List<GeoJsonFeatureCollection> mRoutes;
    private final int mMainIndex;
    private final Segment.Meta mMeta;

    private Segment(Segment.Builder builder) {
        super(builder);

        // The routes are copied on build, so later changes to the builder's list do not reach this
        // segment.
        mRoutes = CollectionUtils.safeCopy(builder.mRoutes);
        mMainIndex = builder.mMainIndex;
        // Meta is never null on a built Segment; a missing one is replaced by an empty Meta.
        mMeta = builder.mMeta != null ? builder.mMeta : new Meta.Builder().build();
    }

    public static Segment.Builder builder() {
        return new Segment.Builder();
    }

    @Override
    public Segment.Builder newBuilder() {
        return new Segment.Builder(this);
    }

    /**
     * All routes this segment consists of
     * @return List&lt;GeoJsonFeatureCollection&gt; routes
     */
    public List<GeoJsonFeatureCollection> getRoutes() {
        return mRoutes;
    }

    /**
     * Index of the main route of this segment
     * @return int main index
     */
    public int getMainIndex() {
        return mMainIndex;
    }

    /**
     * Additional meta data of this segment
     * @return Meta
     */
    public Segment.Meta getMeta() {
        return mMeta;
    }

    /**
     * Ascent of this route in meters, either in the main route or calculated by the coordinates
     * @return double ascent in m of the route
     */
    @JsonIgnore
    public double getAscent() {
        Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "ascent");
        // Index 0 of the calculated pair is used as the ascent; getDescent uses index 1 of the
        // same call.
        return meta != null ? meta : AscentDescent.calculateFor(getMain().joinedCoordinates())[0];
    }

    /**
     * Descent of this route in meters, either in the main route or calculated by the coordinates
     * @return double descent in m of the route
     */
    @JsonIgnore
    public double getDescent() {
        Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "descent");
        return meta != null ? meta : AscentDescent.calculateFor(getMain().joinedCoordinates())[1];
    }

    /**
     * Length of this route in meters, either in the main route or calculated by the coordinates
     * @return double length in m of the route
     */
    @JsonIgnore
    public double getLength() {
        Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "length");
        return meta != null ? meta : GeoJsonUtils.length(getMain());
    }

    /**
     * Duration in minutes of this route, either in the main route or calculated from the length and routing speed
     * @return double duration in minutes of the route
     */
    @JsonIgnore
    public double getDuration() {
        Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "duration");
        if (meta != null) {
            return meta;
        }

        // Routing is kept only when the input type is ROUTING (see the Meta constructor), so for
        // any other input type the default routing speed applies.
        Double speed = mMeta != null && mMeta.getRouting() != null ? mMeta.getRouting().getSpeed() : null;
        if (speed == null) {
            speed = RoutingSpeed.DEFAULT.getDefault();
        }

        // A zero or negative speed would make the division below yield infinity or a negative
        // time, so it is treated as zero duration.
        if (speed <= 0) {
            return 0.0;
        }

        // The routing speed is read as km/h; dividing by 3.6 turns it into m/s, e.g. 4.0 km/h
        // becomes about 1.11 m/s.
        speed = speed / 3.6;

        // Length in meters divided by m/s gives seconds, and dividing by 60 gives minutes, e.g.
        // 5000 m at 1.11 m/s is about 4500 s, or 75 minutes.
        return getLength() / speed / 60.0;
    }

    /**
     * Minimum altitude of this segment, either in the main route or calculated by the coordinates
     * @return Double minimum altitude in m
     */
    @JsonIgnore
    public Double getMinAltitude() {
        Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "minAltitude");
        return meta == null ? GeoJsonUtils.minAltitude(getMain()) : meta;
    }

    /**
     * Maximum altitude of this segment, either in the main route or calculated by the coordinates
     * @return Double maximum altitude in m
     */
    @JsonIgnore
    public Double getMaxAltitude() {
        Double meta = GeoJsonUtils.getMetaValueAsDouble(getMain(), "maxAltitude");
        return meta == null ? GeoJsonUtils.maxAltitude(getMain()) : meta;
    }

    /**
     * Maximum speed of this segment
     * @return Double maximum speed
     */
    @JsonIgnore
    public Double getMaxSpeed() {
        return GeoJsonUtils.getMetaValueAsDouble(getMain(), "maxSpeed");
    }

    /**
     * Moving time of this segment
     * @return moving time
     */
    @JsonIgnore
    public Double getMovingTime() {
        return GeoJsonUtils.getMetaValueAsDouble(getMain(), "movingTime");
    }

    /**
     * Average speed of this segment
     * @return Double average speed
     */
    @JsonIgnore
    public Double getAverageSpeed() {
        return GeoJsonUtils.getMetaValueAsDouble(getMain(), "averageSpeed");
    }

    /**
     * A point that defines the start or end of this segment, first taken from meta
     * if meta.point is set, then from the main route
     * @return optional ApiLocation start location
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        // An explicit meta point takes precedence over any point derived from the routes.
        if (mMeta != null && mMeta.getPoint() != null) {
            return mMeta.getPoint();
        }

        GeoJsonFeatureCollection main = getMain();
        return main != null ? main.getPoint() : null;
    }

    /**
     * The route that is chosen as the main one. This is used if the segment contains multiple routes
     * @return GeoJsonFeatureCollection main route
     */
    @JsonIgnore
    public GeoJsonFeatureCollection getMain() {
        // A main index outside the route list never throws here; it falls back to the first route,
        // then to an empty collection, so callers always get a non-null main route.
        if (mMainIndex >= 0 && mMainIndex < mRoutes.size()) {
            return mRoutes.get(mMainIndex);
        }
        else if (!mRoutes.isEmpty()) {
            return mRoutes.get(0);
        }
        else {
            return GeoJsonFeatureCollection.builder().build();
        }
    }

    /**
     * All routes in a single FeatureCollection
     * @return FeatureCollection
     */
    @JsonIgnore
    public GeoJsonFeatureCollection asGeoJson() {
        return GeoJsonUtils.merge(mRoutes);
    }

    /**
     * Bounding box of all routes in the segment and segment.meta.point
     * @return BoundingBox bounding box of the segment, null if there are no routes and segment.meta.point is null
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        BoundingBox bbox = GeoJsonUtils.bbox(mRoutes);
        ApiLocation point = mMeta != null ? mMeta.getPoint() : null;
        // Without a meta point the route bounding box is returned as is, which may be null when
        // there are no routes.
        if (point == null) {
            return bbox;
        }

        // With no route box, the box is built from the single meta point alone.
        if (bbox == null) {
            return BoundingBox.builder().points(CollectionUtils.wrap(point)).build();
        }

        // The meta point is added to the two existing corners so that the rebuilt box covers both
        // the routes and the point.
        List<ApiLocation> bboxPoints = new ArrayList<>();
        bboxPoints.add(bbox.getSouthWest());
        bboxPoints.add(bbox.getNorthEast());
        bboxPoints.add(point);

        return bbox.newBuilder().points(bboxPoints).build();
    }

    /**
     * Creates a new segment by reversing each FeatureCollection
     * @return Segment reversed segment
     */
    @JsonIgnore
    public Segment reversed() {
        List<GeoJsonFeatureCollection> routes = getRoutes();
        List<GeoJsonFeatureCollection> updatedRoutes = new ArrayList<>(routes.size());
        for (GeoJsonFeatureCollection route : routes) {
            // Each route is reversed and then normalized so that the result is again a feature
            // collection.
            route = GeoJsonUtils.normalize(GeoJsonUtils.reverse(route));
            updatedRoutes.add(route);
        }

        // Only the routes change; the id, main index and meta are carried over through newBuilder,
        // so the meta point is not swapped.
        return newBuilder().routes(updatedRoutes).build();
    }

    /**
     * Additional metadata for the whole segment
     * contains the following key/values:
     * * title: String, optional, a custom title for this segment
     * * waypointIcon: WaypointIcon.Name, optional, a custom icon for this segment
     * * waypointDescription: String, optional, custom description
     * * inputType: InputType, type of input
     * * ooi: IdObject, optional, the ooi represented by the segment
     * * routing: Routing, optional, only used if the input type is routing
     * * point: ApiLocation optional, start- or stopping point of the object
     * * address: Address, optional, address information
     * * arbitrary map with additional information
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta {

        private final String mTitle;
        private final WaypointIcon.Name mWaypointIcon;
        private final String mWaypointDescription;
        private final IdObject mOoi;
        private final Address mAddress;
        private final ApiLocation mPoint;
        private final InputType mInputType;
        private final Routing mRouting;
        private final ObjectNode mAdditional;

        private final Map<String, Object> mAdditionalFields;

        private Meta(Builder builder) {
            mTitle = builder.mTitle;
            mWaypointIcon = builder.mWaypointIcon;
            mWaypointDescription = builder.mWaypointDescription;
            mOoi = builder.mOoi;
            mAddress = builder.mAddress;
            mPoint = builder.mPoint;
            mInputType = builder.mInputType;
            // Routing is only kept for the ROUTING input type, where it gets a default when
            // missing; for any other input type it is dropped, even if one was set on the builder.
            if (mInputType == InputType.ROUTING) {
                mRouting = builder.mRouting == null ? Routing.builder().build() : builder.mRouting;
            }
            else {
                mRouting = null;
            }
            // The additional node is deep-copied, so changes to the builder's node after build do
            // not affect this Meta.
            mAdditional = builder.mAdditional != null ? builder.mAdditional.deepCopy() : null;
            // An empty additional field map is stored as null so that it is not kept as a separate
            // empty map.
            mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty()
                    ? new HashMap<>(builder.mAdditionalFields)
                    : null;
        }

        /**
         * Custom title for this segment
         * @return String title, may be null
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * Custom icon for this segment
         * @return Name icon, may be null
         */
        public WaypointIcon.Name getWaypointIcon() {
            return mWaypointIcon;
        }

        /**
         * Custom description for this segment
         * @return String description, may be null
         */
        public String getWaypointDescription() {
            return mWaypointDescription;
        }

        /**
         * Reference to an object of interest that this waypoint is based on
         * @return IdObject ooi, or null
         */
        public IdObject getOoi() {
            return mOoi;
        }

        /**
         * The location's address
         * @return Address address information
         */
        public Address getAddress() {
            return mAddress;
        }

        /**
         * Start- or end point of the segment
         * @return ApiLocation point
         */
        public ApiLocation getPoint() {
            return mPoint;
        }

        /**
         * Input type
         * @return InputType input type
         */
        public InputType getInputType() {
            return mInputType;
        }

        /**
         * Routing information, only used if input type is "routing"
         * @return Routing routing information
         */
        public Routing getRouting() {
            return mRouting;
        }

        /**
         * Additional information as arbitrary key/value pairs
         * @return ObjectNode additional
         */
        public ObjectNode getAdditional() {
            return mAdditional;
        }

        /**
         * Retrieve an item of the additional properties. Returns null
         * if the key doesn't exist.
         *
         * @param key The name of the item to retrieve
         * @return The value of the item or null
         */
        public Object get(String key) {
            return getAdditionalFields().get(key);
        }

        /**
         * Additional information as fields, added during deserialization, see {@link Builder#set(String, Object)}.
         *
         * @return additional embedded fields as a Map
         */
        @JsonAnyGetter
        protected Map<String, Object> getAdditionalFields() {
            // A fresh empty map is returned when there are no fields, so get() never fails on a
            // null map; writes to that map are not kept.
            return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
        }

        /**
         * Returns <tt>true</tt> if the waypoint indicates a pause, i.e. "locType": "tourGap" is set
         * in the additional fields.
         *
         * @return <tt>true</tt> if the waypoint is a pause.
         */
        @JsonIgnore
        public boolean isPauseSegment() {
            // Only the exact string value "tourGap" under "locType" counts as a pause; any other
            // value or type does not.
            return META_LOC_TYPE_TOUR_GAP_VALUE.equals(get(META_KEY_LOC_TYPE));
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder newBuilder() {
            return new Builder(this);
        }

        private static final String META_KEY_LOC_TYPE = "locType";
        private static final String META_LOC_TYPE_TOUR_GAP_VALUE = "tourGap";

        /**
         * Builder for {@link Meta}
         */
        public static final class Builder {

            private String mTitle;
            private WaypointIcon.Name mWaypointIcon;
            private String mWaypointDescription;
            private IdObject mOoi;
            private Address mAddress;
            private ApiLocation mPoint;
            private InputType mInputType;
            private Routing mRouting;
            private ObjectNode mAdditional;

            protected Map<String, Object> mAdditionalFields;

            /**
             * Initialize empty builder
             */
            public Builder() {}

            /**
             * Initialize builder with Meta
             *
             * @param meta initializer Meta
             */
            public Builder(Meta meta) {
                mTitle = meta.mTitle;
                mOoi = meta.mOoi;
                mWaypointIcon = meta.mWaypointIcon;
                mWaypointDescription = meta.mWaypointDescription;
                mAddress = meta.mAddress;
                mPoint = meta.mPoint;
                mInputType = meta.mInputType;
                mRouting = meta.mRouting;
                // The additional node is deep-copied so that the builder and the source Meta do
                // not share mutable JSON.
                mAdditional = meta.mAdditional != null ? meta.mAdditional.deepCopy() : null;
                mAdditionalFields = meta.mAdditionalFields != null && !meta.mAdditionalFields.isEmpty()
                        ? new HashMap<>(meta.mAdditionalFields)
                        : null;
            }

            /**
             * Defines a custom title for this segment
             * Setter used in deserialization
             * @param title String
             * @return Meta Builder
             */
            @JsonProperty("title")
            public Builder title(String title) {
                mTitle = title;
                return this;
            }

            /**
             * Defines a custom icon for this segment
             * Setter used in deserialization
             * @param name Name
             * @return Meta Builder
             */
            @JsonProperty("waypointIcon")
            public Builder waypointIcon(WaypointIcon.Name name) {
                mWaypointIcon = name;
                return this;
            }

            /**
             * Defines a description for this segment
             * Setter used in deserialization
             * @param description description
             * @return Meta Builder
             */
            @JsonProperty("waypointDescription")
            public Builder waypointDescription(String description) {
                mWaypointDescription = description;
                return this;
            }

            /**
             * Defines an ooi represented by this segment
             * Setter used in deserialization
             * @param ooi ooi
             * @return Meta Builder
             */
            @JsonProperty("ooi")
            public Builder ooi(IdObject ooi) {
                mOoi = ooi;
                return this;
            }

            /**
             * Adds address information to this segment
             * Setter used in deserialization
             * @param address address
             * @return Meta Builder
             */
            @JsonProperty("address")
            public Builder address(Address address) {
                mAddress = address;
                return this;
            }

            /**
             * The location point of this segment
             * Setter used in deserialization
             * @param point location
             * @return Meta Builder
             */
            @JsonProperty("point")
            public Builder point(ApiLocation point) {
                mPoint = point;
                return this;
            }

            /**
             * The type of input used
             *
             * Setter used in deserialization
             * @param inputType inputType
             * @return Meta Builder
             */
            @JsonProperty("inputType")
            public Builder inputType(InputType inputType) {
                mInputType = inputType;
                return this;
            }

            /**
             * Holds additional information on routing, only used if inputType = "routing"
             * Setter used in deserialization
             * @param routing Routing
             * @return Meta Builder
             */
            @JsonProperty("routing")
            public Builder routing(Routing routing) {
                mRouting = routing;
                return this;
            }

            /**
             * Arbitrary map with additional data
             * Setter used in deserialization
             * @param additional additional data
             * @return Meta Builder
             */
            @JsonProperty("additional")
            public Builder additional(ObjectNode additional) {
                mAdditional = additional;
                return this;
            }

            /**
             * Sets additional field where <code>fieldName</code> is the
             * name of the field. A null value removes the field.
             *
             * @param fieldName The name of the field to set
             * @param value Value of the property
             * @return The builder
             */
            @JsonAnySetter
            public Builder set(String fieldName, Object value) {
                // The map is created lazily, so removing a key on a fresh builder still works.
                if (mAdditionalFields == null) {
                    mAdditionalFields = new HashMap<>();
                }

                // A null value removes the key instead of storing null, which is how
                // isPauseSegment(false) clears the flag.
                if (value == null) {
                    mAdditionalFields.remove(fieldName);
                }
                else {
                    mAdditionalFields.put(fieldName, value);
                }

                return this;
            }

            /**
             * Set or unset the is-pause-segment flag in the additional
             * fields. If <tt>true</tt> then there's an additional
             * {@code "locType": "tourGap"} entry in the additional fields.
             *
             * @param isPauseSegment set to <tt>true</tt>
             * @return The builder
             */
            public Builder isPauseSegment(boolean isPauseSegment) {
                // Setting false removes any locType entry, including one holding a value other
                // than "tourGap".
                return set(META_KEY_LOC_TYPE, isPauseSegment ? META_LOC_TYPE_TOUR_GAP_VALUE : null);
            }

            /**
             * Built Meta
             *
             * @return Built Meta
             */
            public Meta build() {
                return new Meta(this);
            }
        }

    }

    public static final class Builder extends BaseBuilder<Segment.Builder, Segment> {

        private List<GeoJsonFeatureCollection> mRoutes;
        private int mMainIndex;
        private Segment.Meta mMeta;

        /**
         * Initialize empty builder with a random id
         */
        public Builder() {
            // Each new builder gets a random UUID as its id; the copy constructor keeps the id of
            // the source instead.
            mId = UUID.randomUUID().toString();
        }

        /**
         * Initialize builder from other Segment
         *
         * @param other initializer Segment
         */
        public Builder(Segment other) {
            super(other);

            mRoutes = CollectionUtils.safeCopy(other.mRoutes);
            mMainIndex = other.mMainIndex;
            // Meta is immutable, so it is shared with the source segment rather than copied.
            mMeta = other.mMeta;
        }

        /**
         * Builds this segment from a geojson object, wrapped in a FeatureCollection
         * @param geoJson geoJson object to wrap in this segment
         * @return Segment Builder
         */
        public Builder from(GeoJson geoJson) {
            // The GeoJson is normalized into a feature collection first, which then resolves to
            // the feature collection overload.
            return from(GeoJsonUtils.normalize(geoJson));
        }

        /**
         * Builds this segment from a FeatureCollection
         * @param featureCollection featureCollection to wrap in this segment
         * @return Segment Builder
         */
        public Builder from(GeoJsonFeatureCollection featureCollection) {
            // Setting the routes from a collection also resets the main index to the first route.
            mMainIndex = 0;
            mRoutes = CollectionUtils.wrap(featureCollection);
            return this;
        }

        /**
         * Builds this segment from a list of FeatureCollections
         * @param featureCollection featureCollections to wrap in this segment
         * @return Segment Builder
         */
        public Builder from(List<GeoJsonFeatureCollection> featureCollection) {
            mMainIndex = 0;
            mRoutes = CollectionUtils.safeCopy(featureCollection);
            return this;
        }

        /**
         * All routes of this segment
         * Setter is used for deserialization
         *
         * @param routes routes
         * @return Segment Builder
         */
        @JsonProperty("routes")
        public Builder routes(List<GeoJsonFeatureCollection> routes) {
            // The list is kept by reference until build, where it is copied; unlike from(), this
            // does not reset the main index.
            mRoutes = routes;
            return this;
        }

        /**
         * Index of the main route of this segment, used if multiple variants of a route are added
         * to this segment
         * Setter is used for deserialization
         *
         * @param mainIndex main index
         * @return Segment Builder
         */
        @JsonProperty("mainIndex")
        public Builder mainIndex(int mainIndex) {
            // The index is not checked here; getMain falls back to the first route when it is out
            // of range.
            mMainIndex = mainIndex;
            return this;
        }

        /**
         * Segment meta data to provide more object details like title, description, address, input type,...
         * Setter is used for deserialization
         *
         * @param meta meta data
         * @return Segment Builder
         */
        @JsonProperty("meta")
        public Builder meta(Segment.Meta meta) {
            mMeta = meta;
            return this;
        }

        /**
         * Set main route by index
         *
         * Checks if a route with <code>newMainIndex</code> is contained in the routes
         * and sets mainIndex to <code>newMainIndex</code> or mainIndex to min or max index if
         * newMainIndex is out of bounds
         * @param newMainIndex index in the routes
         * @return segment builder
         */
        public Builder selectMain(int newMainIndex) {
            // Negative values are clamped to the first route.
            if (newMainIndex < 0) {
                mMainIndex = 0;
            }
            else if (newMainIndex < mRoutes.size()) {
                mMainIndex = newMainIndex;
            }
            else {
                // Values past the end are clamped to the last route; with no routes this sets -1,
                // which getMain treats as out of range. mRoutes must not be null when this is
                // called.
                mMainIndex = mRoutes.size() - 1;
            }
            return this;
        }

        /**
         * Builds an immutable Segment
         * @return Segment immutable segment
         */
        @Override
        public Segment build() {
            return new Segment(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

}
