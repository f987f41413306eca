/*
 * Visitor over the nine GeoJSON kinds: apply(action) on a feature or feature collection calls the
 * handle overload for that class, so callers branch by overload instead of instanceof.
 */
package com.zendelix.sdk.objects.geojson;

public interface GeoJsonAction
{

    void handle(GeoJsonFeature geoJson);

    void handle(GeoJsonFeatureCollection geoJson);

    void handle(Point geoJson);

    void handle(LineString geoJson);

    void handle(Polygon geoJson);

    void handle(GeometryCollection geoJson);

    void handle(MultiPoint geoJson);

    void handle(MultiLineString geoJson);

    void handle(MultiPolygon geoJson);

}
