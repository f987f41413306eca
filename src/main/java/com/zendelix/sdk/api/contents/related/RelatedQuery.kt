/*
 * Holds the parameters of a related-contents lookup: a required content id plus count, start
 * index, types and sort order. The id is kept outside the parameter map and used for the request
 * path, while the other values are stored as raw strings under ParameterName keys and read back
 * through typed getters. Builders create instances, and a builder can be seeded from an existing
 * query so that newBlockQuery can derive page queries.
 */
package com.zendelix.sdk.api.contents.related

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A query for related contents.
 */
class RelatedQuery private constructor(builder: Builder) :
    GetQuery(builder),
    IdBlockQuery<RelatedQuery> {

    /**
     * The id for which the related contents are searched.
     */
    val id: String = builder.id ?: throw IllegalArgumentException("id must not be null")

    /**
     * The maximum number of items list.
     */
    override val count
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * The offset in the list of items.
     */
    val startIndex
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * The types of related contents.
     */
    val types
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { Type.from(it) }?.filterNotNull()?.toSet()

    /**
     * The sort order of related contents.
     */
    val sortBy
        get() = SortBy.from(getStringValue(ParameterName.SORT_BY.rawValue))

    /**
     * All parameters and the id are copied; only count and startIndex are replaced, e.g. count 20
     * and startIndex 40 for the third block of 20.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): RelatedQuery = newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    /**
     * The raw values are the keys in the parameter map and the names of the appended query
     * parameters.
     */
    enum class ParameterName(val rawValue: String) {
        TYPE("type"),
        SORT_BY("sortBy"),

        COUNT("count"),
        START_INDEX("startIndex")
    }

    enum class Type(val rawValue: String) {
        ACCESSIBILITY_REPORTS("accessibilityReports"),
        CONDITIONS("conditions"),
        COMMENTS("comments"),
        REVIEWS("reviews"),
        QUESTIONS("questions"),
        COMMUNITY_IMAGES("communityImages"),
        TASKS("tasks"),
        CONTENT_ADS("contentAds"),
        CONTENTS("contents"),
        ALL_CONTENTS("allContents"),
        CHALLENGES("challenges");

        /**
         * This is a linear, case-sensitive match on rawValue; an unknown string gives null, and
         * the types getter drops those nulls.
         */
        companion object {
            @JvmStatic
            fun from(rawValue: String): Type? = values().find { it.rawValue == rawValue }
        }
    }

    enum class SortBy(val rawValue: String) {
        LAST_MODIFIED_AT("lastModifiedAt"),
        CREATED_AT("createdAt");

        companion object {
            /**
             * Returns null for any string that is not exactly "lastModifiedAt" or "createdAt".
             */
            @JvmStatic
            fun from(rawValue: String): SortBy? = values().find { it.rawValue == rawValue }
        }
    }

    class Builder : GetQueryBuilder<Builder, RelatedQuery> {

        var id: String? = null

        /**
         * Initializes a new builder with no values.
         */
        constructor() {
            // With id left null, build throws IllegalArgumentException unless id(...) is called
            // first.
            id = null
        }

        /**
         * Initializes a new builder with a given query.
         */
        constructor(query: RelatedQuery) : super(query) {
            // The superclass copies the parameter map; the id is copied here because it is not
            // stored in that map.
            id = query.id
        }

        fun id(id: String?) = apply { this.id = id }

        fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)

        fun types(vararg types: Type) = types(types.toSet())

        /**
         * Null entries are dropped and each type is stored by its raw value; a null set is passed
         * to set as null.
         */
        fun types(types: Set<Type?>?): Builder = set(ParameterName.TYPE.rawValue, types?.filterNotNull()) { it.rawValue }

        /**
         * type(null) becomes setOf(null), which filters to an empty set.
         */
        fun type(type: Type?) = types(setOf(type))

        fun sortBy(sortBy: SortBy?): Builder = set(ParameterName.SORT_BY.rawValue, sortBy?.rawValue)

        /**
         * Throws IllegalArgumentException when id is still null.
         */
        override fun build(): RelatedQuery = RelatedQuery(this)

        override fun self() = this
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
