/*
 * Declares the routing requests as overload pairs, one without and one with CachingOptions, each
 * returning a BaseRequest. RoutingSource ties each source constant to its server name, both for
 * Jackson and through from().
 */
package com.zendelix.sdk.modules;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.routing.RoutingQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.category.Routing;
import com.zendelix.sdk.objects.category.RoutingSpeed;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.List;

/**
 * Loads routes between points, elevations of locations and the routing category trees.
 */
public interface RoutingModule extends BaseModule {

    /**
     * The routing of a tour before a category with its own routing is chosen.
     */
    Routing DEFAULT_ROUTING = Routing.builder()
        .routingProfile("hike")
        .speed(RoutingSpeed.DEFAULT)
        .build();

    BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(List<RoutingSource> sources, RoutingQuery routingQuery);

    BaseRequest<List<ApiLocation>> loadElevation(List<ApiLocation> apiLocations);

    BaseRequest<ApiLocation> loadElevation(ApiLocation apiLocation);

    /**
     * Same as the overload above, with caching options that the caller chooses.
     */
    BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(List<RoutingSource> sources, RoutingQuery routingQuery, CachingOptions cachingOptions);

    BaseRequest<List<ApiLocation>> loadElevation(List<ApiLocation> apiLocations, CachingOptions cachingOptions);

    BaseRequest<ApiLocation> loadElevation(ApiLocation apiLocation, CachingOptions cachingOptions);

    BaseRequest<CategoryTree> loadTree(OoiType type);

    BaseRequest<CategoryTree> loadTree(OoiType type, CachingOptions cachingOptions);

    /**
     * The sources of routing data; the raw value names the source on the routing server.
     */
    enum RoutingSource {
        /**
         * Jackson writes and reads the lowercase name instead of the constant name. Keep each
         * annotation equal to its constructor argument, or JSON and from() would disagree.
         */
        @JsonProperty("osm")
        OSM("osm"),
        @JsonProperty("oac")
        OAC("oac"),
        @JsonProperty("swisstopo")
        SWISSTOPO("swisstopo"),
        @JsonProperty("ign")
        IGN("ign");

        public final String mRawValue;

        RoutingSource(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Scans the constants in order and compares exactly, so case counts: "osm" gives OSM,
         * "OSM" gives null. A null or unknown raw value also gives null, because
         * String.equals(null) is false.
         */
        public static RoutingSource from(String rawValue) {
            for (RoutingSource source : values()) {
                if (source.mRawValue.equals(rawValue)) {
                    return source;
                }
            }
            return null;
        }
    }
}
