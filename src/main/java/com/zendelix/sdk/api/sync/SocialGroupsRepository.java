/*
 * Keeps social groups in step between a local sync store and the server, and queues membership
 * actions to be sent later. createBlocking and updateBlocking stamp meta timestamps, store the
 * JSON through the sync engine and broadcast the change. The fetch, create, update and delete
 * overrides turn server replies into SyncData values carrying either a result or a SyncError code.
 * The join, request, leave, accept, reject and invite methods map local ids to backend ids, queue
 * a FIFO entry named by a ParticipantAction raw value and request a user sync; handleQueue later
 * reads those entries back by the same action string and JSON keys and calls the matching server
 * endpoint.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Repository subclass bound to SocialGroup; the base class drives the sync and calls the protected
 * overrides below, and the public methods add group membership actions on top.
 */
public class SocialGroupsRepository
        extends Repository<SocialGroup> {

    /**
     * Bundle key read by newItem for the new group's title.
     */
    public static final String ARG_TITLE = "title";

    /**
     * JSON key for the participant id array; invite writes it and the INVITE branch of handleQueue
     * reads it back, so both sides must keep the same spelling.
     */
    private static final String PARTICIPANT_ID = "participant_id";

    /**
     * JSON key for the backend group id in every queued membership entry; each queue method writes
     * it and each handleQueue branch reads it.
     */
    private static final String SOCIAL_GROUP_ID = "group_id";

    /**
     * Membership actions whose raw strings serve as the action names of queued FIFO entries, so
     * the string written when queueing is the one handleQueue resolves later. REMOVE has no
     * queueing method and no case in handleQueue, so an entry with that action reaches the default
     * branch.
     */
    enum ParticipantAction {
        ACCEPT("accept"),
        INVITE("invite"),
        JOIN("join"),
        LEAVE("leave"),
        REJECT("reject"),
        REMOVE("remove"),
        REQUEST("request");

        public final String mRawValue;

        ParticipantAction(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear scan with an exact, case-sensitive match on the raw string; returns null for any
         * unknown string, which handleQueue treats as nothing to do.
         */
        @Nullable
        public static ParticipantAction from(@NonNull String value) {
            for (ParticipantAction participantAction : values()) {
                if (participantAction.mRawValue.equals(value)) {
                    return participantAction;
                }
            }

            return null;
        }
    }

    /**
     * Registers this repository under Type.SOCIAL_GROUPS with the base class.
     */
    protected SocialGroupsRepository(OAX oa, Logger logger) {
        super(oa, Type.SOCIAL_GROUPS, logger);
    }

    @Override
    protected Class<SocialGroup> getObjectClass() {
        return SocialGroup.class;
    }

    @UiThread
    @Override
    public SocialGroup newItem(@Nullable Bundle args) {
        // A null Bundle or a missing key both leave the title null.
        String title = args != null ? args.getString(ARG_TITLE) : null;

        // Builds an unsaved group with an id from the sync engine, PRIVATE state and an empty
        // activity list; nothing is stored until createBlocking runs.
        return SocialGroup.builder()
                .id(getSyncEngine().generateId())
                .groupState(GroupState.PRIVATE)
                .activities(Collections.emptyList())
                .title(title)
                .build();
    }

    /**
     * Returns null and stores nothing when SyncUtils.isSyncable rejects the item. Otherwise the
     * item is stored with fresh timestamps, the cached id list is refreshed and a create broadcast
     * with the local and backend ids is sent.
     */
    @Override
    protected SocialGroup createBlocking(SocialGroup item) {
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        SocialGroup output = null;

        // Starting from builders of the existing meta and timestamp keeps their other fields; only
        // the two timestamps below are replaced.
        Meta.Builder meta = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestamp = (item.getMeta() != null && item.getMeta().getTimestamp() != null)
                ? item.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();
        // One timestamp feeds createdAt, lastModifiedAt and the sync engine call, so on a new item
        // all three carry the same value.
        String timestampIso = TimestampUtils.iso8601Timestamp();

        item = item.newBuilder()
                .meta(meta.timestamp(timestamp.createdAt(timestampIso).lastModifiedAt(timestampIso).build()).build())
                .build();

        // The engine returns the stored JSON, or null on failure; a null result leaves output
        // null, so no cache refresh and no broadcast follow.
        ObjectNode result = getSyncEngine().create(
                null,
                getDbJson().asJson(item),
                getDbJson().asSnippetJson(item),
                timestampIso);

        if (result != null) {
            output = getDbJson().fromJson(result, SocialGroup.class);
        }

        // The id cache is refreshed before the broadcast goes out, so the new id is already in the
        // cache when the broadcast is sent.
        if (output != null) {
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(output), SyncUtils.getBackendId(output));
        }

        return output;
    }

    /**
     * Same flow as createBlocking, but keyed by the item's local id and touching only
     * lastModifiedAt. createdAt is carried over from the existing timestamp builder, and the
     * cached id list is not refreshed.
     */
    @Override
    public SocialGroup updateBlocking(SocialGroup item) {
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        SocialGroup output = null;

        Meta.Builder meta = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestamp = (item.getMeta() != null && item.getMeta().getTimestamp() != null)
                ? item.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();

        item = item.newBuilder()
                .meta(meta.timestamp(timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                .build();

        // A null result from the engine leaves output null, and the method returns null without a
        // broadcast.
        ObjectNode result = getSyncEngine().update(
                SyncUtils.getLocalId(item),
                getDbJson().asJson(item),
                getDbJson().asSnippetJson(item));

        if (result != null) {
            output = getDbJson().fromJson(result, SocialGroup.class);
        }

        if (output != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(output), SyncUtils.getBackendId(output));
        }

        return output;
    }

    /**
     * Loads every backend id with its last-modified time. A reply with data gives a list;
     * otherwise NOT_LOGGED_IN is reported only for that exact error, and every other case,
     * including a null reply, becomes NETWORK_ERROR.
     */
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResult<IdListAnswer> remoteIdList = getOA().communityX().synchronization().loadSocialGroupIds().sync();

        SyncData<List<ResultIdObject>> result;

        if (remoteIdList != null && remoteIdList.getData() != null) {
            IdListAnswer answer = remoteIdList.getData();
            List<ResultIdObject> resultIds = new ArrayList<>();

            for (IdObject idObject : answer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // The placeholder string keeps every ResultIdObject's timestamp non-null even when
                // the server sends none.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }

                resultIds.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(), "fetchAllIds(): loaded " + resultIds.size() + " ids");

            result = new SyncData<>(resultIds, null);
        } else {
            // The getError() != null check adds nothing to the equality test; any other error
            // code, or no error with null data, goes to the NETWORK_ERROR branch.
            if (remoteIdList != null && remoteIdList.getError() != null && remoteIdList.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), "fetchAllIds(): error NOT_LOGGED_IN");

                result = new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), "fetchAllIds(): error NETWORK_ERROR");

                result = new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        return result;
    }

    /**
     * Fetches full groups for the given backend ids and wraps each as a ResultObject holding its
     * full JSON, its snippet JSON and its meta lastModifiedAt; errors are classified exactly as in
     * fetchAllIds.
     */
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        CommunityResult<List<SocialGroup>> remoteList = getOA().communityX().synchronization().loadSocialGroups(ids).sync();

        SyncData<List<ResultObject>> result;

        // An empty data list still counts as success and yields an empty result list, not an
        // error.
        if (remoteList != null && remoteList.getData() != null) {
            List<ResultObject> resultValues = new ArrayList<>();

            for (SocialGroup socialGroup : remoteList.getData()) {
                resultValues.add(new ResultObject(
                        socialGroup.getId(),
                        getDbJson().asJson(socialGroup),
                        getDbJson().asSnippetJson(socialGroup),
                        SyncUtils.getMetaLastModifiedAt(socialGroup)));
            }

            getSyncLogger().d(getClass().getSimpleName(), "fetchObjectsFromServer(): loaded " + resultValues.size() + " ids");

            result = SyncData.create(resultValues, null);
        } else {
            if (remoteList != null && remoteList.getError() != null && remoteList.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error NOT_LOGGED_IN");

                result = SyncData.create(null, SyncError.NOT_LOGGED_IN);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error NETWORK_ERROR");

                result = SyncData.create(null, SyncError.NETWORK_ERROR);
            }
        }

        return result;
    }

    /**
     * Deletes one group on the server by backend id; oldItemJson is not read.
     */
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String objectId, ObjectNode oldItemJson) {
        CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteSocialGroup(objectId).sync();

        SyncData<DeleteResultObject> output;

        // Success needs data that is Boolean TRUE; a FALSE reply falls to the error branch and,
        // unless the error is NOT_LOGGED_IN, is reported as NETWORK_ERROR.
        if (result != null && result.getData() != null && result.getData()) {
            getSyncLogger().d(getClass().getSimpleName(), "deleteObjectOnServer(): successfully deleted " + objectId);

            output = new SyncData<>(new DeleteResultObject(objectId, null), null);
        } else {
            if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NOT_LOGGED_IN");

                output = new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NETWORK_ERROR");

                output = new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        return output;
    }

    /**
     * Uploads a locally created group and returns the server's copy for the store. Invalid JSON
     * gives CONTINUE_WITH_OBJECT_ERROR before any network call.
     */
    @Nullable
    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode newJsonObject, String localId) {
        SocialGroup originalSocialGroup = getDbJson().fromJson(newJsonObject, SocialGroup.class);
        // Both an unparseable node and a group SyncUtils.isSyncable rejects take this branch; the
        // JSON is logged in full.
        if (originalSocialGroup == null || !SyncUtils.isSyncable(originalSocialGroup)) {
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): socialGroup is not valid: " + newJsonObject.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Blocking image preparation; its upload images replace the group's own images in the
        // request, and its result methods rebuild the images for the stored copy afterwards.
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), originalSocialGroup);

        Meta.Builder metaBuilder = originalSocialGroup.getMeta() != null ?
                originalSocialGroup.getMeta().newBuilder() :
                Meta.builder();
        // The local id goes into meta externalInfo so the server copy carries a link back to the
        // local record.
        metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(originalSocialGroup)).build());

        // id and localId are cleared so the upload carries no local identifiers; the server's
        // reply supplies the id stored in the ResultObject.
        SocialGroup uploadSocialGroup = originalSocialGroup.newBuilder()
                .id(null)
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .meta(metaBuilder.build())
                .build();
        newJsonObject = SyncUtils.asUploadJson(uploadSocialGroup);

        CommunityResult<SyncAnswer<SocialGroup>> result = getOA().communityX().synchronization().createSocialGroup(newJsonObject).sync();

        SyncData<ResultObject> output;

        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), "createObjectOnServer(): successfully created");

            // Images in the stored result are rebuilt from the original local group, not from the
            // server reply; updateObjectOnServer builds them from the reply instead.
            SocialGroup resultSocialGroup = result.getData().getObject().newBuilder()
                    .images(imageUploadHelper.createResultImages(originalSocialGroup))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(originalSocialGroup))
                    .build();

            ResultObject resultObject = new ResultObject(
                    resultSocialGroup.getId(),
                    getDbJson().asJson(resultSocialGroup),
                    getDbJson().asSnippetJson(resultSocialGroup),
                    SyncUtils.getMetaLastModifiedAt(resultSocialGroup));

            output = new SyncData<>(resultObject, null);
        } else {
            // Error order: a CommunityResult error maps to NOT_LOGGED_IN or else UNKNOWN_ERROR;
            // failing that, an API error list gives CREATE_OR_UPDATE_ON_SERVER_FAILED; anything
            // else, such as a null reply or data with neither object nor errors, gives
            // NETWORK_ERROR. Example: data present, object null, errors non-null, getError() null
            // → CREATE_OR_UPDATE_ON_SERVER_FAILED.
            if (result != null && result.getError() != null) {
                SyncError syncError =
                        result.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

                getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + syncError.name());

                output = new SyncData<>(null, syncError);
            } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
                getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): api error: "
                        + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

                output = new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): network error: NETWORK_ERROR");

                output = new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        return output;
    }

    /**
     * Sends the full group to the server under its backend id; the patches list is not read.
     * Validation and error classification match createObjectOnServer.
     */
    @Nullable
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode newObject, List<SyncPatch> patches, String localId) {
        SocialGroup originalSocialGroup = getDbJson().fromJson(newObject, SocialGroup.class);
        if (originalSocialGroup == null || !SyncUtils.isSyncable(originalSocialGroup)) {
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): socialGroup is not valid: " + newObject.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), originalSocialGroup);

        // externalInfo is cleared here, unlike on create where it holds the local id, so an update
        // never sends it.
        Meta updatedMeta = (originalSocialGroup.getMeta() != null
                ? originalSocialGroup.getMeta().newBuilder()
                : Meta.builder()).externalInfo(null).build();
        // Unlike create, the id is kept; only localId is cleared before building the upload JSON.
        SocialGroup updatedSocialGroup = originalSocialGroup.newBuilder()
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .meta(updatedMeta)
                .build();

        ObjectNode jsonObject = SyncUtils.asUploadJson(updatedSocialGroup);

        CommunityResult<SyncAnswer<SocialGroup>> result = getOA().communityX().synchronization().updateSocialGroup(backendId, jsonObject).sync();

        SyncData<ResultObject> output;

        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): successfully updated");

            // Result images are derived from the server's returned object, so the stored copy
            // follows what the server answered.
            SocialGroup resultSocialGroup = result.getData().getObject().newBuilder()
                    .images(imageUploadHelper.createResultImages(result.getData().getObject()))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(result.getData().getObject()))
                    .build();

            ResultObject resultObject = new ResultObject(
                    resultSocialGroup.getId(),
                    getDbJson().asJson(resultSocialGroup),
                    getDbJson().asSnippetJson(resultSocialGroup),
                    SyncUtils.getMetaLastModifiedAt(resultSocialGroup));

            output = new SyncData<>(resultObject, null);
        } else {
            if (result != null && result.getError() != null) {
                SyncError syncError =
                        result.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

                getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): session error: " + syncError.name());

                output = new SyncData<>(null, syncError);
            } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
                getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): api error: "
                        + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

                output = new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");

                output = new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        return output;
    }

    /**
     * Runs one batch of queued membership entries that share an action. Unknown actions, REMOVE
     * and a malformed INVITE entry return null. Otherwise each entry triggers one server call, and
     * only the reply to the last call is mapped to the return value.
     */
    @Nullable
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String action, List<ObjectNode> objects) {
        // Matches the raw strings written by the queue methods below.
        ParticipantAction participantAction = ParticipantAction.from(action);

        if (participantAction == null) {
            return null;
        }

        // With an empty objects list no call is made, so result stays null and
        // mapResultToSyncError returns NETWORK_ERROR.
        CommunityResult<Boolean> result = null;

        switch (participantAction) {
            case ACCEPT:
                // Each loop pass overwrites result, so a failure on an earlier entry is not
                // reported once a later entry runs.
                for (ObjectNode object : objects) {
                    String groupId = object.get(SOCIAL_GROUP_ID).textValue();
                    result = getOA().communityX().synchronization().acceptInvitationToSocialGroup(groupId).sync();
                }

                break;
            case INVITE:
                for (ObjectNode object : objects) {
                    String groupId = object.get(SOCIAL_GROUP_ID).textValue();

                    // invite always writes an array under this key; any other node type ends the
                    // whole batch with null, even after earlier entries were sent.
                    JsonNode node = object.get(PARTICIPANT_ID);

                    if (!node.isArray()) {
                        return null;
                    }

                    // A fresh mapper reads the JSON array into a List<String> of backend
                    // participant ids.
                    ObjectMapper objectMapper = new ObjectMapper();
                    ObjectReader objectReader = objectMapper.readerFor(new TypeReference<List<String>>() {});

                    List<String> participants;

                    // A read failure prints the stack trace and returns null for the whole batch.
                    try {
                        participants = objectReader.readValue(node);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    result = getOA().communityX().synchronization().inviteToSocialGroup(groupId, participants).sync();
                }

                break;
            case JOIN:
                for (ObjectNode object : objects) {
                    String groupId = object.get(SOCIAL_GROUP_ID).textValue();

                    result = getOA().communityX().synchronization().joinSocialGroup(groupId).sync();
                }

                break;
            case LEAVE:
                for (ObjectNode object : objects) {
                    String groupId = object.get(SOCIAL_GROUP_ID).textValue();

                    result = getOA().communityX().synchronization().leaveSocialGroup(groupId).sync();
                }

                break;
            case REJECT:
                for (ObjectNode object : objects) {
                    String groupId = object.get(SOCIAL_GROUP_ID).textValue();

                    result = getOA().communityX().synchronization().rejectInvitationToSocialGroup(groupId).sync();
                }

                break;
            case REQUEST:
                for (ObjectNode object : objects) {
                    String groupId = object.get(SOCIAL_GROUP_ID).textValue();

                    result = getOA().communityX().synchronization().requestAccessToSocialGroup(groupId).sync();
                }

                break;
            // REMOVE reaches this branch, since no case handles it.
            default:
                return null;
        }

        // Turns the last reply into null for success or a SyncError code.
        return mapResultToSyncError(result);
    }

    /**
     * Loads the {@link SocialGroup}s matching the given query, page by page.
     */
    public PageableRequest<SocialGroup> loadSocialGroups(@NonNull final SocialGroupsRepositoryQuery query,
            @Nullable final CachingOptions cachingOptions) {
        // Chained pager: the id lambda loads each block of ids through loadIds with a block query
        // built from offset and count, then provideRequest loads the groups for that block's ids;
        // query.mCount and cachingOptions are passed through unchanged.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<SocialGroup>() {
                    @Override
                    public BaseRequest<List<SocialGroup>> provideRequest(List<String> blockIds) {
                        return getOA().contents().loadSocialGroups(blockIds, cachingOptions);
                    }
                },
                (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
    }

    /**
     * Loads the {@link SocialGroup}s matching the given query, page by page.
     */
    public PageableRequest<SocialGroup> loadSocialGroups(@NonNull final SocialGroupsRepositoryQuery query) {
        // Same pager with null caching options.
        return loadSocialGroups(query, null);
    }

    /**
     * Maps a Boolean community reply to a queue outcome: null reply → NETWORK_ERROR; NOT_LOGGED_IN
     * → NOT_LOGGED_IN; any other error, null data or FALSE → QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
     * TRUE with no error → null, meaning success.
     */
    private SyncError mapResultToSyncError(CommunityResult<Boolean> result) {
        SyncError syncError;

        if (result == null) {
            syncError = SyncError.NETWORK_ERROR;
        } else if (result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            syncError = SyncError.NOT_LOGGED_IN;
        } else if (result.getError() != null || result.getData() == null || !result.getData()) {
            syncError = SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
        } else {
            syncError = null;
        }

        return syncError;
    }

    /**
     * Queues a JOIN entry for the group and asks for a user-triggered sync; the join request
     * itself is sent later by handleQueue. Must run off the UI thread.
     */
    @SuppressWarnings("JavadocReference")
    @WorkerThread
    public void join(@NonNull final String localId) {
        List<FifoQueueObject> queueObjects = new ArrayList<>();

        // Local-to-backend mapping for the group; the mapping must give exactly one id or nothing
        // is done.
        List<String> ids = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));

        // On a failed mapping the method returns quietly: no queue entry and no sync request.
        if (ids == null || ids.size() != 1) {
            return;
        }

        // Entry body is {group_id: backendId}, the shape every non-INVITE branch of handleQueue
        // reads.
        ObjectNode socialGroupNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
        socialGroupNode.put(SOCIAL_GROUP_ID, ids.get(0));

        // Tag.BEFORE is the queue tag used by every membership method here; handleQueue itself
        // does not read the tag.
        queueObjects.add(new FifoQueueObject(ParticipantAction.JOIN.mRawValue, SyncEngineQueueStore.Tag.BEFORE, socialGroupNode));

        if (!queueObjects.isEmpty()) {
            getSyncEngine().addObjectsToQueue(queueObjects);
        }

        // The sync request is made only after the entry is queued, so that sync run can find the
        // new entry.
        RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
    }

    /**
     * Same steps as join, queuing a REQUEST entry, which handleQueue sends as an access request to
     * the group.
     */
    @SuppressWarnings("JavadocReference")
    @WorkerThread
    public void request(@NonNull final String localId) {
        List<FifoQueueObject> queueObjects = new ArrayList<>();

        List<String> ids = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));

        if (ids == null || ids.size() != 1) {
            return;
        }

        ObjectNode socialGroupNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
        socialGroupNode.put(SOCIAL_GROUP_ID, ids.get(0));

        queueObjects.add(new FifoQueueObject(ParticipantAction.REQUEST.mRawValue, SyncEngineQueueStore.Tag.BEFORE, socialGroupNode));

        if (!queueObjects.isEmpty()) {
            getSyncEngine().addObjectsToQueue(queueObjects);
        }

        RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
    }

    /**
     * Same steps as join, queuing a LEAVE entry for handleQueue's leave call.
     */
    @SuppressWarnings("JavadocReference")
    @WorkerThread
    public void leave(@NonNull final String localId) {
        List<FifoQueueObject> queueObjects = new ArrayList<>();

        List<String> ids = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));

        if (ids == null || ids.size() != 1) {
            return;
        }

        ObjectNode socialGroupNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
        socialGroupNode.put(SOCIAL_GROUP_ID, ids.get(0));

        queueObjects.add(new FifoQueueObject(ParticipantAction.LEAVE.mRawValue, SyncEngineQueueStore.Tag.BEFORE, socialGroupNode));

        if (!queueObjects.isEmpty()) {
            getSyncEngine().addObjectsToQueue(queueObjects);
        }

        RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
    }

    /**
     * Same steps as join, queuing an ACCEPT entry, which handleQueue sends as acceptance of an
     * invitation to the group.
     */
    @SuppressWarnings("JavadocReference")
    @WorkerThread
    public void accept(@NonNull final String localId) {
        List<FifoQueueObject> queueObjects = new ArrayList<>();

        List<String> ids = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));

        if (ids == null || ids.size() != 1) {
            return;
        }

        ObjectNode socialGroupNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
        socialGroupNode.put(SOCIAL_GROUP_ID, ids.get(0));

        queueObjects.add(new FifoQueueObject(ParticipantAction.ACCEPT.mRawValue, SyncEngineQueueStore.Tag.BEFORE, socialGroupNode));

        if (!queueObjects.isEmpty()) {
            getSyncEngine().addObjectsToQueue(queueObjects);
        }

        RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
    }

    /**
     * Same steps as join, queuing a REJECT entry, which handleQueue sends as rejection of an
     * invitation to the group.
     */
    @SuppressWarnings("JavadocReference")
    @WorkerThread
    public void reject(@NonNull final String localId) {
        List<FifoQueueObject> queueObjects = new ArrayList<>();

        List<String> ids = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));

        if (ids == null || ids.size() != 1) {
            return;
        }

        ObjectNode socialGroupNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
        socialGroupNode.put(SOCIAL_GROUP_ID, ids.get(0));

        queueObjects.add(new FifoQueueObject(ParticipantAction.REJECT.mRawValue, SyncEngineQueueStore.Tag.BEFORE, socialGroupNode));

        if (!queueObjects.isEmpty()) {
            getSyncEngine().addObjectsToQueue(queueObjects);
        }

        RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
    }

    /**
     * Queues one INVITE entry carrying the group's backend id and all mapped participant ids, then
     * requests a user sync.
     */
    @SuppressWarnings("JavadocReference")
    @WorkerThread
    public void invite(@NonNull final String socialGroupId,
            @NonNull final List<String> participantsId) {
        List<FifoQueueObject> queueObjects = new ArrayList<>();

        List<String> socialGroupIds = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(socialGroupId));
        // Participant ids are mapped too; both results are checked before use.
        List<String> participantsIds = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(participantsId);

        // The group must map to exactly one id and the participant mapping must succeed; otherwise
        // nothing is queued and no sync is requested.
        if (socialGroupIds == null || socialGroupIds.size() != 1 || participantsIds == null) {
            return;
        }

        ObjectNode socialGroupNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
        socialGroupNode.put(SOCIAL_GROUP_ID, socialGroupIds.get(0));
        // The participant ids go in as a JSON array, the only shape the INVITE branch of
        // handleQueue accepts; an empty list gives an empty array.
        ArrayNode arrayNode = socialGroupNode.putArray(PARTICIPANT_ID);

        for (String participantId : participantsIds) {
            arrayNode.add(participantId);
        }

        // One queue entry covers every participant, so handleQueue makes a single invite call for
        // the whole list.
        queueObjects.add(new FifoQueueObject(ParticipantAction.INVITE.mRawValue, SyncEngineQueueStore.Tag.BEFORE, socialGroupNode));

        if (!queueObjects.isEmpty()) {
            getSyncEngine().addObjectsToQueue(queueObjects);
        }

        RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
    }
}
