/*
 * Abstract base for GeoJSON geometries whose payload is a coordinates value of type T, plus an
 * optional explicit bbox and extra top-level fields. Jackson picks the concrete subclass from the
 * "type" field using the subtype list, and each subclass's builder extends
 * GeoJsonGeometryBaseBuilder, whose fluent setters return the subclass builder through self(). The
 * shared logic here covers validity, emptiness, the representative point and the bbox, all resting
 * on the joinedCoordinates that concrete subclasses implement. asFeature wraps a geometry into a
 * GeoJsonFeature.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists only the six coordinate-bearing type names, the same six that isValid accepts.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(name = "Point", value = Point.class),
        @JsonSubTypes.Type(name = "LineString", value = LineString.class),
        @JsonSubTypes.Type(name = "Polygon", value = Polygon.class),
        @JsonSubTypes.Type(name = "MultiPoint", value = MultiPoint.class),
        @JsonSubTypes.Type(name = "MultiLineString", value = MultiLineString.class),
        @JsonSubTypes.Type(name = "MultiPolygon", value = MultiPolygon.class),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type", visible = true, defaultImpl = NoClass.class)
public abstract class GeoJsonGeometry<T>
        implements GeoJson
{

    // Passed in by the subclass constructor; any value outside the six geometry types makes
    // isValid false.
    private final Type mType;
    private final BoundingBox mBbox;
    // Its shape is fixed by the subclass through T; joinedCoordinates is what flattens it to a
    // list.
    private final T mCoordinates;
    private final Map<String, Object> mAdditionalFields;

    @Override
    public Type getType()
    {
        return mType;
    }

    @JsonProperty("bbox")
    protected double[] getBboxArray()
    {
        return (mBbox != null) ? mBbox.asFlatArray() : null;
    }

    public T getCoordinates()
    {
        return mCoordinates;
    }

    @JsonAnyGetter
    protected Map<String, Object> getAdditionalFields()
    {
        return (mAdditionalFields != null) ? mAdditionalFields : new HashMap<>();
    }

    public Object get(final String fieldName)
    {
        return getAdditionalFields().get(fieldName);
    }

    @Override
    @JsonIgnore
    public boolean isValid()
    {
        // Feature, FeatureCollection and GeometryCollection types fail here, as does a missing
        // coordinates value.
        return (mType == Type.POINT
                || mType == Type.LINE_STRING
                || mType == Type.POLYGON
                || mType == Type.MULTI_POINT
                || mType == Type.MULTI_LINE_STRING
                || mType == Type.MULTI_POLYGON) && (mCoordinates != null);
    }

    @Override
    @JsonIgnore
    @SuppressWarnings("CatchAndPrintStackTrace")
    public String asJson()
    {
        // Null is returned when serialisation throws; the exception is printed, not rethrown.
        String returnValue = null;

        try {
            returnValue = ObjectMappers.getSharedMapper().writeValueAsString(this);
        }
        catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
        }

        return returnValue;
    }

    @JsonIgnore
    public GeoJsonFeature asFeature(ObjectNode properties)
    {
        // getBbox() is passed on, so a computed bbox becomes explicit on the feature and is
        // serialised with it; properties may be null and are deep-copied by the feature's build.
        return GeoJsonFeature.builder()
                .geometry(this)
                .bbox(getBbox())
                .properties(properties)
                .build();
    }

    @JsonIgnore
    public GeoJsonFeature asFeature()
    {
        return asFeature(null);
    }

    @JsonIgnore
    public boolean isEmpty()
    {
        // Invalid geometries count as empty; valid ones are empty when flattening yields no
        // coordinates.
        return (!isValid()) || (joinedCoordinates().isEmpty());
    }

    /**
     * Currently simply the first result of {@link #joinedCoordinates()} or {@code null}.
     */
    @Override
    @JsonIgnore
    public ApiLocation getPoint()
    {
        List<ApiLocation> joinedCoordinates = joinedCoordinates();

        return (joinedCoordinates != null && joinedCoordinates.size() > 0) ? joinedCoordinates.get(0) : null;
    }

    /**
     * The bounding box of this object is either the value of {@code "bbox"}
     * or calculated out of all geometries coordinates.
     */
    @Override
    @JsonIgnore
    public BoundingBox getBbox()
    {
        // Without an explicit bbox a new one is built from every flattened coordinate on each
        // call.
        return (mBbox != null)
                ? mBbox
                : BoundingBox.builder().points(joinedCoordinates()).build();
    }

    protected GeoJsonGeometry(final Type type, final BoundingBox bbox, final T coordinates, final Map<String, Object> additionalFields)
    {
        mType = type;
        mBbox = bbox;
        mCoordinates = coordinates;

        // An empty map is stored as null, and getAdditionalFields then supplies a fresh empty map.
        mAdditionalFields = (additionalFields == null || additionalFields.isEmpty())
                ? null : new HashMap<>(additionalFields);
    }

    // B is the concrete builder and V the geometry it builds; the setters return self() so chained
    // calls keep the subclass builder's own methods available.
    @SuppressWarnings({"TypeName", "MissingDeprecatedAnnotation", "unchecked"})
    public static abstract class GeoJsonGeometryBaseBuilder<T, B extends GeoJsonGeometryBaseBuilder<T, B, V>, V extends GeoJsonGeometry<T>>
    {
        protected Type mType;
        protected BoundingBox mBbox;
        protected T mCoordinates;
        protected Map<String, Object> mAdditionalFields;

        // Package-private, so only builders in this package can extend this class.
        GeoJsonGeometryBaseBuilder()
        {
        }

        // Bbox is not a parameter here and stays null until one of the bbox methods is called.
        GeoJsonGeometryBaseBuilder(final GeoJson.Type type, final T coordinates, final Map<String, Object> additionalFields)
        {
            mType = type;
            mCoordinates = coordinates;

            mAdditionalFields = (additionalFields == null || additionalFields.isEmpty())
                    ? null : new HashMap<>(additionalFields);
        }

        @JsonProperty("type")
        protected B type(Type value)
        {
            mType = value;
            return self();
        }

        public B bbox(final BoundingBox value)
        {
            mBbox = value;
            return self();
        }

        public B bbox(final double[][] value)
        {
            mBbox = BoundingBox.create(value);
            return self();
        }

        // Only the flat-array form binds to the JSON "bbox" field; the other overloads serve code.
        @JsonProperty("bbox")
        public B bbox(final double[] value)
        {
            mBbox = BoundingBox.create(value);
            return self();
        }

        @JsonProperty("coordinates")
        public B coordinates(final T value)
        {
            mCoordinates = value;
            return self();
        }

        @JsonAnySetter
        public B set(final String fieldName, final Object fieldValue)
        {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            // A null value deletes the key; a map left empty becomes null in the geometry
            // constructor.
            if (fieldValue == null) {
                mAdditionalFields.remove(fieldName);
            }
            else {
                mAdditionalFields.put(fieldName, fieldValue);
            }

            return self();
        }

        public abstract V build();

        protected abstract B self();

    }

}
