package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge

/**
 * Challenge lists and leaderboards. Each load comes in two forms, one with CachingOptions and one
 * without, so a new method should keep both forms.
 */
public interface CommunityChallengesModule : BaseModule {

    /**
     * Loads the ids of all challenges as a list
     */
    public fun loadAllChallengeIds(): BaseRequest<IdListResponse>

    /**
     * Loads the ids of all challenges as a list
     *
     * @param cachingOptions Caching options
     */
    public fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    /**
     * Load all challenges
     */
    public fun loadAllChallenges(): PageableRequest<Challenge>

    /**
     * Load all challenges
     *
     * @param cachingOptions Caching options
     */
    public fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge>

    /**
     * Load all challenge snippets
     */
    public fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet>

    /**
     * Load all challenge snippets
     *
     * @param cachingOptions Caching options
     */
    public fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>

    /**
     * Fetch the top participants of the challenge with the given id
     */
    public fun leaderboardPreview(
        challengeId: String,
    ): BaseRequest<List<ChallengeParticipant>>

    /**
     * Fetch the top participants of the challenge with the given id
     */
    public fun leaderboardPreview(
        challengeId: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ChallengeParticipant>>

    /**
     * Load the challenge leaderboard
     */
    public fun leaderboard(
        query: ChallengeLeaderboardQuery
    ): PageableRequest<ChallengeParticipant>

    /**
     * Load the challenge leaderboard
     */
    public fun leaderboard(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ChallengeParticipant>

    /**
     * Pluggable data source for challenges
     */
    public interface DataSource {

        /**
         * Loads the challenge leaderboard for the given query
         *
         * @param defaultDataSource Default data source
         * @param query ChallengeLeaderboardQuery
         * @param cachingOptions Caching options
         */
        public fun leaderboardRequest(
            defaultDataSource: DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>>
    }
}
