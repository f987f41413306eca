package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Validatable;

import java.util.List;

/**
 * Jackson picks the concrete class from the "type" property using these names, so each name must
 * match the mRawValue of the matching Type constant.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(name = "Feature", value = GeoJsonFeature.class),
        @JsonSubTypes.Type(name = "FeatureCollection", value = GeoJsonFeatureCollection.class),
        @JsonSubTypes.Type(name = "GeometryCollection", value = GeometryCollection.class),
        @JsonSubTypes.Type(name = "Point", value = Point.class),
        @JsonSubTypes.Type(name = "LineString", value = LineString.class),
        @JsonSubTypes.Type(name = "Polygon", value = Polygon.class),
        @JsonSubTypes.Type(name = "MultiPoint", value = MultiPoint.class),
        @JsonSubTypes.Type(name = "MultiLineString", value = MultiLineString.class),
        @JsonSubTypes.Type(name = "MultiPolygon", value = MultiPolygon.class),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type", visible = true, defaultImpl = NoClass.class)
@SuppressWarnings("TypeParameterUnusedInFormals")
public interface GeoJson
        extends Validatable
{

    /**
     * The type of this GeoJson object.
     */
    Type getType();

    /**
     * Calls the appropriate method on the given action based on the type of the GeoJson object.
     */
    void apply(GeoJsonAction action);

    /**
     * All coordinates, regardless of the level of nesting, as a simple list. Note that this may even be an empty list.
     */
    @JsonIgnore
    List<ApiLocation> joinedCoordinates();

    /**
     * A sensible representative point of this GeoJson object or {@code null} if it can not be determined.
     */
    @JsonIgnore
    ApiLocation getPoint();

    /**
     * The bounding box of this GeoJson object. The returned bbox is either the value of {@code "bbox"}
     * or calculated out of all geometries' coordinates if no such value exists.
     */
    @JsonIgnore
    BoundingBox getBbox();

    /**
     * Returns this GeoJson object as a JSON data string.
     */
    @JsonIgnore
    String asJson();

    // SUPPRESS CHECKSTYLE VisibilityModifierCheck:4
    enum Type
    {
        /**
         * The JSON name of each constant must equal its raw value, or a serialized type would not
         * round-trip through from().
         */
        @JsonProperty("Feature")
        FEATURE("Feature"),
        @JsonProperty("FeatureCollection")
        FEATURE_COLLECTION("FeatureCollection"),
        @JsonProperty("GeometryCollection")
        GEOMETRY_COLLECTION("GeometryCollection"),
        @JsonProperty("Point")
        POINT("Point"),
        @JsonProperty("LineString")
        LINE_STRING("LineString"),
        @JsonProperty("Polygon")
        POLYGON("Polygon"),
        @JsonProperty("MultiPoint")
        MULTI_POINT("MultiPoint"),
        @JsonProperty("MultiLineString")
        MULTI_LINE_STRING("MultiLineString"),
        @JsonProperty("MultiPolygon")
        MULTI_POLYGON("MultiPolygon");

        /**
         * Exact, case-sensitive GeoJSON type name; from() matches against it.
         */
        public final String mRawValue;

        Type(String rawValue)
        {
            mRawValue = rawValue;
        }

        /**
         * Linear scan over the nine constants; an unknown name, a different case or null returns
         * null rather than throwing.
         */
        public static Type from(String rawValue)
        {
            for (Type candidate : Type.values()) {
                if (candidate.mRawValue.equals(rawValue)) {
                    return candidate;
                }
            }

            return null;
        }
    }

}
