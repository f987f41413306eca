/*
 * Holds a GeoJSON Feature: one geometry, a JSON object of properties, an optional explicit bbox
 * and any unrecognised top-level fields. Jackson reads it through the nested Builder, whose
 * annotated setters take type, bbox, geometry and properties and whose any-setter collects every
 * other field; build() then copies the properties and extra fields into the new instance. Writing
 * goes the other way: the getters, the flat bbox array and the any-getter's map produce the JSON,
 * and asJson runs that through the shared mapper. Coordinates, the representative point and the
 * computed bbox are derived from the geometry and kept out of the JSON.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonDeserialize(builder = GeoJsonFeature.Builder.class)
@SuppressWarnings("TypeName")
public class GeoJsonFeature
        implements GeoJson
{

    /**
     * Set to FEATURE by the no-arg builder, but deserialisation overwrites it with whatever the
     * JSON type string held, and isValid then checks it.
     */
    private final Type mType;
    private final BoundingBox mBbox;
    /**
     * Assigned by reference from the builder, so copies made through newBuilder hold the same
     * geometry object; only properties and extra fields are copied on build.
     */
    private final GeoJsonGeometry<?> mGeometry;
    private final ObjectNode mProperties;
    /**
     * Null when there are no extra fields; an empty map given to the builder is stored as null.
     */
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

    public GeoJsonGeometry<?> getGeometry()
    {
        return mGeometry;
    }

    public ObjectNode getProperties()
    {
        return mProperties;
    }

    /**
     * Each entry is written as a top-level field beside type, geometry and properties; a fresh
     * empty map stands in when none are stored, so get() and serialisation need no null check.
     */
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
    public void apply(GeoJsonAction action)
    {
        action.handle(this);
    }

    @Override
    @JsonIgnore
    public boolean isValid()
    {
        // Properties and bbox are optional; only the type and a non-null geometry are required, so
        // a feature read from JSON with another type string fails here.
        return mType == Type.FEATURE && (mGeometry != null);
    }

    @Override
    @JsonIgnore
    @SuppressWarnings("CatchAndPrintStackTrace")
    public String asJson()
    {
        // Stays null and is returned as null when the shared mapper throws; the exception is only
        // printed, not rethrown.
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
    public boolean isEmpty()
    {
        // The validity check runs first, so mGeometry is known to be non-null before its isEmpty
        // is called.
        return !isValid() || mGeometry.isEmpty();
    }

    /**
     * Note that this may even be an empty list.
     */
    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates()
    {
        // A feature without a geometry yields an empty list.
        List<ApiLocation> coordinates = (mGeometry != null) ? mGeometry.joinedCoordinates() : null;
        // Also covers a geometry whose own joinedCoordinates returns null, so callers always
        // receive a list.
        if (coordinates == null) {
            coordinates = new ArrayList<>();
        }
        return coordinates;
    }

    /**
     * Currently simply the first result of {@link #joinedCoordinates()} or {@code null}.
     */
    @Override
    @JsonIgnore
    public ApiLocation getPoint()
    {
        List<ApiLocation> joinedCoordinates = joinedCoordinates();

        // With no coordinates this yields null rather than throwing on get(0).
        return (joinedCoordinates != null && joinedCoordinates.size() > 0) ? joinedCoordinates.get(0) : null;
    }

    /**
     * The bounding box of this object is either the value of {@code "bbox"}
     * or the bounding box of the underlying {@link #getGeometry()}.
     */
    @Override
    @JsonIgnore
    public BoundingBox getBbox()
    {
        // An explicit bbox wins even if it differs from the geometry's extent; otherwise the
        // geometry returns its own explicit bbox or one built from its coordinates.
        return (mBbox != null) ? mBbox : mGeometry.getBbox();
    }

    /**
     * Creates a new, empty builder.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Shorthand for {@code new GeoJsonFeature.Builder(this)}. Creates a new builder
     * initialized with the values of this instance.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    private GeoJsonFeature(final Builder builder)
    {
        mType = builder.mType;
        mBbox = builder.mBbox;
        mGeometry = builder.mGeometry;

        // Deep copy, so later addProperty calls on the same builder do not change this built
        // feature.
        mProperties = (builder.mProperties != null) ? builder.mProperties.deepCopy() : null;

        // The new map holds the same value objects as the builder's map, so only the set of keys
        // is independent.
        mAdditionalFields = (builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty())
                ? null : new HashMap<>(builder.mAdditionalFields);
    }

    @SuppressWarnings({"TypeName", "MissingDeprecatedAnnotation"})
    public static final class Builder
    {
        private Type mType;
        private BoundingBox mBbox;
        private GeoJsonGeometry<?> mGeometry;
        private ObjectNode mProperties;
        // Filled by set(), which Jackson calls for each JSON field that the annotated setters do
        // not claim.
        protected Map<String, Object> mAdditionalFields;

        public Builder()
        {
            // Default for features built in code; when Jackson fills the builder, the JSON "type"
            // value then replaces it through type().
            type(Type.FEATURE);
        }

        // mBbox is carried over too, so a builder from an existing feature keeps its explicit
        // bbox.
        public Builder(final GeoJsonFeature geoJsonObject)
        {
            mType = geoJsonObject.mType;
            mBbox = geoJsonObject.mBbox;
            mGeometry = geoJsonObject.mGeometry;
            // Deep copy keeps edits made through this builder away from the source feature's
            // properties.
            mProperties = (geoJsonObject.mProperties != null) ? geoJsonObject.mProperties.deepCopy() : null;
            mAdditionalFields = (geoJsonObject.mAdditionalFields == null || geoJsonObject.mAdditionalFields.isEmpty())
                    ? null : new HashMap<>(geoJsonObject.mAdditionalFields);
        }

        // Protected, so outside this package and its subclasses the type comes only from the
        // default or from JSON.
        @JsonProperty("type")
        protected Builder type(Type value)
        {
            mType = value;
            return this;
        }

        public Builder bbox(final BoundingBox value)
        {
            mBbox = value;
            return this;
        }

        public Builder bbox(final double[][] value)
        {
            mBbox = BoundingBox.create(value);
            return this;
        }

        // Only this flat-array overload is bound to the JSON "bbox" field; all three array and
        // object forms leave the interpretation of the numbers to BoundingBox.
        @JsonProperty("bbox")
        public Builder bbox(final double[] value)
        {
            mBbox = BoundingBox.create(value);
            return this;
        }

        // Jackson picks the concrete geometry subclass from the nested object's type field, using
        // the subtype list on GeoJsonGeometry.
        @JsonProperty("geometry")
        public Builder geometry(final GeoJsonGeometry<?> value)
        {
            mGeometry = value;
            return this;
        }

        @JsonProperty("properties")
        public Builder properties(final ObjectNode value)
        {
            // Stored without a copy until build(), so later addProperty calls on this builder also
            // change the node the caller passed in.
            mProperties = value;
            return this;
        }

        /**
         * Note that properties are typed, i.e. there are a few overloaded {@code addProperty} methods
         * with different types ({@code String}, {@code int}, ...). {@link JsonNode}, the implementation for a value
         * holds the same type information and hence allows a simple setting.
         */
        public Builder addProperty(final String key, final String value)
        {
            if (mProperties == null) {
                // Created lazily, so a builder that never adds a property keeps properties null.
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }

            // ObjectNode.put replaces an existing key: addProperty("n", "a") then addProperty("n",
            // 2) leaves n as the number 2.
            mProperties.put(key, value);

            return this;
        }

        /**
         * @see #addProperty(String, String)
         */
        public Builder addProperty(final String key, final int value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }

            mProperties.put(key, value);

            return this;
        }

        /**
         * @see #addProperty(String, String)
         */
        public Builder addProperty(final String key, final double value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }

            mProperties.put(key, value);

            return this;
        }

        /**
         * @see #addProperty(String, String)
         */
        public Builder addProperty(final String key, final float value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }

            mProperties.put(key, value);

            return this;
        }

        /**
         * @see #addProperty(String, String)
         */
        public Builder addProperty(final String key, final long value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }

            mProperties.put(key, value);

            return this;
        }

        /**
         * @see #addProperty(String, String)
         */
        public Builder addProperty(final String key, final boolean value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }

            mProperties.put(key, value);

            return this;
        }

        /**
         * @see #addProperty(String, String)
         */
        public Builder addProperty(final String key, final JsonNode value)
        {
            if (mProperties == null) {
                mProperties = ObjectMappers.getSharedMapper().createObjectNode();
            }

            // The node itself is stored, not a copy, until build() deep-copies the whole
            // properties object.
            mProperties.set(key, value);

            return this;
        }

        public Builder removeProperty(final String key)
        {
            // Removing from a builder without properties does nothing and does not create an empty
            // object.
            if (mProperties != null) {
                mProperties.remove(key);
            }

            return this;
        }

        @JsonAnySetter
        public Builder set(final String fieldName, final Object fieldValue)
        {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            // A null value deletes the key: set("title", "x") then set("title", null) leaves an
            // empty map, which build() stores as null.
            if (fieldValue == null) {
                mAdditionalFields.remove(fieldName);
            }
            else {
                mAdditionalFields.put(fieldName, fieldValue);
            }

            return this;
        }

        public GeoJsonFeature build()
        {
            // Each call makes a separate feature from the current state, so one builder can build
            // several features with independent properties.
            return new GeoJsonFeature(this);
        }

    }

}
