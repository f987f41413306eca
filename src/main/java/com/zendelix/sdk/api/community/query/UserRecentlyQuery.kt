package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

/**
 * The class representing the request parameters of a user recently query.
 */
public class UserRecentlyQuery private constructor(builder: UserRecentlyQuery.Builder) :
    GetQuery(builder),
    IdBlockQuery<UserRecentlyQuery> {

    /**
     * Not nullable, so the result rests entirely on what OoiType.from returns when no type was
     * set.
     */
    public val type: OoiType
        get() = OoiType.from(getStringValue(ParameterName.TYPE.rawValue))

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
    override fun newBlockQuery(count: Int, startIndex: Int): UserRecentlyQuery =
        newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()

    /**
     * Copies the current parameters so a changed query starts from this one's values.
     */
    override fun newBuilder(): UserRecentlyQuery.Builder = Builder(query = this)

    /** The enumeration representing parameter names of a user recently query. */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        COUNT("count"),
        START_INDEX("startIndex")
    }

    /** Builder class. */
    public class Builder : GetQuery.GetQueryBuilder<UserRecentlyQuery.Builder, UserRecentlyQuery> {
        public constructor() : super()
        public constructor(query: UserRecentlyQuery) : super(query)

        /**
         * Optional.
         *
         * [OoiType] is a filter parameter by entity type.
         */
        public fun type(type: OoiType?): UserRecentlyQuery.Builder {
            // Passing null forwards a null value, so a type set earlier does not stay in force by
            // default.
            return set(ParameterName.TYPE.rawValue, type?.mRawValue)
        }

        /**
         * Optional.
         *
         * The maximum number of items to retrieve in one call.
         */
        public fun count(count: Int): UserRecentlyQuery.Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Optional.
         *
         * Index to query entries from.
         */
        public fun startIndex(startIndex: Int): UserRecentlyQuery.Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        override fun build(): UserRecentlyQuery = UserRecentlyQuery(builder = this)

        override fun self(): UserRecentlyQuery.Builder = this
    }

    public companion object {
        /** Creates an instance of [UserRecentlyQuery]. */
        @JvmStatic
        public fun builder(): UserRecentlyQuery.Builder = UserRecentlyQuery.Builder()
    }
}
