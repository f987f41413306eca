package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

/**
 * The class representing the request parameters of a challenge leaderboard query.
 */
public class ChallengeLeaderboardQuery private constructor(builder: ChallengeLeaderboardQuery.Builder) :
    GetQuery(builder),
    IdBlockQuery<ChallengeLeaderboardQuery> {

    /**
     * Required. The constructor fails with IllegalArgumentException when the builder has no
     * challenge id, so every built query carries one.
     */
    public val challengeId: String = requireNotNull(builder.challengeId) { "id must not be null" }

    /**
     * Optional.
     *
     * Whether the user's leaderboard position is requested.
     */
    public fun showUsersPosition(): Boolean = getBoolean(ChallengeLeaderboardQuery.ParameterName.SHOW_USERS_POSITION.mRawValue)

    /**
     * Optional.
     *
     * Index to query entries from.
     */
    public fun getStartIndex(): Int = getIntValue(ChallengeLeaderboardQuery.ParameterName.START_INDEX.mRawValue)

    /**
     * Read from the same key the builder's count writes, so paging sees the value that was set.
     */
    override val count: Int get() = getIntValue(ChallengeLeaderboardQuery.ParameterName.COUNT.mRawValue)

    /**
     * Goes through newBuilder, so the challenge id and every other set parameter are copied and
     * only count and startIndex are replaced.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ChallengeLeaderboardQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): ChallengeLeaderboardQuery.Builder = Builder(this)

    /** The enumeration representing parameter names of a challenge leaderboard query. */
    public enum class ParameterName(mRawValue: String) {
        SHOW_USERS_POSITION("showUsersPosition"), START_INDEX("startIndex"),
        COUNT("count");

        // Each constant holds the query parameter key that getters and setters use to read and
        // write the same entry.
        public val mRawValue: String
        init {
            this.mRawValue = mRawValue
        }
    }

    /** Builder class. */
    public class Builder : GetQuery.GetQueryBuilder<ChallengeLeaderboardQuery.Builder, ChallengeLeaderboardQuery> {
        internal var challengeId: String? = null

        public constructor() : super()

        /**
         * The challenge id is kept in its own field rather than in the parameter map, so it has to
         * be copied here by hand or copies lose it.
         */
        public constructor(query: ChallengeLeaderboardQuery) : super(query) {
            this.challengeId = query.challengeId
        }

        public fun challengeId(challengeId: String): ChallengeLeaderboardQuery.Builder = apply {
            this.challengeId = challengeId
        }

        /**
         * Optional.
         *
         * Whether the user's leaderboard position is requested.
         */
        public fun showUsersPosition(showUsersPosition: Boolean): ChallengeLeaderboardQuery.Builder =
            set(ChallengeLeaderboardQuery.ParameterName.SHOW_USERS_POSITION.mRawValue, showUsersPosition)

        /**
         * Optional.
         *
         * <p>The maximum number of items to retrieve in one call.
         */
        public fun count(count: Int): ChallengeLeaderboardQuery.Builder = set(ChallengeLeaderboardQuery.ParameterName.COUNT.mRawValue, count)

        /**
         * Optional.
         *
         * Index to query entries from.
         */
        public fun startIndex(startIndex: Int): ChallengeLeaderboardQuery.Builder =
            set(ChallengeLeaderboardQuery.ParameterName.START_INDEX.mRawValue, startIndex)

        override fun self(): ChallengeLeaderboardQuery.Builder = this

        override fun build(): ChallengeLeaderboardQuery = ChallengeLeaderboardQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): ChallengeLeaderboardQuery.Builder = Builder()
    }
}
