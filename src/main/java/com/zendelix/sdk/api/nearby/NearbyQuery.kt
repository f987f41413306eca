package com.zendelix.sdk.api.nearby

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.paging.IdBlockQuery
import com.zendelix.sdk.utils.CollectionUtils
import kotlin.jvm.JvmStatic

/**
 * Query for content near a starting OOI; id and categories are stored as fields, not as GET
 * parameters.
 */
public class NearbyQuery(builder: Builder) : GetQuery(builder),
    IdBlockQuery<NearbyQuery> {

    /**
     * The id of the starting OOI.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    public val id: String = requireNotNull(builder.id) { "id must not be null" }

    /**
     * An optional list of category IDs.
     */
    public val categories: List<String> = CollectionUtils.safeCopy(builder.categories)

    /**
     * Reads the stored count parameter; its value when count was never set depends on getIntValue.
     */
    override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Copies every setting, including id and categories, and changes only count and startIndex, so
     * each page repeats the same search.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): NearbyQuery =
        newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()

    override fun newBuilder(): Builder = Builder(this)

    /**
     * Supported parameters specific to the Nearby API.
     */
    public enum class ParameterName(val rawValue: String) {
        /**
         * The amount of results.
         * @see [Builder.count]
         */
        COUNT("count"),

        /**
         * The offset of the first result.
         * @see [Builder.startIndex]
         */
        START_INDEX("startIndex"),

        /**
         * A bounding box for geographic filtering.
         * @see [Builder.bbox]
         */
        BOUNDING_BOX("bbox"),

        @Suppress("unused")
        DISPLAY("display"),

        /**
         * A list of category ids.
         */
        CATEGORIES("categories")
    }

    /**
     * @see NearbyModule.findOois
     */
    public class Builder : GetQueryBuilder<Builder, NearbyQuery> {

        public var id: String? = null
        public var categories: List<String> = emptyList()

        public constructor()

        public constructor(query: NearbyQuery) : super(query) {
            id = query.id
            // The list is copied so a builder made from a query never shares its list with that
            // query.
            categories = CollectionUtils.safeCopy(query.categories)
        }

        override fun self(): Builder = this

        public fun id(id: String?): Builder = apply {
            this.id = id
        }

        /**
         * The bounding box to search in.
         */
        public fun bbox(boundingBox: BoundingBox?): Builder {
            // An invalid box clears the parameter rather than keeping an earlier one.
            return if (boundingBox != null && boundingBox.isValid()) {
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    )
                ) { it.toString() }
            } else {
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        public fun categories(categories: List<String>): Builder = apply {
            // The list is kept as given; build copies it, so changes made after build do not reach
            // the query.
            this.categories = categories
        }

        /**
         * The amount of results.
         */
        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        /**
         * The offset of the first result (for paging).
         */
        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        override fun build(): NearbyQuery = NearbyQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
