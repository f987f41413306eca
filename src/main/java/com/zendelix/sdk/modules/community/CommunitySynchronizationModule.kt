/*
 * Declares the synchronization calls for community data. For most object kinds (POIs, tours,
 * tracks, gastronomies, social groups, baskets, comments, conditions, images, offline maps,
 * challenges) there is a call for the id list and a call that loads objects by an id list, plus
 * write calls that send a Jackson ObjectNode. Every call returns a BaseRequest, and most wrap
 * their payload in CommunityResult. Create and update calls mostly answer with a SyncAnswer of the
 * written type. The module also holds tracking, profile and cache-invalidation calls.
 */
package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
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

public interface CommunitySynchronizationModule : BaseModule {

    /**
     * The frontend may notify the backend that content has been displayed to the user (tracking).
     * The aspect list should describe the ways the content was included
     * or displayed in the frontend.
     */
    public fun track(aspects: List<ContentReachAspect>): BaseRequest<Boolean>

    /**
     * Create calls take the full object as JSON with no id, and the answer is a SyncAnswer of Poi
     * inside CommunityResult rather than a plain Poi.
     */
    public fun createPoi(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Poi>>>

    /**
     * Update takes the target id apart from the JSON body and answers in the same SyncAnswer shape
     * as createPoi.
     */
    public fun updatePoi(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Poi>>>

    /**
     * Delete needs only the id and reports a Boolean in CommunityResult rather than the removed
     * object; the tour, track, gastronomy, social group, offline map, basket, comment and
     * condition deletes have the same shape.
     */
    public fun deletePoi(id: String): BaseRequest<CommunityResult<Boolean>>

    public fun createTour(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Tour>>>

    public fun updateTour(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Tour>>>

    public fun deleteTour(id: String): BaseRequest<CommunityResult<Boolean>>

    public fun createTrack(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<Track>>>

    public fun updateTrack(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Track>>>

    public fun deleteTrack(id: String): BaseRequest<CommunityResult<Boolean>>

    /**
     * Reports the newly achieved POIs of a challenge participant
     */
    public fun updatePoiChallengeProgress(
        challengeParticipantId: String,
        newlyAchievedPoisAsJson: ArrayNode
    ): BaseRequest<CommunityResult<ChallengeParticipant>>

    /**
     * The profile call takes no id, unlike the other load calls, which take an id list.
     */
    public fun loadProfile(): BaseRequest<CommunityResult<User>>

    /**
     * The profile timestamp comes back as an IdListAnswer, the same type the id-list calls return,
     * and not as a User.
     */
    public fun loadProfileTimestamp(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Updating the profile takes JSON only, with no id, and answers with a SyncAnswer of User.
     */
    public fun updateProfile(json: ObjectNode): BaseRequest<CommunityResult<SyncAnswer<User>>>

    /**
     * @param ids
     */
    public fun loadOois(ids: List<String>): BaseRequest<CommunityResult<List<OoiDetailed>>>

    /**
     * @param ids
     */
    public fun loadOoiSnippets(ids: List<String>): BaseRequest<CommunityResult<List<OoiSnippet>>>

    /**
     * Loads the timestamps of the objects with the given ids
     *
     * @param ids
     */
    public fun loadTimestamps(ids: List<String>): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Loads social groups by a list of id strings; loadSocialGroupIds is the matching call that
     * returns an IdListAnswer.
     */
    public fun loadSocialGroups(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<SocialGroup>>>

    /**
     * Return a list of IDs of all of the current user's social groups.
     */
    public fun loadSocialGroupIds(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Gastronomies have the full set of calls: load by ids, id list, create, update and delete.
     */
    public fun loadGastronomies(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Gastronomy>>>

    public fun loadGastronomyIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun createGastronomy(
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>>

    public fun updateGastronomy(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>>

    public fun deleteGastronomy(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * Creating a social group answers with a SyncAnswer of SocialGroup; the invite, join and leave
     * calls below deal with membership.
     */
    public fun createSocialGroup(
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<SocialGroup>>>

    public fun updateSocialGroup(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<SocialGroup>>>

    public fun deleteSocialGroup(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * Invitation takes the group id and a list of participant ids in one call and reports a single
     * Boolean for the whole call.
     */
    public fun inviteToSocialGroup(
        groupId: String,
        participantIds: List<String>
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * Each membership call from here to leaveSocialGroup takes a single id string and reports a
     * Boolean in CommunityResult.
     */
    public fun acceptInvitationToSocialGroup(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    public fun rejectInvitationToSocialGroup(
        groupId: String
    ): BaseRequest<CommunityResult<Boolean>>

    public fun requestAccessToSocialGroup(
        groupId: String
    ): BaseRequest<CommunityResult<Boolean>>

    public fun joinSocialGroup(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    public fun leaveSocialGroup(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * Creates a document attached to the ooi with the given id
     */
    public fun createDocument(
        ooiId: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Document>>>

    /**
     * Creates an image attached to the ooi with the given id
     */
    public fun createImage(
        ooiId: String?,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Image>>>

    /**
     * Unlike the other deletes, removing an image answers with a SyncAnswer of Image rather than a
     * Boolean, and it takes both the owning ooi id, which may be null, and the image id.
     */
    public fun deleteImage(
        ooiId: String?,
        imageId: String
    ): BaseRequest<CommunityResult<SyncAnswer<Image>>>

    /**
     * As in deleteImage, ooiId is nullable while imageId is required; the result is a SyncAnswer
     * of Image.
     */
    public fun updateImage(
        ooiId: String?,
        imageId: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Image>>>

    public fun loadOfflineMaps(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<OfflineMap>>>

    public fun loadOfflineMapIds(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Offline map writes report only a Boolean, so unlike the other create calls no SyncAnswer
     * comes back.
     */
    public fun createOfflineMap(
        json: ObjectNode
    ): BaseRequest<CommunityResult<Boolean>>

    public fun updateOfflineMap(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<Boolean>>

    public fun deleteOfflineMap(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    public fun loadPois(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Poi>>>

    public fun loadPoiIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadBaskets(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Basket>>>

    public fun loadBasketIds(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Starred basket ids are fetched by their own call, apart from loadBasketIds.
     */
    public fun loadStarredBasketIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadTours(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Tour>>>

    public fun loadTourIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadTracks(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Track>>>

    public fun loadTrackIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadComments(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Comment>>>

    public fun loadCommentIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadConditions(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Condition>>>

    public fun loadConditionIds(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Images can be loaded by an id list on their own, without the ooi id that the image write
     * calls take.
     */
    public fun loadImages(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Image>>>

    public fun loadImageIds(): BaseRequest<CommunityResult<IdListAnswer>>

    /**
     * Challenges are loaded here by an explicit id list, with the result inside CommunityResult.
     */
    public fun loadChallenges(
        ids: List<String>
    ): BaseRequest<CommunityResult<List<Challenge>>>

    public fun loadChallengeIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun loadPurchaseIds(): BaseRequest<CommunityResult<IdListAnswer>>

    public fun createBasket(
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Basket>>>

    /**
     * Starring and unstarring answer with an IdListAnswer instead of a Boolean or SyncAnswer.
     */
    public fun starBasket(
        id: String
    ): BaseRequest<CommunityResult<IdListAnswer>>

    public fun unstarBasket(
        id: String
    ): BaseRequest<CommunityResult<IdListAnswer>>

    public fun updateBasket(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Basket>>>

    public fun deleteBasket(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * Comments and conditions follow the same pattern as POIs: JSON for create, id plus JSON for
     * update, and id only for delete.
     */
    public fun createComment(
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Comment>>>

    public fun updateComment(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Comment>>>

    public fun deleteComment(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    public fun createCondition(
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Condition>>>

    public fun updateCondition(
        id: String,
        json: ObjectNode
    ): BaseRequest<CommunityResult<SyncAnswer<Condition>>>

    public fun deleteCondition(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * Signing up to a challenge answers with the Challenge itself, while leaving it answers only
     * with a Boolean.
     */
    public fun signupChallenge(
        id: String
    ): BaseRequest<CommunityResult<Challenge>>

    public fun leaveChallenge(
        id: String
    ): BaseRequest<CommunityResult<Boolean>>

    /**
     * Invalidates the cached user recommendation ids for the given query
     */
    public fun invalidateCachedUserRecommendationIds(
        recommendationsQuery: UserRecommendationsQuery
    ): BaseRequest<CommunityResult<IdListResponse>>

    /**
     * Invalidates the cached related content ids of the given ooi
     */
    public fun invalidateCachedRelatedContentIds(
        ooiId: String,
        relatedQuery: RelatedQuery
    ): BaseRequest<IdListResponse>

    /**
     * Invalidates the cached ooi with the given id
     *
     * @param ooiId
     */
    public fun invalidateCachedOoi(ooiId: String): BaseRequest<OoiDetailed>

    /**
     * Invalidates the cached ooi with the given id and type
     *
     * @param ooiId
     * @param ooiType
     */
    public fun invalidateCachedOoiWithType(ooiId: String, ooiType: OoiType): BaseRequest<OoiDetailed>
}
