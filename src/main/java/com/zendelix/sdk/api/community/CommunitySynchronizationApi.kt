/*
 * Wraps the user-scoped community endpoints for profile, content sync, social-group membership,
 * baskets, challenges, images, documents and offline maps, and builds each call as a deferred
 * BaseRequest. Almost every public method hands createSessionBasedRequest a lambda that receives
 * the session, puts session.token into headers through RequestFactory.createHeaders, and builds an
 * OkHttp Request with one of the private create*Request helpers. createBaseRequest then pairs that
 * Request with a Jackson TypeReference and caching options, and the result is wrapped with
 * createSingleResultRequest. Bulk object loads go instead through the contents module, using a
 * copy made by mutate that carries the user's headers. The invalidate* methods use a copy with an
 * UPDATE caching policy and cleared data sources, so the next load replaces cached data.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactory.createHeaders
import com.zendelix.sdk.api.RequestFactory.createOptionalSessionBasedRequest
import com.zendelix.sdk.api.RequestFactory.createSessionBasedRequest
import com.zendelix.sdk.api.RequestFactory.createSingleResultRequest
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

/**
 * User specific synchronization implementation of the [CommunitySynchronizationModule].
 */
public class CommunitySynchronizationApi internal constructor(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    CommunitySynchronizationModule {

    /**
     * Sends a GET to sync/user/profile with the user's token headers and decodes the body as
     * CommunityResult<User>. The anonymous TypeReference subclass keeps the full generic type
     * available at runtime, so Jackson can rebuild the nested User instead of falling back to
     * untyped maps.
     */
    public override fun loadProfile(): BaseRequest<CommunityResult<User>> {
        // The Request is built inside the lambda, so it is only created once
        // createSessionBasedRequest supplies a session. Each call therefore picks up the token
        // that is current at that moment rather than one captured when the method was invoked.
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createLoadProfileRequest(session.token),
                    object : TypeReference<CommunityResult<User>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Sends the given ObjectNode unchanged as a PUT body. Unlike loadProfile, the path has no sync
     * prefix: it is user/profile, not sync/user/profile. The response is decoded as a SyncAnswer
     * that wraps the updated User.
     */
    public override fun updateProfile(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<User>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutProfileRequest(json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<User>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Sends a GET to sync/user/slice and decodes the body as an IdListAnswer, the same answer type
     * that the id-listing calls below return.
     */
    public override fun loadProfileTimestamp(): BaseRequest<CommunityResult<IdListAnswer>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createLoadProfileTimestampRequest(session.token),
                    object : TypeReference<CommunityResult<IdListAnswer>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Builds the path from the base URI in three segments: sync, then user, then profile.
     */
    private fun createLoadProfileRequest(userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("sync")
            .appendPath("user")
            .appendPath("profile")

        return createHttpGet(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * The body goes out exactly as passed in; nothing in this helper wraps it in an array or
     * validates it.
     */
    private fun createPutProfileRequest(json: ObjectNode, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("profile")

        return createHttpPut(builder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * Builds the GET request for sync/user/slice with the token headers, used by
     * loadProfileTimestamp.
     */
    private fun createLoadProfileTimestampRequest(userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("sync")
            .appendPath("user")
            .appendPath("slice")

        return createHttpGet(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * This call can return a large amount of data depending on how many
     * tours are stored for a given user.
     */
    public override fun loadTourIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        // Delegates to the public OoiType overload of loadIds, which passes the type's mRawValue
        // as the type query parameter of sync/user/content.
        return loadIds(OoiType.TOUR)
    }

    /**
     * Loads the given tours with the user's session.
     */
    public override fun loadTours(ids: List<String>): BaseRequest<CommunityResult<List<Tour>>> {
        // Goes through the internal two-argument overload, which sets editable to true. The
        // contents module therefore receives an empty mutable map as its second mutate argument,
        // where loadOois and loadOoiSnippets pass null.
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadTours(idList)
        }
    }

    /**
     * Sends a POST to the tour type's raw path segment with the JSON as body. The response is
     * decoded as SyncAnswer<Tour>. The create and update methods for every other content type in
     * this class follow the same shape, differing only in OoiType and result type.
     */
    public override fun createTour(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Tour>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.TOUR, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Tour>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Sends a PUT to <raw type>/<id>. The id is appended as one path segment, and the body
     * replaces whatever the server applies it to.
     */
    public override fun updateTour(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Tour>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.TOUR, id, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Tour>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deleteTour(id: String): BaseRequest<CommunityResult<Boolean>> {
        // Shares deleteContentRequest with every typed delete, which sends a DELETE to <raw
        // type>/<id> and decodes a CommunityResult<Boolean>.
        return deleteContentRequest(OoiType.TOUR, id)
    }

    /**
     * This call can return a large amount of data depending on how many
     * social groups are stored for a given user.
     */
    public override fun loadSocialGroupIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.SOCIAL_GROUP)
    }

    /**
     * Loads the given social groups with the user's session.
     */
    public override fun loadSocialGroups(ids: List<String>): BaseRequest<CommunityResult<List<SocialGroup>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadSocialGroups(idList)
        }
    }

    public override fun createSocialGroup(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<SocialGroup>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.SOCIAL_GROUP, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<SocialGroup>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun updateSocialGroup(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<SocialGroup>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.SOCIAL_GROUP, id, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<SocialGroup>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deleteSocialGroup(id: String): BaseRequest<CommunityResult<Boolean>> {
        return deleteContentRequest(OoiType.SOCIAL_GROUP, id)
    }

    /**
     * Sends a POST with no body to <social group raw type>/<id>/participate?action=join. Leave,
     * accept, invite, reject and request differ only in the action string they pass.
     */
    public override fun joinSocialGroup(id: String): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, id, "join", session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * The action sent for leaving a group is the string remove, not leave.
     */
    public override fun leaveSocialGroup(id: String): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, id, "remove", session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun acceptInvitationToSocialGroup(id: String): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, id, "accept", session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Only invite passes participantIds. For example, groupId g1 with ids u1 and u2 becomes a POST
     * to <raw type>/g1/participate?action=invite&participantIds=u1,u2.
     */
    public override fun inviteToSocialGroup(groupId: String, participantIds: List<String>): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, groupId, "invite", session.token, participantIds),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun rejectInvitationToSocialGroup(groupId: String): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, groupId, "reject", session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun requestAccessToSocialGroup(groupId: String): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(OoiType.SOCIAL_GROUP, groupId, "request", session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Shared builder for every participate action. The OoiType is a parameter, although every
     * caller in this class passes SOCIAL_GROUP.
     */
    private fun createSocialGroupParticipateRequest(
        type: OoiType,
        socialGroupId: String,
        action: String,
        userToken: String,
        participantIds: List<String>? = null
    ): Request {
        val builder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(socialGroupId)
            .appendPath("participate")

        // The action is always sent as a query parameter, so the endpoint path itself stays the
        // same for all six actions.
        builder.appendQueryParameter("action", action)

        // A null list adds no participantIds parameter at all. A non-null list is joined with
        // commas into a single value.
        participantIds?.let {
            builder.appendQueryParameter("participantIds", it.joinToString(","))
        }

        // This createHttpPost overload takes no body, so all membership data travels in the URL.
        return createHttpPost(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * This call can return a large amount of data depending on how many tracks
     * are stored for a given user.
     */
    public override fun loadTrackIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.TRACK)
    }

    /**
     * Loads the given tracks with the user's session.
     */
    public override fun loadTracks(ids: List<String>): BaseRequest<CommunityResult<List<Track>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadTracks(idList)
        }
    }

    public override fun createTrack(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Track>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.TRACK, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Track>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun updateTrack(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Track>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.TRACK, id, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Track>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deleteTrack(id: String): BaseRequest<CommunityResult<Boolean>> {
        return deleteContentRequest(OoiType.TRACK, id)
    }

    /**
     * This call can return a large amount of data depending on how many
     * baskets are stored for a given user.
     */
    public override fun loadBasketIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.BASKET)
    }

    /**
     * Loads the given baskets with the user's session.
     */
    public override fun loadBaskets(ids: List<String>): BaseRequest<CommunityResult<List<Basket>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadBaskets(idList)
        }
    }

    public override fun createBasket(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Basket>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.BASKET, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Basket>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun updateBasket(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Basket>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.BASKET, id, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Basket>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deleteBasket(id: String): BaseRequest<CommunityResult<Boolean>> {
        return deleteContentRequest(OoiType.BASKET, id)
    }

    /**
     * This call can return a large amount of data depending on how many
     * baskets are stored as starred for a given user.
     */
    public override fun loadStarredBasketIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        // The starred basket list is fetched with the literal string starred rather than an
        // OoiType value. That is why the private String overload of loadIds exists alongside the
        // OoiType one.
        return loadIds("starred")
    }

    /**
     * Starring answers with an IdListAnswer rather than a Boolean, decoded with the same
     * TypeReference shape that the id-listing calls use.
     */
    public override fun starBasket(id: String): BaseRequest<CommunityResult<IdListAnswer>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createStarBasketRequest(id, session.token),
                    object : TypeReference<CommunityResult<IdListAnswer>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun unstarBasket(id: String): BaseRequest<CommunityResult<IdListAnswer>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createUnstarBasketRequest(id, session.token),
                    object : TypeReference<CommunityResult<IdListAnswer>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * The star and unstar builders produce the same list/<id>/star path. Only the HTTP verb
     * differs: POST here, DELETE in createUnstarBasketRequest.
     */
    private fun createStarBasketRequest(id: String, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("list")
            .appendPath(id)
            .appendPath("star")

        return createHttpPost(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Uses the DELETE variant on the same list/<id>/star path that starring posts to, with no
     * body.
     */
    private fun createUnstarBasketRequest(id: String, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("list")
            .appendPath(id)
            .appendPath("star")

        return createHttpDelete(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * This call can return a large amount of data depending on how many
     * comments there are for a given user.
     */
    public override fun loadCommentIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.COMMENT)
    }

    /**
     * Loads the given comments with the user's session.
     */
    public override fun loadComments(ids: List<String>): BaseRequest<CommunityResult<List<Comment>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadComments(idList)
        }
    }

    public override fun createComment(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Comment>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.COMMENT, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Comment>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun updateComment(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Comment>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.COMMENT, id, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Comment>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deleteComment(id: String): BaseRequest<CommunityResult<Boolean>> {
        return deleteContentRequest(OoiType.COMMENT, id)
    }

    /**
     * This call can return a large amount of data depending on how many
     * conditions are stored for a given user.
     */
    public override fun loadConditionIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.CONDITION)
    }

    /**
     * Loads the given conditions with the user's session.
     */
    public override fun loadConditions(ids: List<String>): BaseRequest<CommunityResult<List<Condition>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadConditions(idList)
        }
    }

    public override fun createCondition(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Condition>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.CONDITION, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Condition>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun updateCondition(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Condition>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.CONDITION, id, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Condition>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deleteCondition(id: String): BaseRequest<CommunityResult<Boolean>> {
        return deleteContentRequest(OoiType.CONDITION, id)
    }

    /**
     * This call can return a large amount of data depending on how many
     * POIs are stored for a given user.
     */
    public override fun loadPoiIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.POI)
    }

    /**
     * Loads the given POIs with the user's session.
     */
    public override fun loadPois(ids: List<String>): BaseRequest<CommunityResult<List<Poi>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadPois(idList)
        }
    }

    public override fun createPoi(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Poi>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.POI, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Poi>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun updatePoi(id: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Poi>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.POI, id, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Poi>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deletePoi(id: String): BaseRequest<CommunityResult<Boolean>> {
        return deleteContentRequest(OoiType.POI, id)
    }

    /**
     * This call can return a large amount of data depending on how many
     * gastronomies are stored for a given user.
     */
    public override fun loadGastronomyIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.GASTRONOMY)
    }

    /**
     * Loads the given gastronomies with the user's session.
     */
    public override fun loadGastronomies(ids: List<String>): BaseRequest<CommunityResult<List<Gastronomy>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadGastronomies(idList)
        }
    }

    public override fun createGastronomy(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(OoiType.GASTRONOMY, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Gastronomy>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun updateGastronomy(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(OoiType.GASTRONOMY, id, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Gastronomy>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deleteGastronomy(id: String): BaseRequest<CommunityResult<Boolean>> {
        return deleteContentRequest(OoiType.GASTRONOMY, id)
    }

    /**
     * This call can return a large amount of data depending on how many
     * challenges are stored for a given user.
     */
    public override fun loadChallengeIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.CHALLENGE)
    }

    /**
     * Loads the given challenges with the user's session.
     */
    public override fun loadChallenges(ids: List<String>): BaseRequest<CommunityResult<List<Challenge>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadChallenges(idList)
        }
    }

    /**
     * Signing up answers with the full Challenge rather than a Boolean, decoded from the POST to
     * challenge/<id>/signup.
     */
    public override fun signupChallenge(id: String): BaseRequest<CommunityResult<Challenge>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createSignupChallengeRequest(id, session.token),
                    object : TypeReference<CommunityResult<Challenge>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Sends a DELETE to challenge/<id>/leave, whereas signup sends a POST. The result is decoded
     * as a Boolean.
     */
    public override fun leaveChallenge(id: String): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createLeaveChallengeRequest(id, session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Passes null as the caching options instead of defaultCachingOptions. How createBaseRequest
     * treats null is decided there, not here. loadOfflineMaps and loadTimestamps do the same.
     */
    public override fun updatePoiChallengeProgress(
        challengeParticipantId: String,
        newlyAchievedPoisAsJson: ArrayNode
    ): BaseRequest<CommunityResult<ChallengeParticipant>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createUpdatePoiChallengeProgressRequest(
                        challengeParticipantId,
                        newlyAchievedPoisAsJson,
                        session.token
                    ),
                    object : TypeReference<CommunityResult<ChallengeParticipant>>() {},
                    null
                )
            )
        }
    }

    /**
     * Builds the POST to challenge/<id>/signup with the token headers and no body.
     */
    private fun createSignupChallengeRequest(id: String, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("challenge")
            .appendPath(id)
            .appendPath("signup")

        return createHttpPost(builder, RequestFactory.createHeaders(userToken))
    }

    private fun createLeaveChallengeRequest(id: String, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("challenge")
            .appendPath(id)
            .appendPath("leave")

        return createHttpDelete(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * The id placed in the path is the challenge participant id, not the challenge id. The
     * ArrayNode of newly achieved POIs is sent as the PUT body unchanged.
     */
    private fun createUpdatePoiChallengeProgressRequest(
        challengeParticipantId: String,
        json: ArrayNode,
        userToken: String
    ): Request {
        // Adds display with the raw value of DisplayOption.VERBOSE as a query parameter. It is the
        // only request in this class that asks for a display level.
        val builder = getBaseUriBuilder()
            .appendPath("challenge")
            .appendPath(challengeParticipantId)
            .appendPath("checkPois")
            .appendQueryParameter("display", DisplayOption.VERBOSE.rawValue)

        return createHttpPut(builder, RequestFactory.createHeaders(userToken), json)
    }

    public override fun loadPurchaseIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        // Like starred, purchase is passed as a plain string type rather than an OoiType.
        return loadIds("purchase")
    }

    /**
     * This call can return a large amount of data depending on how many
     * images are stored for a given user.
     */
    public override fun loadImageIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(OoiType.IMAGE)
    }

    /**
     * Loads the given images with the user's session.
     */
    public override fun loadImages(ids: List<String>): BaseRequest<CommunityResult<List<Image>>> {
        return loadOoisWithToken(ids) { contentsModule, idList ->
            contentsModule.loadImages(idList)
        }
    }

    /**
     * ooiId may be null. createPostImageRequest then omits the leading segment and posts to
     * media/images directly instead of <ooiId>/media/images.
     */
    public override fun createImage(ooiId: String?, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Image>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostImageRequest(ooiId, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Image>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun updateImage(ooiId: String?, imageId: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Image>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutImageRequest(ooiId, imageId, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Image>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    public override fun deleteImage(ooiId: String?, imageId: String): BaseRequest<CommunityResult<SyncAnswer<Image>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createDeleteImageRequest(ooiId, imageId, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Image>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Unlike the image calls, ooiId here is non-null, so a document is always posted under
     * <ooiId>/media/documents.
     */
    public override fun createDocument(ooiId: String, json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Document>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostDocumentRequest(ooiId, json, session.token),
                    object : TypeReference<CommunityResult<SyncAnswer<Document>>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Builds the path in steps so that the optional ooiId can be placed before the fixed media and
     * images segments.
     */
    private fun createPostImageRequest(ooiId: String?, imageJson: ObjectNode, userToken: String): Request {
        val builder = getBaseUriBuilder()

        // For example, ooiId o7 gives o7/media/images, while null gives media/images.
        ooiId?.let {
            builder.appendPath(it)
        }

        builder.appendPath("media")
            .appendPath("images")

        // The single image object is wrapped in a one-element JSON array created from the shared
        // mapper. The same wrapping is applied to the update, document and offline-map bodies.
        val json = ObjectMappers.getSharedMapper().createArrayNode().add(imageJson)

        return createHttpPost(builder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * Same path rule as the POST builder, with imageId appended as the last segment. The body is
     * again wrapped in a one-element array.
     */
    private fun createPutImageRequest(ooiId: String?, imageId: String, imageJson: ObjectNode, userToken: String): Request {
        val builder = getBaseUriBuilder()

        ooiId?.let {
            builder.appendPath(it)
        }

        builder.appendPath("media")
            .appendPath("images")
            .appendPath(imageId)

        val json = ObjectMappers.getSharedMapper().createArrayNode().add(imageJson)

        return createHttpPut(builder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * DELETE on [<ooiId>/]media/images/<imageId> with no body. Its caller decodes the answer as
     * SyncAnswer<Image>, not Boolean.
     */
    private fun createDeleteImageRequest(ooiId: String?, imageId: String, userToken: String): Request {
        val builder = getBaseUriBuilder()

        ooiId?.let {
            builder.appendPath(it)
        }

        builder.appendPath("media")
            .appendPath("images")
            .appendPath(imageId)

        return createHttpDelete(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds <ooiId>/media/documents and wraps documentJson in a one-element array from the shared
     * mapper before posting it.
     */
    private fun createPostDocumentRequest(ooiId: String, documentJson: ObjectNode, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath(ooiId)
            .appendPath("media")
            .appendPath("documents")

        val json = ObjectMappers.getSharedMapper().createArrayNode().add(documentJson)

        return createHttpPost(builder, RequestFactory.createHeaders(userToken), json)
    }

    public override fun loadOfflineMapIds(): BaseRequest<CommunityResult<IdListAnswer>> {
        // Offline map ids are listed through the same sync/user/content endpoint, using the plain
        // type string offlinemap.
        return loadIds("offlinemap")
    }

    /**
     * Fetches full offline maps directly from user/profile/offlinemap/<ids> rather than through
     * the contents module, and passes null caching options.
     */
    public override fun loadOfflineMaps(ids: List<String>): BaseRequest<CommunityResult<List<OfflineMap>>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createLoadOfflineMapsRequest(ids, session.token),
                    object : TypeReference<CommunityResult<List<OfflineMap>>>() {},
                    null
                )
            )
        }
    }

    /**
     * createPostOfflineMapRequest delegates to the PUT builder. Creating an offline map therefore
     * sends the same PUT of a one-element array to user/profile/offlinemap that updateOfflineMap
     * sends.
     */
    public override fun createOfflineMap(json: ObjectNode): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPostOfflineMapRequest(json, session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * The request body is built from json alone, through createPutOfflineMapRequest.
     */
    public override fun updateOfflineMap(id: String, json: ObjectNode): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createPutOfflineMapRequest(json, session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Sends a DELETE to user/profile/offlinemap/<id> and decodes the answer as a Boolean.
     */
    public override fun deleteOfflineMap(id: String): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createDeleteOfflineMapRequest(id, session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Sends all the ids in one GET to sync/ooi/content/<joined ids>, with null caching options,
     * and decodes the answer as an IdListAnswer.
     */
    public override fun loadTimestamps(ids: List<String>): BaseRequest<CommunityResult<IdListAnswer>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createLoadTimestampsRequest(ids, session.token),
                    object : TypeReference<CommunityResult<IdListAnswer>>() {},
                    null
                )
            )
        }
    }

    /**
     * Builds a contents module copy with an UPDATE policy and clearDataSources set to true, then
     * loads the object through it. The load therefore goes through the update policy instead of
     * returning an existing cached copy.
     */
    public override fun invalidateCachedOoi(ooiId: String): BaseRequest<OoiDetailed> {
        // These options match what the defaultCachingOptions getter builds. They are built locally
        // here, and each invalidate method builds its own copy the same way.
        val cachingOptionsForUpdate = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

        // mutate is applied to the contents module and the load is then made on the returned copy,
        // so the caching options set here apply only to this loadOoi call.
        return oa.contents()
            .mutate(newCachingOptions = cachingOptionsForUpdate, clearDataSources = true)
            .loadOoi(ooiId)
    }

    /**
     * Same as invalidateCachedOoi, except the type is passed along so that loadOoi can use the
     * typed overload.
     */
    public override fun invalidateCachedOoiWithType(ooiId: String, ooiType: OoiType): BaseRequest<OoiDetailed> {
        val cachingOptionsForUpdate = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

        return oa.contents()
            .mutate(newCachingOptions = cachingOptionsForUpdate, clearDataSources = true)
            .loadOoi(ooiId, ooiType)
    }

    /**
     * The related query is rebuilt with count 500 and startIndex 0, whatever paging it carried.
     * For example, a query set to start at index 1000 with count 20 is refreshed as the first 500
     * ids.
     */
    public override fun invalidateCachedRelatedContentIds(ooiId: String, relatedQuery: RelatedQuery): BaseRequest<IdListResponse> {
        val cachingOptionsForUpdate = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

        // The related sub-module is copied with mutate, not the contents module itself. The update
        // policy therefore applies only to this findIds call.
        return oa.contents()
            .related
            .mutate(newCachingOptions = cachingOptionsForUpdate, clearDataSources = true)
            .findIds(
                relatedQuery
                    .newBuilder()
                    .count(500)
                    .startIndex(0)
                    .build()
            )
    }

    /**
     * Uses the same approach on the recommendations module: an update-policy copy and a query
     * reset to count 500 starting at index 0. The answer is wrapped in a CommunityResult.
     */
    public override fun invalidateCachedUserRecommendationIds(recommendationsQuery: UserRecommendationsQuery): BaseRequest<CommunityResult<IdListResponse>> {
        val cachingOptionsForUpdate = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

        return oa.community()
            .recommendations()
            .mutate(newCachingOptions = cachingOptionsForUpdate, clearDataSources = true)
            .findIds(
                recommendationsQuery
                    .newBuilder()
                    .count(500)
                    .startIndex(0)
                    .build()
            )
    }

    /**
     * Works with or without a session, because createOptionalSessionBasedRequest may hand the
     * lambda a null session. Both branches clear data sources and use defaultCachingOptions.
     */
    public override fun track(aspects: List<ContentReachAspect>): BaseRequest<Boolean> {
        return createOptionalSessionBasedRequest(oa) { session ->
            if (session != null) {
                // With a session, the token headers and an empty mutable map are applied
                // positionally before the caching options, so the tracked aspects are sent with
                // the user's token.
                oa
                    .contentReach()
                    .mutate(
                        createHeaders(session.token),
                        mutableMapOf(),
                        defaultCachingOptions,
                        clearDataSources = true
                    )
                    .track(aspects)
            } else {
                // Without a session, only the caching options and clearDataSources are set, so no
                // user token headers are attached by this call.
                oa
                    .contentReach()
                    .mutate(
                        newCachingOptions = defaultCachingOptions,
                        clearDataSources = true
                    )
                    .track(aspects)
            }
        }
    }

    /**
     * Loads [OoiDetailed] objects for the given ids with the user's session.
     */
    public override fun loadOois(ids: List<String>): BaseRequest<CommunityResult<List<OoiDetailed>>> {
        // Passes false for editable, so the contents module is mutated with null as its second
        // argument instead of an empty map. loadOoiSnippets does the same.
        return loadOoisWithToken(false, ids) { contentsModule, idList ->
            contentsModule.loadOois(idList)
        }
    }

    /**
     * Loads [OoiSnippet] objects for the given ids with the user's session.
     */
    public override fun loadOoiSnippets(ids: List<String>): BaseRequest<CommunityResult<List<OoiSnippet>>> {
        return loadOoisWithToken(false, ids) { contentsModule, idList ->
            contentsModule.loadOoiSnippets(idList)
        }
    }

    /**
     * Public entry for id listing by OoiType. It only converts the type to mRawValue and calls the
     * String overload, which the non-OoiType lists (starred, purchase, offlinemap) also use.
     */
    public fun loadIds(type: OoiType): BaseRequest<CommunityResult<IdListAnswer>> {
        return loadIds(type.mRawValue)
    }

    /**
     * The shared id-list request for both overloads. It runs createLoadIdsRequest with the session
     * token and decodes the answer as CommunityResult<IdListAnswer>.
     */
    private fun loadIds(type: String): BaseRequest<CommunityResult<IdListAnswer>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createLoadIdsRequest(type, session.token),
                    object : TypeReference<CommunityResult<IdListAnswer>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Internal shorthand used by all typed loaders. It always selects the editable path.
     */
    internal fun <T> loadOoisWithToken(
        ids: List<String>,
        provider: OoiRequestProvider<T>
    ): BaseRequest<CommunityResult<List<T>>> {
        return loadOoisWithToken(true, ids, provider)
    }

    /**
     * The contents module is re-created on each run of the lambda from the current session's
     * headers, so a later token change is picked up the next time the request is built.
     */
    private fun <T> loadOoisWithToken(
        editable: Boolean,
        ids: List<String>,
        provider: OoiRequestProvider<T>
    ): BaseRequest<CommunityResult<List<T>>> {
        return createSessionBasedRequest(oa) { session ->
            val headers = RequestFactory.createHeaders(session.token)
            // editable selects the second mutate argument: an empty mutable map when true, null
            // when false. The headers, default caching options and true are the same in both
            // branches.
            val module = if (editable)
                oa.contents().mutate(headers, mutableMapOf(), defaultCachingOptions, true)
            else
                oa.contents().mutate(headers, null, defaultCachingOptions, true)

            // The provider decides which contents call to make, and the BaseRequest it returns is
            // used as the lambda's result without going through createBaseRequest.
            provider.provideRequest(module, ids)
        }
    }

    /**
     * A fun interface, so callers can pass a lambda taking the mutated ContentsModule and the id
     * list. It returns a plain BaseRequest<List<T>> for that contents call.
     */
    internal fun interface OoiRequestProvider<T> {

        /**
         * Receives the already-mutated module, so any load made through it carries the user's
         * headers and caching options.
         */
        fun provideRequest(contentsModule: ContentsModule, ids: List<String>): BaseRequest<List<T>>
    }

    /**
     * Public and shared by every typed delete. The Boolean answer is decoded from the response of
     * a DELETE on <raw type>/<id>.
     */
    public fun deleteContentRequest(type: OoiType, id: String): BaseRequest<CommunityResult<Boolean>> {
        return createSessionBasedRequest(oa) { session ->
            createSingleResultRequest(
                createBaseRequest(
                    createDeleteContentRequest(type, id, session.token),
                    object : TypeReference<CommunityResult<Boolean>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    private fun createLoadIdsRequest(type: String, userToken: String): Request {
        // Builds sync/user/content?type=<type>&count=20000. No start index is sent, so one call
        // asks for at most ID_REQUEST_MAX_SIZE ids.
        val builder = getBaseUriBuilder()
            .appendPath("sync")
            .appendPath("user")
            .appendPath("content")
            .appendQueryParameter("type", type)
            .appendQueryParameter("count", ID_REQUEST_MAX_SIZE.toString())

        return createHttpGet(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * The ids are joined by UriBuilder.joinTokens with a comma separator and appended as one final
     * path segment, so the whole id list goes in a single GET.
     */
    internal fun createLoadOfflineMapsRequest(ids: List<String>, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("profile")
            .appendPath("offlinemap")
            .appendPath(UriBuilder.joinTokens(",", ids))

        return createHttpGet(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Has no body of its own and reuses the PUT builder, so create and update produce identical
     * requests.
     */
    private fun createPostOfflineMapRequest(json: ObjectNode, userToken: String): Request {
        return createPutOfflineMapRequest(json, userToken)
    }

    /**
     * Puts the single offline map into a one-element array from the shared mapper and sends it
     * with PUT to user/profile/offlinemap, without an id segment.
     */
    private fun createPutOfflineMapRequest(json: ObjectNode, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("profile")
            .appendPath("offlinemap")

        val arrayJson = ObjectMappers.getSharedMapper().createArrayNode()
            .add(json)

        return createHttpPut(builder, RequestFactory.createHeaders(userToken), arrayJson)
    }

    /**
     * The id is the last path segment after user/profile/offlinemap, and the DELETE carries no
     * body.
     */
    private fun createDeleteOfflineMapRequest(id: String, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("profile")
            .appendPath("offlinemap")
            .appendPath(id)

        return createHttpDelete(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Joins the ids the same way as createLoadOfflineMapsRequest, but under sync/ooi/content
     * instead of the profile path.
     */
    internal fun createLoadTimestampsRequest(ids: List<String>, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath("sync")
            .appendPath("ooi")
            .appendPath("content")
            .appendPath(UriBuilder.joinTokens(",", ids))

        return createHttpGet(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * The path has just the raw type and the id. No sync or user prefix is added, matching the PUT
     * and POST content builders.
     */
    private fun createDeleteContentRequest(type: OoiType, id: String, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(id)

        return createHttpDelete(builder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Public so it can be used outside this class. It sends the given ObjectNode as the PUT body
     * to <raw type>/<id> without wrapping it in an array.
     */
    public fun createPutContentRequest(type: OoiType, id: String, json: ObjectNode, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(id)

        return createHttpPut(builder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * POST to the bare type segment. The new object's id is not part of the path, so the path
     * depends only on the type.
     */
    public fun createPostContentRequest(type: OoiType, json: ObjectNode, userToken: String): Request {
        val builder = getBaseUriBuilder()
            .appendPath(type.mRawValue)

        return createHttpPost(builder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * A getter rather than a stored value, so each access builds a fresh CachingOptions with the
     * UPDATE policy and maxStale -1. It overrides the options from BaseApi for every call here
     * that passes defaultCachingOptions.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()
    }

    /**
     * Holds the single constant sent as the count parameter of every id-list request built by
     * createLoadIdsRequest.
     */
    companion object {

        /**
         * The maximal number of IDs requested at once.
         */
        private const val ID_REQUEST_MAX_SIZE = 20000
    }
}
