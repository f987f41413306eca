/*
 * Keeps the user's challenge sign-ups and point-of-interest progress in the local sync store and
 * reconciles them with the community synchronization API. Local changes go through the sync
 * engine: signup stores a copy carrying a fresh local id and a ChallengeParticipant, tryPoiCheckin
 * appends newly achieved entries to stored copies, and leave relies on the base delete. The
 * protected overrides are the server side of that sync: they turn pending objects into signup,
 * progress-update and leave calls and fold the server's answers back in as ResultObjects. Generic
 * create, update and newItem are refused, so signup is the only path this class offers for adding
 * a challenge. Read paths page through ids from loadIds and fetch the objects through the contents
 * API.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.ChallengeNewlyAchieved;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.extensions.MapTileExtensionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Repository} implementation for {@link Challenge} objects.
 */
public class ChallengesRepository extends Repository<Challenge> {

    /**
     * Registers under Type.CHALLENGES; that type's mIdentifier prefixes every log line this class
     * writes.
     */
    protected ChallengesRepository(@NonNull OAX oa, @NonNull Logger logger) {
        super(oa, Type.CHALLENGES, logger);
    }

    @Override
    protected Class<Challenge> getObjectClass() {
        return Challenge.class;
    }

    @Override
    protected boolean supportsImages() {
        return false;
    }

    /**
     * Always throws an {@link UnsupportedOperationException}.
     */
    @Nullable
    @Override
    public Challenge newItem(@Nullable Bundle bundle) {
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    /**
     * Always throws an {@link UnsupportedOperationException}.
     */
    @NonNull
    @Override
    public BaseRequest<Challenge> create(@Nullable Challenge object) {
        // Logs the refused call with the repository type before throwing; createBlocking and
        // update do the same, while newItem and updateBlocking throw without logging.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /**
     * Always throws an {@link UnsupportedOperationException}.
     */
    @Nullable
    @Override
    protected Challenge createBlocking(@Nullable Challenge object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "createBlocking() is not available for this repository");
        throw new UnsupportedOperationException("createBlocking() is not available for this repository");
    }

    /**
     * Always throws an {@link UnsupportedOperationException}.
     */
    @NonNull
    @Override
    public BaseRequest<Challenge> update(@Nullable Challenge object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * Always throws an {@link UnsupportedOperationException}.
     */
    @Nullable
    @Override
    protected Challenge updateBlocking(@Nullable Challenge object) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * Tries to signup for the challenge of the given {@link ChallengeSnippet}. The full {@link Challenge} is loaded first and then
     * signed up via {@link #signup(Challenge)}.
     *
     * @param challengeSnippet Challenge which the user wants to signup.
     * @return a {@link BaseRequest} resolving to true if the signup was stored.
     */
    @NonNull
    public BaseRequest<Boolean> signup(@NonNull ChallengeSnippet challengeSnippet) {
        // A missing backend id, an id that SyncUtils classifies as local, or an invalid snippet
        // resolves to false at once, without loading anything.
        String backendId = SyncUtils.getBackendId(challengeSnippet);
        if (backendId == null || SyncUtils.isLocalId(backendId) || !challengeSnippet.isValid()) {
            return new ResultRequest<>(false);
        }

        // The full challenge is needed because the participant built in signup copies its goal. A
        // null request and a null loaded challenge both end as false.
        BaseRequest<Challenge> challengeRequest = getOA().contents().loadChallenge(challengeSnippet.getId());

        return challengeRequest != null
            ? new ChainedOptionalRequest<Challenge, Boolean>(challengeRequest) {
            @Nullable
            @Override
            public BaseRequest<Boolean> with(@Nullable Challenge result) {
                return result != null
                    ? signup(result)
                    : new ResultRequest<>(false);
            }
        }
            : new ResultRequest<>(false);
    }

    /**
     * Tries to signup for a challenge. A local copy of the {@link Challenge} with a new {@link ChallengeParticipant} is created and
     * synced later.
     *
     * @param challenge Challenge which the user wants to signup.
     * @return a {@link BaseRequest} resolving to true if the signup was stored.
     */
    @NonNull
    public BaseRequest<Boolean> signup(@NonNull Challenge challenge) {
        String backendId = SyncUtils.getBackendId(challenge);
        if (backendId == null || SyncUtils.isLocalId(backendId) || !challenge.isValid()) {
            return new ResultRequest<>(false);
        }

        // The fresh local id is stored on the copy under "localId", and later store updates
        // address the object by it. The backend id stays in "id", where createObjectOnServer reads
        // it.
        String localId = getSyncEngine().generateId();

        // Records the joined challenge's backend id, copies its goal and stamps the signup time
        // with the current ISO-8601 timestamp.
        ChallengeParticipant challengeParticipant = ChallengeParticipant.builder()
            .challengeId(backendId)
            .goal(challenge.getGoal())
            .signupDateTime(TimestampUtils.iso8601Timestamp())
            .build();

        // The id is set explicitly to the resolved backend id because createObjectOnServer reads
        // the challenge id from the pending object's "id" field.
        Challenge fixedChallenge = challenge
            .newBuilder()
            .id(backendId)
            .set("localId", localId)
            .challengeParticipant(challengeParticipant)
            .build();

        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": " + "Signing-up for Challenge with Backend-ID " + backendId + " (Local-ID " + localId + ")");

        // The store work runs inside the block helper. Returning null from this lambda turns both
        // an existing entry for this backend id (already signed up, so no duplicate is stored) and
        // a rejected create into false.
        final BaseRequest<Challenge> challengeRequest = getOA().util().block(() -> {
            // Already signed up
            if (getSyncEngine().containsBackendId(backendId)) return null;

            // Passes a fixed 1000 (one second in milliseconds) to the timestamp helper instead of
            // using the no-argument form used elsewhere in this class, so every local signup gets
            // the same last-modified value.
            String lastModifiedAt = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1));

            // The create takes null as its first argument plus the full and snippet JSON of the
            // copy; a null result means nothing was stored.
            ObjectNode result = getSyncEngine().create(null, getDbJson().asJson(fixedChallenge), getDbJson().asSnippetJson(fixedChallenge),
                lastModifiedAt);

            if (result != null) {
                // Only after a successful store write is the cached id list refreshed and a create
                // broadcast with both ids sent; then the stored JSON is parsed back into a
                // Challenge.
                refreshCachedIds();
                sendCreateBroadcast(localId, backendId);
                return getDbJson().fromJson(result, getObjectClass());
            }

            return null;
        });

        return new TransformOptionalRequest<Challenge, Boolean>(challengeRequest) {
            @Nullable
            @Override
            public Boolean to(@Nullable Challenge result) {
                // True only when the store returned a created object.
                return result != null;
            }
        };
    }

    /**
     * Tries to leave the already signed up {@link Challenge}.
     *
     * @param challenge Challenge which the user wants to leave.
     * @return {@link BaseRequest}
     */
    @NonNull
    public BaseRequest<Boolean> leave(@NonNull Challenge challenge) {
        // deleteObjectOnServer is where a deletion becomes the leave call on the server. A null
        // request or a null deleted object resolves to false.
        BaseRequest<Challenge> request = delete(challenge);
        return request != null ? new ChainedOptionalRequest<Challenge, Boolean>(request) {
            @Nullable
            @Override
            public BaseRequest<Boolean> with(@Nullable Challenge result) {
                return new ResultRequest<>(result != null);
            }
        } : new ResultRequest<>(false);
    }

    /**
     * Returns challenge snippets for the given query.
     *
     * @param query The query object with paging and search parameters.
     * @return A pager request.
     */
    @NonNull
    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull ChallengesRepositoryQuery query) {
        return loadChallengeSnippets(query, null);
    }

    /**
     * Returns challenges for the given query.
     *
     * @param query The query object with paging and search parameters.
     * @return A pager request.
     */
    @NonNull
    public PageableRequest<Challenge> loadChallenges(@NonNull ChallengesRepositoryQuery query) {
        return loadChallenges(query, null);
    }

    /**
     * Returns challenge snippets for the given query.
     * <p>
     * The snippets are loaded via the contents API.
     *
     * @param query        The query object with paging and search parameters.
     * @param cachingInfos A optional CachingOptions object to override the default caching info.
     * @return A pager request.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(
        @NonNull ChallengesRepositoryQuery query,
        @Nullable CachingOptions cachingInfos) {
        // The pager covers query.mCount items. For each page it first fetches ids through loadIds
        // on a block query for that limit and offset, then loads the snippets for those ids
        // through the contents API, using the same caching options in both steps.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            (ids) -> getOA().contents().loadChallengeSnippets(ids, cachingInfos),
            (limit, offset) -> loadIds(query.newBlockQuery(limit, offset), cachingInfos)
        );
    }

    /**
     * Returns challenges for the given query.
     *
     * @param query        The query object with paging and search parameters.
     * @param cachingInfos A optional CachingOptions object to override the default caching info.
     * @return A pager request.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public PageableRequest<Challenge> loadChallenges(@NonNull ChallengesRepositoryQuery query, @Nullable CachingOptions cachingInfos) {
        // Same paging scheme as loadChallengeSnippets, but the second step loads full Challenge
        // objects.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            (ids) -> getOA().contents().loadChallenges(ids, cachingInfos),
            (limit, offset) -> loadIds(query.newBlockQuery(limit, offset), cachingInfos)
        );
    }

    /**
     * Tries to add new achieved pois to the progress of each given {@link Challenge}.
     *
     * @param challengePoisPairs Pairs of a {@link Challenge} and the {@link OoiSnippet}s to check in.
     * @param apiLocation        The location which gets mapped to Rloc.
     * @return a {@link BaseRequest} resolving to the first updated {@link Challenge}, or null.
     */
    @NonNull
    public BaseRequest<Challenge> tryPoiCheckin(
        @NonNull List<Pair<Challenge, List<OoiSnippet>>> challengePoisPairs,
        @NonNull ApiLocation apiLocation) {
        // Empty input resolves to a null challenge immediately, without touching the sync engine.
        if (challengePoisPairs == null || challengePoisPairs.isEmpty()) {
            return new ResultRequest<>((Challenge) null);
        }

        // First pass: collects the backend ids of usable challenges (id present, not local,
        // challenge valid) so they can be mapped to local ids in one store call.
        List<String> ids = new ArrayList<>();

        for (Pair<Challenge, List<OoiSnippet>> pair : challengePoisPairs) {
            String backendId = SyncUtils.getBackendId(pair.first);

            if (backendId != null && !SyncUtils.isLocalId(backendId) && pair.first.isValid()) {
                ids.add(backendId);
            }
        }

        // Runs in the block helper; the returned map is keyed by backend id.
        BaseRequest<Map<String, String>> mapBackendIdsToLocalIds = getOA().util().block(() -> {
            return getSyncEngine().mapBackendIdsToLocalIds(ids);
        });

        return new ChainedRequest<Map<String, String>, Challenge>(mapBackendIdsToLocalIds) {
            @NonNull
            @Override
            public BaseRequest<Challenge> with(@NonNull Map<String, String> localIds) {
                // Second pass, with the same filter as the first. A challenge that already carries
                // a local id is kept as is; otherwise its mapped local id is set on a copy, and a
                // challenge absent from the map is dropped. Example: pairs for "b1" (no local id,
                // map has b1→l1), "b2" (not in map) and one already holding local id "l7" yield
                // two pairs: b1 with localId l1, and the l7 one.
                List<Pair<Challenge, List<OoiSnippet>>> pairList = new ArrayList<>();

                for (Pair<Challenge, List<OoiSnippet>> pair : challengePoisPairs) {
                    String backendId = SyncUtils.getBackendId(pair.first);

                    if (backendId != null && !SyncUtils.isLocalId(backendId) && pair.first.isValid()) {
                        if (null != SyncUtils.getLocalId(pair.first)) {
                            pairList.add(new Pair<>(pair.first, pair.second));
                        } else {
                            String localId = localIds.get(backendId);

                            if (localId != null) {
                                pairList.add(new Pair<>(pair.first
                                    .newBuilder()
                                    .id(backendId)
                                    .set("localId", localId)
                                    .build(), pair.second));
                            }
                        }
                    }
                }

                // Only these filtered pairs reach poiCheckin, so each challenge updated there has
                // a local id to address.
                return poiCheckin(pairList, apiLocation);
            }
        };
    }

    @NonNull
    private BaseRequest<Challenge> poiCheckin(
        @NonNull List<Pair<Challenge, List<OoiSnippet>>> challengePoisPairs,
        @NonNull ApiLocation apiLocation) {
        // One store update request is built per challenge that gains at least one valid newly
        // achieved entry.
        List<BaseRequest<Challenge>> updateChallengesRequestList = new ArrayList<>();
        for (Pair<Challenge, List<OoiSnippet>> pair : challengePoisPairs) {
            List<ChallengeNewlyAchieved> newlyAchievedList = new ArrayList<>();

            for (OoiSnippet ooiSnippet : pair.second) {
                // Each POI becomes an entry with its id, raw type value and the Rloc of the given
                // location as a string; all entries of one call share that visited location.
                ChallengeNewlyAchieved newlyAchieved = ChallengeNewlyAchieved.builder()
                    .id(ooiSnippet.getId())
                    .type(ooiSnippet.getType().mRawValue)
                    .visitedLocation(String.valueOf(MapTileExtensionsKt.getRloc(apiLocation)))
                    .build();

                // Invalid entries are dropped silently; a challenge whose POIs all drop gets no
                // update at all.
                if (newlyAchieved.isValid()) {
                    newlyAchievedList.add(newlyAchieved);
                }
            }

            if (newlyAchievedList.isEmpty()) continue;

            // Copies the challenge with two changes: the meta timestamp's lastModifiedAt set to
            // now, and the participant's progress with the new entries appended through
            // addToNewlyAchieved. The builders carry over all other fields.
            Challenge challenge = pair.first
                .newBuilder()
                .meta(pair.first
                    .getMeta()
                    .newBuilder()
                    .timestamp(pair.first
                        .getMeta()
                        .getTimestamp()
                        .newBuilder()
                        .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                        .build())
                    .build())
                .challengeParticipant(pair.first
                    .getChallengeParticipant()
                    .newBuilder()
                    .progress(pair.first
                        .getChallengeParticipant()
                        .getProgress()
                        .newBuilder()
                        .addToNewlyAchieved(newlyAchievedList)
                        .build())
                    .build())
                .build();

            // Each update runs in the block helper and is keyed by the challenge's local id. A
            // non-null store result is parsed and announced with an update broadcast carrying both
            // ids. The newlyAchieved list stored here is what updateObjectOnServer later sends.
            updateChallengesRequestList.add(getOA().util().block(() -> {
                ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(challenge), getDbJson().asJson(challenge),
                    getDbJson().asSnippetJson(challenge));
                Challenge updatedChallenge = result != null ? getDbJson().fromJson(result, getObjectClass()) : null;
                if (updatedChallenge != null) {
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedChallenge), SyncUtils.getBackendId(updatedChallenge));
                }
                return updatedChallenge;
            }));
        }

        BaseRequest<List<Challenge>> iterativeRequest = getOA().util().iterativeResults(updateChallengesRequestList);

        return new TransformOptionalRequest<List<Challenge>, Challenge>(iterativeRequest) {
            @Nullable
            @Override
            public Challenge to(@Nullable List<Challenge> result) {
                // Only the first updated challenge is returned. A null or empty list, for example
                // when no POI was valid, resolves to null.
                return result != null && result.size() > 0 ? result.get(0) : null;
            }
        };
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Blocks on the community synchronization id list. Outcomes: data present means success, a
        // NOT_LOGGED_IN error returns that error, and anything else, including a null response,
        // becomes NETWORK_ERROR.
        CommunityResult<IdListAnswer> idListAnswerResponse = getOA().communityX().synchronization().loadChallengeIds().sync();

        if (idListAnswerResponse != null && idListAnswerResponse.getData() != null) {
            IdListAnswer answer = idListAnswerResponse.getData();

            List<ResultIdObject> resultIdObjects = new ArrayList<>();
            for (IdObject idObject : answer.getContents()) {
                String modifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // Ids without a last-modified time still enter the list, with the fixed marker
                // "missing_timestamp" standing in for a timestamp.
                if (modifiedAt == null) {
                    modifiedAt = "missing_timestamp";
                }

                resultIdObjects.add(new ResultIdObject(idObject.getId(), modifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": " + "fetchAllIds(): loaded " + resultIdObjects.size() + " ids (ids = " + convertIdList(resultIdObjects) + ")");

            // An empty contents list still counts as success here, a case
            // allowEmptyIdListFromServer below permits.
            return new SyncData<>(resultIdObjects, null);
        } else if (idListAnswerResponse != null &&
            idListAnswerResponse.getError() != null &&
            idListAnswerResponse.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return true;
    }

    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @NonNull List<ObjectNode> inPendingSyncObjects) {
        // Returns null for every tag, id and pending list without inspecting them.
        return null;
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> notSyncedIds) {
        // Fetches only the ids not yet synced, blocking on the call; it has the same three-way
        // outcome as fetchAllIds.
        CommunityResult<List<Challenge>> challengeListResponse = getOA().communityX().synchronization().loadChallenges(notSyncedIds).sync();

        if (challengeListResponse != null && challengeListResponse.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();
            for (Challenge challenge : challengeListResponse.getData()) {
                // Each server challenge becomes a ResultObject keyed by its server id, holding the
                // full and snippet JSON and the meta last-modified time.
                resultObjects.add(new ResultObject(
                    challenge.getId(),
                    getDbJson().asJson(challenge),
                    getDbJson().asSnippetJson(challenge),
                    SyncUtils.getMetaLastModifiedAt(challenge)
                ));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": " + "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(notSyncedIds.toArray()) + ")");

            return SyncData.create(resultObjects, null);
        } else if (challengeListResponse != null &&
            challengeListResponse.getError() != null &&
            challengeListResponse.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(notSyncedIds.toArray()) + ")");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(notSyncedIds.toArray()) + ")");
        return SyncData.create(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode inPendingSyncObject) {
        // Leaving is the server form of a delete. Success needs data that is true and no error, so
        // a false answer is handled like any other failure.
        CommunityResult<Boolean> booleanResponse = getOA().communityX().synchronization().leaveChallenge(id).sync();

        if (booleanResponse != null &&
            booleanResponse.getData() != null &&
            booleanResponse.getData() &&
            booleanResponse.getError() == null) {

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": " + "deleteObjectOnServer(id=" + id + "): successfully deleted/left challenge");

            // Clears the cached challenge recommendation ids after a successful leave.
            invalidateCachedObjects();

            // The result carries only the id; its second argument is null.
            DeleteResultObject deleteResultObject = new DeleteResultObject(id, null);

            return SyncData.create(deleteResultObject, null);
        } else if (booleanResponse != null &&
            booleanResponse.getError() != null &&
            booleanResponse.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "deleteObjectOnServer(id=" + id + "): error UNKNOWN_ERROR -> continue");
        // Every failure other than NOT_LOGGED_IN, including a false answer or a null response, is
        // reported as NETWORK_ERROR.
        return SyncData.create(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected boolean allowEmptyIdListFromServer() {
        // Users are allowed to have zero challenges
        return true;
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode inPendingSyncObject, String localId) {
        // Reads the backend id that signup wrote into "id". Jackson's path gives a missing node
        // for an absent field, and asText(null) then yields null, as it also does for a JSON null.
        String challengeId = inPendingSyncObject.path("id").asText(null);
        if (challengeId == null) {
            // Without an id there is nothing to sign up for, so the object gets
            // CONTINUE_WITH_OBJECT_ERROR rather than a network error.
            return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The signup is sent by challenge id only; the participant data built locally in signup is
        // not part of this request.
        CommunityResult<Challenge> challengeResponse = getOA().communityX().synchronization().signupChallenge(challengeId).sync();

        if (challengeResponse != null &&
            challengeResponse.getData() != null &&
            challengeResponse.getError() == null) {

            // Clears the recommendation id cache after a successful signup, as
            // deleteObjectOnServer does after a leave.
            invalidateCachedObjects();

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": " + "createObjectOnServer(): successfully created/signed up for challenge " + challengeId);

            // The server response replaces the pending local copy and carries the server's
            // last-modified time.
            ResultObject resultObject = new ResultObject(
                challengeId,
                getDbJson().asJson(challengeResponse.getData()),
                getDbJson().asSnippetJson(challengeResponse.getData()),
                SyncUtils.getMetaLastModifiedAt(challengeResponse.getData())
            );

            return SyncData.create(resultObject, null);
        } else if (challengeResponse != null &&
            challengeResponse.getError() != null &&
            challengeResponse.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "createObjectOnServer(): error NOT_LOGGED_IN (id = " + challengeId + ")");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "createObjectOnServer(): error UNKNOWN_ERROR -> continue (id = " + challengeId + ")");
        // Same fallback as deleteObjectOnServer: any other failure maps to NETWORK_ERROR.
        return SyncData.create(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String objectId,
                                                          @NonNull ObjectNode inPendingSyncObject,
                                                          @NonNull List<SyncPatch> originalPatches,
                                                          String localId) {
        // Rebuilds the pending JSON into a Challenge and stops with CONTINUE_WITH_OBJECT_ERROR
        // when SyncUtils.isSyncable rejects it.
        Challenge challenge = getDbJson().fromJson(inPendingSyncObject, Challenge.class);
        if (!SyncUtils.isSyncable(challenge)) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": " + "updateObjectOnServer(id=" + objectId + "): challenge is not valid: " + inPendingSyncObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        ChallengeParticipant challengeParticipant = challenge.getChallengeParticipant();
        // A pending update without newly achieved entries has nothing to send, so it also gets
        // CONTINUE_WITH_OBJECT_ERROR without a server call.
        if (challengeParticipant.getProgress().getNewlyAchieved() == null ||
            challengeParticipant.getProgress().getNewlyAchieved().isEmpty()) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "updateObjectOnServer(id=" + objectId + "): challenge failed because it has no newlyAchieved: " + inPendingSyncObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Sends the participant's id and the newly achieved entries to the progress endpoint,
        // blocking on the result. The shared validating mapper converts the entries into a JSON
        // array first.
        CommunityResult<ChallengeParticipant> response = getOA().communityX().synchronization().updatePoiChallengeProgress(
            challengeParticipant.getId(),
            ObjectMappers.getSharedValidatingMapper().convertValue(
                challengeParticipant.getProgress().getNewlyAchieved(),
                ArrayNode.class)
        ).sync();

        // Success only needs response data. This method has no NOT_LOGGED_IN branch, so every
        // failure becomes CONTINUE_WITH_OBJECT_ERROR.
        if (response != null && response.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": " + "updateObjectOnServer(id=" + objectId + "): challenge successfully updated");

            // The server's participant replaces the local one, so the locally appended
            // newlyAchieved list is replaced by whatever the server returned, and "localId" is
            // cleared on the result copy.
            Challenge updatedChallenge = challenge
                .newBuilder()
                .challengeParticipant(response.getData())
                .set("localId", null)
                .build();

            ResultObject resultObject = new ResultObject(
                objectId,
                getDbJson().asJson(updatedChallenge),
                getDbJson().asSnippetJson(updatedChallenge),
                SyncUtils.getMetaLastModifiedAt(updatedChallenge)
            );
            return new SyncData<>(resultObject, null);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + "updateObjectOnServer(id=" + objectId + "): challenge update failed");

        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /**
     * Blocks on invalidating the cached user recommendation ids for the CHALLENGES type; it runs
     * after each successful signup or leave on the server.
     */
    private void invalidateCachedObjects() {
        getOA().communityX().synchronization().invalidateCachedUserRecommendationIds(
            UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.CHALLENGES).build()
        ).sync();
    }
}
