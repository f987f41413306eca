package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Abstract base class for queries of content owned by a user or an organization, such as
 * [StoriesContentQuery], [ToursContentQuery] or [PoisContentQuery].
 */
abstract class ContentQuery protected constructor(builder: ContentQueryBuilder<*, out ContentQuery>) :
    GetQuery(builder),
    IdBlockQuery<ContentQuery> {

    /**
     * Both owner fields are checked at construction, so every built query has a non-null owner
     * filter.
     */
    val id: String = requireNotNull(builder.id) { "id must not be null" }

    val ownerType: OoiType = requireNotNull(builder.ownerType) { "ownerType must not be null" }

    enum class ParameterName(rawValue: String) {
        TYPE("type"),
        COUNT("count"),
        START_INDEX("startIndex");

        val rawValue = rawValue
    }

    /**
     * Read back from the parameter map, so it reflects whatever the builder last stored under
     * TYPE.
     */
    val type: OoiType
        get() = OoiType.from(getStringValue(ParameterName.TYPE.rawValue))

    val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Generic block paging: e.g. count 20, startIndex 40 yields a copy asking for items 40 onward,
     * 20 at most.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ContentQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * Dispatches this query to the matching handler of [action].
     */
    abstract fun apply(action: ContentQueryAction)

    abstract override fun newBuilder(): ContentQueryBuilder<*, out ContentQuery>

    /**
     * T is the concrete builder type so chained setters return it rather than this base type.
     */
    abstract class ContentQueryBuilder<T : ContentQueryBuilder<T, V>, V : ContentQuery> : GetQueryBuilder<T, V> {

        var id: String? = null

        var ownerType: OoiType? = null

        protected constructor() : super()

        // Copies id and ownerType, which live outside the parameter map copied by the superclass.
        protected constructor(query: ContentQuery) : super(query) {
            this.id = query.id
            this.ownerType = query.ownerType
        }

        /**
         * Set the `ownerType` for the filter query part.
         */
        fun ownerType(ownerType: OoiType?): T {
            // Null is accepted here but makes build fail in the ContentQuery constructor.
            this.ownerType = ownerType
            return self()
        }

        /**
         * Set the `id` for the filter query part.
         */
        fun id(id: String?): T {
            this.id = id
            return self()
        }

        /**
         * Maximum number of items that should be returned.
         */
        fun count(count: Int): T {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Set the start index for paginating the results.
         */
        fun startIndex(startIndex: Int): T {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        abstract override fun build(): V

        protected abstract override fun self(): T
    }
}
