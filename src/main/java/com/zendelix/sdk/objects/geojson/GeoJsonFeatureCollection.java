/*
 * Holds a GeoJSON FeatureCollection: a list of features, an optional explicit bbox and any
 * unrecognised top-level fields. Jackson deserialises it through the nested Builder, reading each
 * element of "features" as a GeoJsonFeature, while set() gathers the other fields; build() passes
 * the list through CollectionUtils.safeCopy and copies the extra fields. Coordinates and the
 * computed bbox are derived over all features through GeoJsonUtils, and the first joined
 * coordinate serves as the representative point.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonDeserialize(builder = GeoJsonFeatureCollection.Builder.class)
@SuppressWarnings("TypeName")
public class GeoJsonFeatureCollection
        implements GeoJson
{

    /**
     * Defaults to FEATURE_COLLECTION through the builder; a JSON type string replaces it, and
     * isValid requires this value.
     */
    private final Type mType;
    private final BoundingBox mBbox;
    private final List<GeoJsonFeature> mFeatures;
    private final Map<String, Object> mAdditionalFields;

    @Override
    public Type getType()
    {
        return mType;
    }

    /**
     * Only an explicit bbox is written; one computed by getBbox is not serialised.
     */
    @JsonProperty("bbox")
    protected double[] getBboxArray()
    {
        return (mBbox != null) ? mBbox.asFlatArray() : null;
    }

    public List<GeoJsonFeature> getFeatures()
    {
        return mFeatures;
    }

    @JsonAnyGetter
    protected Map<String, Object> getAdditionalFields()
    {
        // Entries are written as extra top-level fields; the empty substitute map keeps get() and
        // serialisation free of null checks.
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
        // A missing features list is invalid, but an empty list is valid.
        return mType == Type.FEATURE_COLLECTION && (mFeatures != null);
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
    public boolean isEmpty()
    {
        // Counts features only: a collection whose features have no coordinates is still not
        // empty.
        return mFeatures.isEmpty();
    }

    /**
     * Note that this may even be an empty list.
     */
    @Override
    @JsonIgnore
    public List<ApiLocation> joinedCoordinates()
    {
        // Coordinates of all features are flattened by GeoJsonUtils into one list.
        return GeoJsonUtils.joinedCoordinates(mFeatures);
    }

    /**
     * Currently simply the first result of {@link #joinedCoordinates()} or {@code null}.
     */
    @Override
    @JsonIgnore
    public ApiLocation getPoint()
    {
        List<ApiLocation> joinedCoordinates = joinedCoordinates();

        // Null when no feature contributes a coordinate.
        return (joinedCoordinates != null && joinedCoordinates.size() > 0) ? joinedCoordinates.get(0) : null;
    }

    /**
     * The bounding box of this object is either the value of {@code "bbox"}
     * or calculated out of all {@code GeoJsonFeature}s' coordinates.
     */
    @Override
    @JsonIgnore
    public BoundingBox getBbox()
    {
        // An explicit bbox is returned as is; otherwise one is computed from the features on each
        // call.
        return (mBbox != null) ? mBbox : GeoJsonUtils.bbox(mFeatures);
    }

    /**
     * Creates a new, empty builder.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Shorthand for {@code new GeoJsonFeatureCollection.Builder(this)}. Creates a new builder
     * initialized with the values of this instance.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    private GeoJsonFeatureCollection(final Builder builder)
    {
        mType = builder.mType;
        mBbox = builder.mBbox;
        mFeatures = CollectionUtils.safeCopy(builder.mFeatures);

        mAdditionalFields = (builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty())
                ? null : new HashMap<>(builder.mAdditionalFields);
    }

    @SuppressWarnings({"TypeName", "MissingDeprecatedAnnotation"})
    public static final class Builder
    {
        private Type mType;
        private BoundingBox mBbox;
        private List<GeoJsonFeature> mFeatures;
        protected Map<String, Object> mAdditionalFields;

        public Builder()
        {
            type(Type.FEATURE_COLLECTION);
        }

        public Builder(final GeoJsonFeatureCollection geoJsonObject)
        {
            mType = geoJsonObject.mType;
            // As in the feature builder, the explicit bbox is carried over here.
            mBbox = geoJsonObject.mBbox;
            mFeatures = CollectionUtils.safeCopy(geoJsonObject.mFeatures);

            mAdditionalFields = (geoJsonObject.mAdditionalFields == null || geoJsonObject.mAdditionalFields.isEmpty())
                    ? null : new HashMap<>(geoJsonObject.mAdditionalFields);
        }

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

        @JsonProperty("bbox")
        public Builder bbox(final double[] value)
        {
            mBbox = BoundingBox.create(value);
            return this;
        }

        // Stored as given; build() passes it through safeCopy.
        @JsonProperty("features")
        public Builder features(final List<GeoJsonFeature> value)
        {
            mFeatures = value;
            return this;
        }

        @JsonAnySetter
        public Builder set(final String fieldName, final Object fieldValue)
        {
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            // A null value deletes the key; a map left empty is stored as null by build().
            if (fieldValue == null) {
                mAdditionalFields.remove(fieldName);
            }
            else {
                mAdditionalFields.put(fieldName, fieldValue);
            }

            return this;
        }

        public GeoJsonFeatureCollection build()
        {
            // Each call makes a new collection from the current builder state.
            return new GeoJsonFeatureCollection(this);
        }

    }

}
