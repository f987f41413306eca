/*
 * Serves challenge leaderboards and challenge listings by building HTTP GET requests against the
 * base URI and wrapping them in request objects from RequestFactory. Leaderboard calls all pass
 * through leaderboardRequest, which first asks any configured community challenges data source and
 * falls back to the nested RemoteDataSource when there is none or it yields null. Paged
 * leaderboards fetch one block query per page through an IdDataProvider. Challenge snippets and
 * full challenges first load every challenge id, then resolve those ids through the contents
 * module. Overloads without caching options pass null.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.transform
import com.zendelix.sdk.chainOptional

import okhttp3.Request

/**
 * Concrete implementation of [CommunityChallengesModule] using an instance of [OABase] as backend.
 */
public class CommunityChallengesApi internal constructor(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CommunityChallengesModule {

    /**
     * One instance is handed to a configured data source as its default and is also the fallback
     * for every leaderboard call.
     */
    private val remoteDataSource = RemoteDataSource()

    override fun leaderboardPreview(challengeId: String): BaseRequest<List<ChallengeParticipant>> {
        return leaderboardPreview(challengeId, null)
    }

    override fun leaderboard(query: ChallengeLeaderboardQuery): PageableRequest<ChallengeParticipant> {
        return leaderboard(query, null)
    }

    override fun leaderboardPreview(
        challengeId: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ChallengeParticipant>> {
        // A preview is a single leaderboard query for the id with showUsersPosition set; only the
        // data list of the answer is returned.
        return leaderboardRequest(
            ChallengeLeaderboardQuery.builder()
                .challengeId(challengeId)
                .showUsersPosition(true)
                .build(),
            cachingOptions
        ).transform {
            it.data
        }
    }

    override fun leaderboard(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ChallengeParticipant> {
        // Each page is fetched with a block query built from the offset and count the pager
        // supplies, so the same filters in query apply to every page; the cast requires each
        // answer to be an IdDataListResponse.
        val idProvider = Pager.IdProvider { offset, count ->
            leaderboardRequest(query.newBlockQuery(offset, count), cachingOptions).transform {
                it as IdDataProvider.IdDataListResponse<ChallengeParticipant>
            }
        }

        return RequestFactory.createPagerRequest(
            query.count,
            IdDataProvider(idProvider)
        )
    }

    private fun leaderboardRequest(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> {
        // Stays null when the configuration has no community data source or no challenges data
        // source.
        val optionalDataSource = configuration.communityDataSource
            ?.challengesDataSource
            ?.leaderboardRequest(remoteDataSource, query, cachingOptions)

        // Three outcomes: a non-null answer from the configured source is wrapped as a ready
        // result; a null answer, or no configured source at all, falls back to the remote request,
        // which is given no default source.
        return optionalDataSource?.chainOptional {
            it?.let { answer -> RequestFactory.createResultRequest(answer) }
                ?: remoteDataSource.leaderboardRequest(null, query, cachingOptions)
        } ?: remoteDataSource.leaderboardRequest(null, query, cachingOptions)
    }

    override fun loadAllChallengeIds(): BaseRequest<IdListResponse> {
        return loadAllChallengesIds(null)
    }

    override fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // Sends one GET for all challenge contents, parses it as an IdListAnswer response, then
        // casts it to IdListResponse.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createAllChallengesRequest(),
                object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                cachingOptions
            )
        ).transform {
            it as IdListResponse
        }
    }

    override fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet> {
        return loadAllChallengeSnippets(null)
    }

    override fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet> {
        // The id loader ignores the offset and count it is given and always loads the full id
        // list; each id list the pager hands back is then resolved into snippets through the
        // contents module with the same caching options.
        return RequestFactory.createChainedPagerRequest(
            -1,
            { idList -> oa.contents().loadChallengeSnippets(idList, cachingOptions) },
            { _, _ ->
                loadAllChallengesIds(cachingOptions)
            }
        )
    }

    override fun loadAllChallenges(): PageableRequest<Challenge> {
        return loadAllChallenges(null)
    }

    override fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        // Same id-first chain as loadAllChallengeSnippets, but ids resolve into full Challenge
        // objects.
        return RequestFactory.createChainedPagerRequest(
            -1,
            { idList -> oa.contents().loadChallenges(idList, cachingOptions) },
            { _, _ ->
                loadAllChallengesIds(cachingOptions)
            }
        )
    }

    // Internal

    internal inner class RemoteDataSource : CommunityChallengesModule.DataSource {

        override fun leaderboardRequest(
            defaultDataSource: CommunityChallengesModule.DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> {
            // Only ids made entirely of digits reach the network: "12345" builds a request, while
            // "abc" or an empty id returns a ResultRequest holding null with no HTTP call.
            return if (query.challengeId.matches("[0-9]+".toRegex())) {
                // The session is optional; without one, the token is null and the request is still
                // built.
                RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
                    return@createOptionalSessionBasedRequest RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createLeaderboardRequest(query, session?.token),
                            object :
                                TypeReference<Response<ContentsIdDataListAnswer<ChallengeParticipant>, ContentsIdDataListAnswer<ChallengeParticipant>>>() {},
                            cachingOptions
                        )
                    )
                }
            } else {
                ResultRequest(null)
            }
        }
    }

    /**
     * Builds base/challenge/{challengeId}/leaderboard and lets the query append its own
     * parameters; for id 42 the path ends in challenge/42/leaderboard.
     */
    internal fun createLeaderboardRequest(query: ChallengeLeaderboardQuery, token: String?): Request {
        val uriBuilder = query.appendAsParams(
            this.getBaseUriBuilder()
                .appendPath("challenge")
                .appendPath(query.challengeId)
                .appendPath("leaderboard")
        )

        return createHttpGet(
            uriBuilder,
            RequestFactory.createHeaders(token)
        )
    }

    private fun createAllChallengesRequest(): Request {
        val uriBuilder =
            getBaseUriBuilder()
                .appendPath("contents")
                .appendQueryParameter("type", OoiType.CHALLENGE.mRawValue)

        // Null headers are passed, so unlike the leaderboard no session token is attached.
        return createHttpGet(uriBuilder, null)
    }

    /**
     * A new CachingOptions with maxStale 1800 and the UPDATE policy is built on every read of this
     * property.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }
}
