package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.JvmStatic

/**
 * A query for searching regions.
 */
public class RegionsQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * All possible parameter names for this query type.
     */
    public enum class ParameterName(public val rawValue: String) {
        /**
         * The maximum number of results that will be returned.
         */
        COUNT("count"),

        /**
         * The bounding box in which to search.
         *
         * @see Builder.boundingBox
         */
        BOUNDING_BOX("bbox")
    }

    /**
     * The maximum number of results that will be returned.
     *
     * @see Builder.count
     */
    public val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * The bounding box in which to search.
     *
     * @see Builder.boundingBox
     */
    public val boundingBox: BoundingBox?
        get() {
            // Each stored value is parsed on its own, and entries that are not numbers are
            // dropped, so a malformed value shortens the list instead of failing.
            val points = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { value -> value.toDoubleOrNull() }?.filterNotNull()
            return when {
                // Only exactly four numbers form a box. They are read back in the order the
                // builder writes them: west longitude, south latitude, east longitude, north
                // latitude. Any other count, including none, yields null.
                points?.count() == 4 -> {
                    BoundingBox.builder()
                        .southWest(ApiLocation(points[1], points[0]))
                        .northEast(ApiLocation(points[3], points[2]))
                        .build()
                }
                else -> null
            }
        }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * A builder class that builds a [RegionsQuery].
     */
    public class Builder : GetQueryBuilder<Builder, RegionsQuery> {

        constructor() : super()

        /**
         * Starts from the parameters of an existing query, so newBuilder can change one value and
         * keep the rest.
         */
        constructor(copy: RegionsQuery) : super(copy)

        override fun self(): Builder {
            return this
        }

        /**
         * Sets a maximum number of results that should be returned.
         */
        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Sets the bounding box in which to search. The corners are sent as longitude/latitude
         * pairs, south west first, each value rounded to three decimal places.
         * An invalid or null bounding box removes the parameter.
         *
         * **Example**
         *
         * ```
         * val southWest = ApiLocation(38.90076, -77.06617)
         * val northEast = ApiLocation(39.419719, -76.777024)
         * val boundingBox = BoundingBox.builder()
         *     .southWest(southWest)
         *     .northEast(northEast)
         *     .build()
         *
         * RegionsQuery.builder().boundingBox(boundingBox).build()
         * ```
         *
         * See: [BoundingBox]
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder {
            // A null or invalid box clears any earlier value rather than leaving it in place, so
            // calling this again always replaces the previous box.
            return if (boundingBox != null && boundingBox.isValid) {
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    )
                ) { value -> BigDecimal(value).setScale(3, RoundingMode.HALF_UP).toDouble().toString() }
            } else {
                // Removing rather than ignoring means an invalid box also drops a box set before,
                // including one copied in from an existing query.
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        /**
         * Sets the bounding box in which to search from its south west and north east corners.
         *
         * **Example**
         *
         * ```
         * RegionsQuery.builder().boundingBox(
         *     ApiLocation(38.90076, -77.06617),
         *     ApiLocation(39.419719, -76.777024)
         * ).build()
         * ```
         *
         * See: [ApiLocation]
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return boundingBox(BoundingBox(southWest, northEast))
        }

        /**
         * Sets the bounding box in which to search from the latitudes and longitudes
         * of its south west and north east corners.
         *
         * **Example**
         *
         * ```
         * RegionsQuery.builder().boundingBox(
         *     38.90076, -77.06617,
         *     39.419719, -76.777024
         * ).build()
         * ```
         *
         * @param latitudeSouth The latitude of the southwest point
         * @param longitudeWest The longitude of the southwest point
         * @param latitudeNorth The latitude of the northeast point
         * @param longitudeEast The longitude of the northeast point
         */
        public fun boundingBox(
            latitudeSouth: Double,
            longitudeWest: Double,
            latitudeNorth: Double,
            longitudeEast: Double
        ): Builder {
            // Latitude comes first in each ApiLocation, while the wire order puts longitude first.
            // The swap happens when the parameter is written.
            return boundingBox(
                ApiLocation(latitudeSouth, longitudeWest),
                ApiLocation(latitudeNorth, longitudeEast)
            )
        }

        override fun build(): RegionsQuery {
            return RegionsQuery(this)
        }
    }

    public companion object {

        /**
         * Creates a new builder for building a [RegionsQuery].
         */
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}
