package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

/**
 * The class representing the request parameters of a user recommendations query.
 */
public class UserRecommendationsQuery private constructor(builder: UserRecommendationsQuery.Builder) :
    GetQuery(builder),
    IdBlockQuery<UserRecommendationsQuery> {

    /**
     * Null when the stored string matches neither value, including when no type was set.
     */
    public val type: Type?
        get() = Type.from(getStringValue(ParameterName.TYPE.rawValue))

    /**
     * Optional.
     *
     * The maximum number of items to retrieve in one call.
     */
    override val count: Int get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Optional.
     *
     * Index to query entries from.
     */
    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /** Request new query with start index for next pages. */
    override fun newBlockQuery(count: Int, startIndex: Int): UserRecommendationsQuery =
        newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()

    /**
     * Copies every current parameter into a fresh builder, so the original query is left
     * unchanged.
     */
    override fun newBuilder(): UserRecommendationsQuery.Builder = Builder(query = this)

    /** The enumeration representing possible [type] object values. */
    public enum class Type(public val rawValue: String) {
        SOCIAL_GROUPS("socialgroup"),
        CHALLENGES("challenge");

        public companion object {
            @JvmStatic
            public fun from(rawValue: String): Type? = values().firstOrNull { it.rawValue == rawValue }
        }
    }

    /** The enumeration representing parameter names of a user recommendations query. */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        COUNT("count"),
        START_INDEX("startIndex")
    }

    /** Builder class. */
    public class Builder : GetQuery.GetQueryBuilder<UserRecommendationsQuery.Builder, UserRecommendationsQuery> {
        public constructor() : super()
        public constructor(query: UserRecommendationsQuery) : super(query)

        /**
         * Optional.
         *
         * [Type] is a filter parameter by entity type.
         * Possible values are:
         *
         * - `challenge`
         * - `socialgroup`
         */
        public fun type(type: Type?): UserRecommendationsQuery.Builder {
            // Sends the raw value, for example CHALLENGES becomes "challenge"; null forwards a
            // null value.
            return set(ParameterName.TYPE.rawValue, type?.rawValue)
        }

        /**
         * Optional.
         *
         * The maximum number of items to retrieve in one call.
         */
        public fun count(count: Int): UserRecommendationsQuery.Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Optional.
         *
         * Index to query entries from.
         */
        public fun startIndex(startIndex: Int): UserRecommendationsQuery.Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        override fun build(): UserRecommendationsQuery = UserRecommendationsQuery(builder = this)

        override fun self(): UserRecommendationsQuery.Builder = this
    }

    public companion object {
        /** Creates an instance of [UserRecommendationsQuery]. */
        @JvmStatic
        public fun builder(): UserRecommendationsQuery.Builder = UserRecommendationsQuery.Builder()
    }
}
