package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/**
 * Create turn-by-turn navigation data.
 */
public interface NavigationModule : BaseModule {

    /**
     * Create turn-by-turn navigation for the given content.
     */
    public fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Create turn-by-turn navigation for the given content.
     */
    public fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Create turn-by-turn navigation for the given content.
     */
    public fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Create turn-by-turn navigation for the given content.
     */
    public fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Basic data source for the [NavigationModule].
     */
    public interface DataSource {

        // Takes a content id, so it mirrors only the id-based overloads of the module; the
        // GeoJson-based overloads have no counterpart here. The default data source is passed in
        // so an implementation can delegate to it instead of building navigation data itself. The
        // caching options may be null, matching the nullable overloads.
        public fun loadNavigationGeoJson(
            defaultDataSource: DataSource?,
            id: String,
            query: NavigationQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<GeoJsonFeatureCollection>
    }
}
