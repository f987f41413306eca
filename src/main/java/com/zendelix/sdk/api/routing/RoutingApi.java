/*
 * Loads routes, elevation data and routing category trees. Routes and elevation are sent to a
 * separate routing host, whose URIs are built from scratch with the configured API key and project
 * id as query parameters. Category trees use the regular API base URI. Each overload without
 * options delegates with null. The options methods then apply their own defaults: UPDATE for
 * routes, a tagged one-day default for trees, and the caller's value unchanged for elevation.
 * Elevation answers come back as a GeoJSON feature collection, which is flattened into a list of
 * locations.
 */
package com.zendelix.sdk.api.routing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public class RoutingApi extends BaseApi implements RoutingModule {

    public RoutingApi(final OABase oa, final Configuration configuration) {
        super(oa, configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(
        final List<RoutingSource> sources,
        final RoutingQuery routingQuery) {
        return loadRoutes(sources, routingQuery, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<List<ApiLocation>> loadElevation(final List<ApiLocation> apiLocations) {
        return loadElevation(apiLocations, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<ApiLocation> loadElevation(final ApiLocation apiLocation) {
        return loadElevation(apiLocation, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(
        final List<RoutingSource> sources,
        final RoutingQuery routingQuery,
        final CachingOptions cachingOptions) {
        // Without caller options, routes use the UPDATE policy with maxStale -1 instead of the
        // one-day default below.
        CachingOptions withDefault =
            cachingOptions != null ? cachingOptions : CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .maxStale(-1)
                .build();

        // The list of feature collections from createBaseRequest is returned as is, with no
        // single-result reduction.
        return createBaseRequest(createRoutingRequest(sources, routingQuery),
            new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {
            },
            withDefault);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<List<ApiLocation>> loadElevation(
        final List<ApiLocation> apiLocations,
        final CachingOptions cachingOptions) {
        // cachingOptions is passed on unchanged, even when null; the response is reduced to one
        // feature collection before it is transformed.
        final BaseRequest<GeoJsonFeatureCollection> geoJsonFeatureCollectionBaseRequest =
            RequestFactory.createSingleResultRequest(
                createBaseRequest(creatElevationRequest(apiLocations),
                    new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {
                    },
                    cachingOptions));

        return new TransformRequest<GeoJsonFeatureCollection, List<ApiLocation>>(
            geoJsonFeatureCollectionBaseRequest) {
            @Override
            public List<ApiLocation> to(final GeoJsonFeatureCollection
                from) {
                // The single collection becomes a list of locations carrying the elevation values.
                return from.joinedCoordinates();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<ApiLocation> loadElevation(
        final ApiLocation apiLocation,
        final CachingOptions cachingOptions) {
        // One location is wrapped into a one-element list, sent through the list version, and the
        // resulting list is reduced back to a single ApiLocation.
        return RequestFactory.createSingleResultRequest(
            loadElevation(CollectionUtils.wrap(apiLocation), cachingOptions));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<CategoryTree> loadTree(OoiType type) {
        return loadTree(type, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<CategoryTree> loadTree(OoiType type, CachingOptions cachingOptions) {
        // Only TOUR and TRACK have routing trees; any other type, including null, gets a completed
        // request with a null result and no network call.
        if (type != OoiType.TOUR && type != OoiType.TRACK) {
            return RequestFactory.createResultRequest(null);
        }

        // Caching key for this request
        final String tag = "routingTree:" + type.mRawValue;
        // The tag keeps each type's tree in its own cache entry. For example, raw value "tour"
        // becomes "com.zendelix.sdk.api.routing.RoutingApi:routingTree:tour".
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createRoutingTreeRequest(type),
                new TypeReference<Response<ContentsAnswer<CategoryTree>, CategoryTree>>() {
                },
                getDefaultCachingOptions(cachingOptions, tag))
        );
    }

    private Request createRoutingRequest(
        List<RoutingSource> sources,
        RoutingQuery routingQuery) {
        final UriBuilder builder = new UriBuilder().scheme("https");

        // The first source picks the path segment, so sources with raw values "a" and "b" give the
        // path a/route; any further sources appear only in the sources parameter.
        if (sources.size() >= 1) {
            builder
                .authority("r.oastatic.com")
                .appendPath(sources.get(0).mRawValue)
                .appendPath("route");
        } else {
            // No source given: fall back to the OAC path
            builder
                .authority("r.oastatic.com")
                .appendPath(RoutingSource.OAC.mRawValue)
                .appendPath("route");
        }

        // Standard parameters
        builder
            .appendQueryParameter("key", getConfiguration().getApiKey())
            .appendQueryParameter("proj", getConfiguration().getProjectId())
            .appendQueryParameter("sources", UriBuilder.joinTokens(",", sources, new UriBuilder.StringConverter<RoutingSource>() {
                @Override
                public String asString(RoutingSource token) {
                    // Each source is turned into its raw value, and the values are joined with
                    // commas, e.g. "a,b".
                    return token.mRawValue;
                }
            }));

        // The query's own parameters are appended after the key, proj and sources parameters.
        routingQuery.appendAsParams(builder);

        return createHttpGet(builder);
    }

    private Request creatElevationRequest(List<ApiLocation> positions) {
        final UriBuilder builder = new UriBuilder().scheme("https");

        builder
            .authority("r.oastatic.com")
            .appendPath("elevation");

        // Standard parameters
        builder.appendQueryParameter("key", getConfiguration().getApiKey())
            .appendQueryParameter("proj", getConfiguration().getProjectId())
            .appendQueryParameter("format", "geojson")
            .appendQueryParameter("locations", UriBuilder.joinTokens("|", positions, new UriBuilder.StringConverter<ApiLocation>() {
                @Override
                public String asString(ApiLocation token) {
                    // Each point becomes "lat,lon", and the points are joined with "|". For
                    // example, (47.5, 10.25) and (47.6, 10.3) give "47.5,10.25|47.6,10.3".
                    return Double.toString(token.getLatitude()).concat(",").concat(Double.toString(token.getLongitude()));
                }
            }));

        return createHttpGet(builder);
    }

    private Request createRoutingTreeRequest(OoiType type) {
        // Builds category/tree/routing on the API base with the type's raw value as the type
        // parameter.
        return createHttpGet(getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendPath("routing")
            .appendQueryParameter("type", type.mRawValue));
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // One day is 86400 seconds of staleness, refreshed in the background; loadTree uses this
        // when the caller gives no options.
        return CachingOptions.builder()
            .maxStale((int) TimeUnit.DAYS.toSeconds(1))
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build();
    }

    private CachingOptions getDefaultCachingOptions(final CachingOptions
        cachingOptions, String tagSuffix) {
        final CachingOptions existingCachingOptions =
            cachingOptions != null ? cachingOptions : getDefaultCachingOptions();
        // The caller's or the default options are copied, and only the tag is replaced with the
        // class name, a colon and the suffix.
        return existingCachingOptions.newBuilder()
            .tag(RoutingApi.class.getName().concat(":").concat(tagSuffix))
            .build();
    }

}
