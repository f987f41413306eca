package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.Suggestion
import kotlin.jvm.JvmStatic

/**
 * Parameters for fetching suggestions.
 */
public class SuggestQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * Allowed parameter names/keys for the query parameters.
     */
    public enum class ParameterName(public val rawValue: String) {

        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        LATITUDE("lat"),
        LONGITUDE("lng"),
        RADIUS("radius"),
        REGION_DELTA("regionDelta"),
        LOCATION_BOUNDING_BOX("locationBbox"),
    }

    /**
     * The [GetQuery] Builder for [SuggestQuery].
     */
    public class Builder : GetQueryBuilder<Builder, SuggestQuery> {

        public constructor() : super()

        public constructor(copy: SuggestQuery) : super(copy)

        /**
         * Sets the search-query string.
         */
        public fun query(query: String?): Builder = set(ParameterName.QUERY.rawValue, query)

        /**
         * Sets the limit of the number of elements in the result set.
         */
        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        /**
         * Filter the result set for the specified [Suggestion.Type]s.
         */
        public fun types(vararg types: Suggestion.Type): Builder = types(types.toSet())

        /**
         * Filter the result set for the specified [Suggestion.Type]s.
         */
        public fun types(types: Set<Suggestion.Type?>?): Builder = set(ParameterName.TYPE.rawValue, types) { it?.mRawValue }

        /**
         * Filter the result set for the specified [Suggestion.Type].
         */
        public fun type(type: Suggestion.Type?): Builder = types(setOf(type))

        /**
         * Sets the region delta.
         */
        public fun regionDelta(regionDelta: Int): Builder = set(ParameterName.REGION_DELTA.rawValue, regionDelta)

        /**
         * The user-location for better search around the user.
         */
        public fun location(latitude: Double, longitude: Double): Builder = latitude(latitude).longitude(longitude)

        /**
         * The latitude of the user-location for better search around the user.
         */
        public fun latitude(latitude: Double): Builder = set(ParameterName.LATITUDE.rawValue, latitude)

        /**
         * The longitude of the user-location for better search around the user.
         */
        public fun longitude(longitude: Double): Builder = set(ParameterName.LONGITUDE.rawValue, longitude)

        /**
         * The radius around the user-location in which to search.
         */
        public fun radius(radius: Int): Builder = set(ParameterName.RADIUS.rawValue, radius)

        /**
         * The bounding-box within which to search.
         */
        public fun locationBoundingBox(boundingBox: BoundingBox?): Builder {
            // A null or invalid box removes any earlier value, so calling this with null clears
            // the bounding box. A valid box is written as longitude, latitude for the south-west
            // corner, then for the north-east corner.
            return if (boundingBox != null && boundingBox.isValid()) {
                set(
                    ParameterName.LOCATION_BOUNDING_BOX.rawValue,
                    listOf(boundingBox.southWest.longitude, boundingBox.southWest.latitude, boundingBox.northEast.longitude, boundingBox.northEast.latitude),
                ) { value -> "$value" }
            } else {
                remove(ParameterName.LOCATION_BOUNDING_BOX.rawValue)
            }
        }

        /**
         * The bounding-box within which to search.
         */
        public fun locationBoundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder =
            locationBoundingBox(BoundingBox(southWest, northEast))

        /**
         * The bounding-box within which to search.
         */
        public fun locationBoundingBox(
            latitudeSouth: Double,
            longitudeWest: Double,
            latitudeNorth: Double,
            longitudeEast: Double,
        ): Builder =
            locationBoundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))

        override fun build(): SuggestQuery = SuggestQuery(this)

        override fun self(): Builder = this
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    /**
     * The search-query string.
     */
    public val query: String? get() = getStringValue(ParameterName.QUERY.rawValue)

    /**
     * The limit of the number of elements in the result set.
     */
    public val count: Int get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * The region delta.
     */
    public val regionDelta: Int get() = getIntValue(ParameterName.REGION_DELTA.rawValue)

    /**
     * Filter the result set for the specified [Suggestion.Type]s.
     */
    public val types: Set<Suggestion.Type>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { type -> Suggestion.Type.from(type) }?.filterNotNull()?.toSet()

    /**
     * The latitude of the user-location for better search around the user.
     */
    public val latitude: Double get() = getDoubleValue(ParameterName.LATITUDE.rawValue)

    /**
     * The longitude of the user-location for better search around the user.
     */
    public val longitude: Double get() = getDoubleValue(ParameterName.LONGITUDE.rawValue)

    /**
     * The radius around the user-location in which to search.
     */
    public val radius: Int get() = getIntValue(ParameterName.RADIUS.rawValue)

    /**
     * The bounding-box within which to search.
     */
    public val locationBoundingBox: BoundingBox?
        get() {
            // The coordinates are stored in the order south-west longitude, south-west latitude,
            // north-east longitude, north-east latitude, which is the order locationBoundingBox
            // writes them. Values that fail to parse are dropped before the size check.
            val coordinates = getTypedValues(ParameterName.LOCATION_BOUNDING_BOX.rawValue) { it.toDoubleOrNull() }?.filterNotNull()
            // Fewer or more than four numeric values yield no box. This also covers a missing
            // parameter, because a null list has no size of 4.
            if (coordinates?.size != 4) return null

            // The index swap turns the stored longitude-first pairs into ApiLocation's
            // latitude-first arguments. For example, "7.1,47.2,7.9,47.8" gives south-west (47.2,
            // 7.1).
            return BoundingBox.builder()
                .southWest(ApiLocation(coordinates[1], coordinates[0]))
                .northEast(ApiLocation(coordinates[3], coordinates[2]))
                .build()
        }

    /**
     * The builder is seeded with all current parameters, so changes made through it leave this
     * query untouched as far as the builder copy goes.
     */
    override fun newBuilder(): Builder = Builder(this)
}
