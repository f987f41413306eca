package com.zendelix.sdk.api.map

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.paging.IdBlockQuery

import kotlin.jvm.JvmStatic

/**
 * A query for the "Map" module
 */
public class MapQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<MapQuery> {

    /**
     * The raw values are the query parameter names sent in the request.
     */
    public enum class ParameterName(public val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox");
    }

    /**
     * Max number of OOI is limited to this number.
     */
    override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Index of the first OOI.
     */
    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * The [BoundingBox] to search within, or null if none is set.
     */
    public val boundingBox: BoundingBox?
        get() {
            // Entries that are not numbers are dropped rather than failing, which shortens the
            // list and leads to a null box below.
            val values = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { value ->
                try {
                    value.toDouble()
                } catch (ex: NumberFormatException) {
                    // A bad value, ignore
                    null
                }
            }?.toList() ?: emptyList()

            // Stored as: west, south, east, north
            return values.takeIf { it.size == 4 }
                ?.let {
                    // The stored order is west, south, east, north, so index 1 is the south
                    // latitude and index 0 the west longitude; for example "8.0,47.0,9.0,48.0"
                    // gives southWest (47.0, 8.0) and northEast (48.0, 9.0).
                    BoundingBox.builder()
                        .southWest(ApiLocation(it[1]!!, it[0]!!))
                        .northEast(ApiLocation(it[3]!!, it[2]!!))
                        .build()
                }
        }

    /**
     * Creates a new query with the given [count] and [startIndex].
     */
    override fun newBlockQuery(count: Int, startIndex: Int): MapQuery {
        // Keeps every other parameter of this query and replaces only count and startIndex.
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    /**
     * Returns a new [Builder] for this object.
     */
    override fun newBuilder(): Builder {
        return Builder(this)
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, MapQuery> {

        public constructor()

        public constructor(other: MapQuery) : super(other)

        /**
         * Max number of OOIs.
         */
        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        /**
         * Sets from which index the records start.
         */
        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        /**
         * Searches for OOIs within the given [BoundingBox]; a null or invalid one clears the value.
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder =
            if (boundingBox?.isValid() == true)
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    )
                ) { it.toString() }
            else
                set(ParameterName.BOUNDING_BOX.rawValue, null as Collection<Double>?, null)

        /**
         * Searches for OOIs within the bounds given by [southWest] and [northEast].
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder =
            boundingBox(BoundingBox(southWest, northEast))

        /**
         * Searches for content within the bounds given by the south and north latitudes
         * and the west and east longitudes.
         */
        public fun boundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): Builder =
            boundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))

        /**
         * The check runs on the built query, so it applies the same parsing as the getter; a box
         * that was cleared or holds non-numeric entries also fails.
         */
        override fun build(): MapQuery {
            return MapQuery(this).also {
                // BoundingBox is mandatory
                if (it.boundingBox == null) {
                    // Builders without a valid bounding box cannot produce a query, and
                    // newBlockQuery depends on the box copied from the source query.
                    throw IllegalArgumentException("BoundingBox is mandatory, must not create a query without boundingBox")
                }
            }
        }

        override fun self(): Builder {
            return this
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}
