/*
 * Keeps task objects in step between the local sync engine store and the community backend. Local
 * edits flow through newItem, which builds a Task from Bundle arguments, then createBlocking or
 * updateBlocking, which stamp timestamps, write JSON to the sync engine and broadcast the change.
 * The sync cycle then calls fetchAllIds and fetchObjectsFromServer to pull data, and
 * createObjectOnServer, updateObjectOnServer and deleteObjectOnServer to push changes, each
 * turning a CommunityResult into a SyncData value or a SyncError. After a successful server write,
 * invalidateCachedObjects clears cached data for the related objects and asks their repositories
 * to sync. The paged load methods chain an id query with a content load.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend synchronized tasks.
 */
public class TasksRepository extends Repository<Task> {

    /**
     * Bundle keys read by newItem; any key that is absent falls back to the defaults chosen there.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_IS_OPEN = "is_open";
    public static final String ARG_RELATED_OOIS = "relatedOois";
    public static final String ARG_TEXT = "text";
    public static final String ARG_DATE_OF_INSPECTION = "dateOfInspection";

    public TasksRepository(@NonNull OAX oa,
            @Nullable Logger logger) {
        super(oa, Type.TASKS, logger);
    }

    @NonNull
    @Override
    protected Class<Task> getObjectClass() {
        return Task.class;
    }

    @Override
    public Task newItem(@Nullable Bundle arguments) {
        String title = (arguments != null) ? arguments.getString(ARG_TITLE) : null;
        // The task is open when there are no arguments at all, and also when the Bundle lacks the
        // key, because getBoolean defaults to true.
        boolean isOpen = (arguments == null) || arguments.getBoolean(ARG_IS_OPEN, true);
        List<RelatedOoi> relatedOois = CollectionUtils.safeCopy((arguments != null) ? BundleUtils.getRelatedOois(arguments, ARG_RELATED_OOIS) : null);
        String description = (arguments != null) ? arguments.getString(ARG_TEXT) : null;
        String dateOfInspection = (arguments != null) ? arguments.getString(ARG_DATE_OF_INSPECTION) : null;

        // One generated id fills both id and localId, so a fresh task can be found by the same
        // value under either field.
        String id = getSyncEngine().generateId();
        // A missing title becomes an empty string, so the title is never null. The same
        // description text is used as both the long text and the teaser.
        return Task.builder()
                .id(id)
                .set("localId", id)
                .title((title != null) ? title : "")
                .isOpen(isOpen)
                .forContentList(relatedOois)
                .dateOfInspection(dateOfInspection)
                .texts(Texts.builder().longText(description).build())
                .teaserText(description)
                .build();
    }

    /**
     * Stores a new task locally only when it passes SyncUtils.isSyncable and has at least one
     * related ooi; otherwise it returns null without touching the engine. Only the first entry of
     * forContentList is used, as the parent id for the engine. createdAt and lastModifiedAt get
     * the same ISO 8601 value, which is also passed to the engine. Existing meta and timestamp
     * fields are kept through newBuilder, and only those two stamps are replaced.
     */
    @WorkerThread
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Nullable
    @Override
    protected Task createBlocking(@NonNull Task newTask) {
        RelatedOoi relatedOoi = null;
        if (newTask.getForContentList() != null && !newTask.getForContentList().isEmpty()) {
            relatedOoi = newTask.getForContentList().get(0);
        }

        if (!SyncUtils.isSyncable(newTask) || relatedOoi == null) {
            return null;
        }

        Meta.Builder metaBuilder = (newTask.getMeta() != null) ? newTask.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = (newTask.getMeta() != null && newTask.getMeta().getTimestamp() != null)
            ? newTask.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

        String longText = (newTask.getTexts() != null) ? newTask.getTexts().getLong() : null;
        String iso8601Timestamp = TimestampUtils.iso8601Timestamp();
        Task createTask = newTask.newBuilder()
                .meta(metaBuilder
                        .timestamp(timestampBuilder
                                .createdAt(iso8601Timestamp)
                                .lastModifiedAt(iso8601Timestamp)
                                .build())
                        .build())
                .teaserText(longText) // set the teaser also
                .build();

        // The engine gets the related ooi id, the full JSON, the snippet JSON and the timestamp. A
        // null node counts as failure, and then the method returns null with no broadcast.
        ObjectNode objectNode = getSyncEngine()
                .create(relatedOoi.getId(), getDbJson().asJson(createTask), getDbJson().asSnippetJson(createTask), iso8601Timestamp);
        Task newObject = null;
        if (objectNode != null) {
            newObject = getDbJson().fromJson(objectNode, Task.class);
        }

        if (newObject != null) {
            // The cached id list is refreshed before the create broadcast goes out. The broadcast
            // carries both the local and the backend id of the stored object.
            refreshCachedIds();

            sendCreateBroadcast(SyncUtils.getLocalId(newObject), SyncUtils.getBackendId(newObject));
            return newObject;
        } else {
            return null;
        }
    }

    /**
     * Changes only lastModifiedAt; createdAt and any other meta fields come through unchanged from
     * the existing meta. The engine update is keyed by the local id. Unlike createBlocking, this
     * method does not refresh cached ids, and it broadcasts only when the engine returns a node
     * that parses.
     */
    @WorkerThread
    @Nullable
    @Override
    protected Task updateBlocking(@NonNull Task task) {
        if (!SyncUtils.isSyncable(task)) {
            return null;
        }

        Meta.Builder metaBuilder = (task.getMeta() != null) ? task.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = (task.getMeta() != null && task.getMeta().getTimestamp() != null)
            ? task.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

        Task updateTask = task.newBuilder()
                .meta(metaBuilder
                        .timestamp(timestampBuilder
                                .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                .build())
                        .build())
                .build();

        ObjectNode objectNode = getSyncEngine()
                .update(SyncUtils.getLocalId(updateTask), getDbJson().asJson(updateTask), getDbJson().asSnippetJson(updateTask));
        Task updatedObject = null;
        if (objectNode != null) {
            updatedObject = getDbJson().fromJson(objectNode, Task.class);
        }

        if (updatedObject != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(updatedObject), SyncUtils.getBackendId(updatedObject));
        }

        return updatedObject;
    }

    /**
     * Loads a list of {@link TaskSnippet}s.
     *
     * @param query with the options {@link TasksRepositoryQuery}
     * @return {@link TaskSnippet}s the request should deliver
     * @see PageableRequest
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public PageableRequest<TaskSnippet> loadTaskSnippets(@NonNull TasksRepositoryQuery query) {
        // Same as the two-argument overload with null caching options.
        return loadTaskSnippets(query, null);
    }

    /**
     * Loads a list of {@link Task}s.
     *
     * @param query with the options {@link TasksRepositoryQuery}
     * @return {@link Task}s the request should deliver
     * @see PageableRequest
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public PageableRequest<Task> loadTasks(@NonNull TasksRepositoryQuery query) {
        // Same as the two-argument overload with null caching options.
        return loadTasks(query, null);
    }

    /**
     * Loads a list of {@link TaskSnippet}s.
     *
     * @param query with the options {@link TasksRepositoryQuery}
     * @return {@link TaskSnippet}s the request should deliver
     * @see PageableRequest
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public PageableRequest<TaskSnippet> loadTaskSnippets(@NonNull TasksRepositoryQuery query,
            @Nullable CachingOptions cachingOptions) {

        // query.mCount sets the total size. For each page, loadIds runs a block query built from
        // the page number and page size, and the resulting ids are then turned into snippets by
        // the contents API. Both steps use the same caching options.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA().contents().loadTaskSnippets(ids, cachingOptions),
                (page, perPage) -> loadIds(query.newBlockQuery(page, perPage), cachingOptions));
    }

    /**
     * Loads a list of {@link Task}s.
     *
     * @param query with the options {@link TasksRepositoryQuery}
     * @return {@link Task}s the request should deliver
     * @see PageableRequest
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    public PageableRequest<Task> loadTasks(@NonNull TasksRepositoryQuery query,
            @Nullable CachingOptions cachingOptions) {
        // Same chaining as loadTaskSnippets, except the ids are resolved into full Task objects.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA().contents().loadTasks(ids, cachingOptions),
                (page, perPage) -> loadIds(query.newBlockQuery(page, perPage), cachingOptions));
    }

    @Override
    protected boolean syncShouldStart(@NonNull SyncTrigger syncTrigger) {
        // The SYNC_ENABLED resource flag is checked first. When it is false, the && short-circuits
        // and the superclass check never runs.
        return getOA().getContext().getResources().getBoolean(R.bool.SYNC_ENABLED) && super.syncShouldStart(syncTrigger);
    }

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // sync() blocks until the backend answers, which is why this runs inside the sync cycle
        // and not on the UI thread.
        CommunityResult<IdListAnswer> tasks = getOA().cms().communityAddon()
                .loadTaskIds()
                .sync();

        if (tasks != null && tasks.getData() != null) {
            IdListAnswer tasksIdsAnswer = tasks.getData();
            List<ResultIdObject> objects = new ArrayList<>();
            for (IdObject idObject : tasksIdsAnswer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // Ids whose last-modified value is missing get the placeholder
                // "missing_timestamp", so every ResultIdObject carries a non-null timestamp
                // string.
                objects.add(new ResultIdObject(idObject.getId(),
                        (lastModifiedAt != null) ? lastModifiedAt : "missing_timestamp"));
            }
            getSyncLogger().d(this.getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): " +
                    "loaded " + objects.size() + " ids (ids = " + convertIdList(objects) + ")");
            return new SyncData<>(objects, null);
        } else if (tasks != null && tasks.getError() != null && tasks.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): " +
                    "error " + "NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): " +
                    "error " + "NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> objectIdsToFetch) {
        // Asks for the given ids in one blocking call. Each returned task becomes a ResultObject
        // holding its full JSON, snippet JSON and meta lastModifiedAt.
        CommunityResult<List<Task>> tasks = getOA().cms().communityAddon()
                .loadTasks(objectIdsToFetch)
                .sync();

        if (tasks != null && tasks.getData() != null) {
            List<Task> taskList = tasks.getData();
            List<ResultObject> objects = new ArrayList<>();
            for (Task task : taskList) {
                objects.add(new ResultObject(task.getId(), getDbJson().asJson(task), getDbJson().asSnippetJson(task),
                        SyncUtils.getMetaLastModifiedAt(task)));
            }
            // The count is the number of tasks returned, but the id list in the log is the
            // requested ids, so the two can differ when the server returns fewer tasks.
            getSyncLogger().d(this.getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                    "loaded " + objects.size() + " ids (ids = " + Arrays.toString(objectIdsToFetch.toArray()) + ")");
            return new SyncData<>(objects, null);

        } else if (tasks != null && tasks.getError() != null && tasks.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                    "error NOT_LOGGED_IN (ids = " + Arrays.toString(objectIdsToFetch.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);

        } else {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                    "error NETWORK_ERROR (ids = " + Arrays.toString(objectIdsToFetch.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String taskId,
            @Nullable ObjectNode dbJson) {
        // Deletion counts as successful only when the data is Boolean TRUE. A false or null answer
        // goes to the error branches, which report NETWORK_ERROR unless the error is
        // NOT_LOGGED_IN.
        CommunityResult<Boolean> deleted = getOA().cms().communityAddon()
                .deleteTask(taskId)
                .sync();

        if (deleted != null && deleted.getData() != null && deleted.getData()) {
            // The stored JSON is optional. When it is present and parses, the caches of the
            // deleted task's related objects are invalidated and their repositories are asked to
            // sync.
            if (dbJson != null) {
                Task task = getDbJson().fromJson(dbJson, Task.class);
                if (task != null) {
                    invalidateCachedObjects(task);
                }
            }

            getSyncLogger().d(this.getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): " +
                    "successfully deleted " + taskId);
            return new SyncData<>(new DeleteResultObject(taskId, null), null);

        } else if (deleted != null && deleted.getError() != null && deleted.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + taskId + "): " +
                    "error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);

        } else {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + taskId + "): " +
                    "error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode dbJson,
            @Nullable String oldId) {

        // Pushes a locally created task to the backend. Several guards come first: the task must
        // pass isSyncable, and every related ooi must already have a backend id. Either failure
        // returns CONTINUE_WITH_OBJECT_ERROR without any network call.
        Task task = getDbJson().fromJson(dbJson, Task.class);

        if (!SyncUtils.isSyncable(task)) {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): " +
                    "task is not valid: " + dbJson.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<RelatedOoi> localRelatedOois = task.getForContentList();
        RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
        // The mapping must give one backend id per related ooi. For example, 3 related oois with
        // only 2 mapped ids fails the size check, and the task is skipped for this run.
        List<String> remoteIds = manager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(localRelatedOois));
        if (remoteIds == null || remoteIds.size() != localRelatedOois.size()) {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): " +
                    "one of the related oois is not synced yet - skipping task upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // map local ids to remote ids
        List<RelatedOoi> remoteRelatedOois = new ArrayList<>();
        // Pairs the entries by index, so the i-th backend id replaces the id of the i-th related
        // ooi and its localId is cleared. This relies on the mapped list keeping the input order.
        for (int i = 0; i < localRelatedOois.size(); i++) {
            RelatedOoi relatedOoi = localRelatedOois.get(i).newBuilder().set("localId", null).id(remoteIds.get(i)).build();
            remoteRelatedOois.add(relatedOoi);
        }

        // upload images
        ImageUploadHelper imageUpload = ImageUploadHelper.createBlocking(getOA().getContext(), task);

        // The local id is sent in meta.externalInfo, while the task's own id and localId are
        // nulled below, so the server assigns a new id.
        Meta.Builder metaBuilder = (task.getMeta() != null) ? task.getMeta().newBuilder() : Meta.builder();
        Meta meta = metaBuilder
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(task)).build())
                .build();
        Task uploadTask = task.newBuilder()
                .id(null)
                .set("localId", null)
                .images(imageUpload.getUploadImages())
                .primaryImage(imageUpload.getUploadPrimaryImage())
                .forContentList(remoteRelatedOois)
                .meta(meta)
                .build();

        // SyncUtils.asUploadJson produces the request body from the rewritten task; the stored
        // dbJson itself is not sent.
        ObjectNode uploadTaskJson = SyncUtils.asUploadJson(uploadTask);
        CommunityResult<SyncAnswer<Task>> created = getOA().cms().communityAddon()
                .createTask(uploadTaskJson)
                .sync();

        // Success requires a returned object, not just non-null data. The result keeps the
        // server's object but swaps in the image lists produced by the upload helper from that
        // object.
        if (created != null && created.getData() != null && created.getData().getObject() != null) {
            Task createdObject = created.getData().getObject();

            getSyncLogger().d(this.getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + createdObject.getId() + "): " +
                    "successfully created");

            // upload succeeded, now create result
            Task resultObject = createdObject.newBuilder()
                    .images(imageUpload.createResultImages(createdObject))
                    .primaryImage(imageUpload.createResultPrimaryImage(createdObject))
                    .build();

            // Related caches are invalidated only after the server confirmed the create.
            invalidateCachedObjects(resultObject);

            return new SyncData<>(new ResultObject(resultObject.getId(), getDbJson().asJson(resultObject), getDbJson().asSnippetJson(resultObject),
                    SyncUtils.getMetaLastModifiedAt(resultObject)), null);

        } else if (created != null && created.getError() != null) {
            // A session-level error is checked before API errors in the data. Any error other than
            // NOT_LOGGED_IN is reported as UNKNOWN_ERROR.
            SyncError syncError = (created.getError() == CommunityResult.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): " +
                    "session error: " + syncError.name());
            return new SyncData<>(null, syncError);

        } else if (created != null && created.getData() != null && created.getData().getErrors() != null) {
            // API errors are listed in the log and reported as CREATE_OR_UPDATE_ON_SERVER_FAILED.
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): " +
                    "api error: " + Arrays.toString(created.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);

        } else {
            // Anything else, such as a null result or data holding neither an object nor errors,
            // is treated as a network error.
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): " +
                    "network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String objectId,
            @NonNull ObjectNode dbJson,
            @NonNull List<SyncPatch> syncPatches,
            @Nullable String oldId) {

        // Follows the same guards, id mapping, image upload and result handling as
        // createObjectOnServer, with two differences: the task keeps its id and is sent to
        // updateTask under objectId, and meta.externalInfo is cleared instead of being set to the
        // local id.
        Task task = getDbJson().fromJson(dbJson, Task.class);
        if (!SyncUtils.isSyncable(task)) {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): " +
                    "task is not valid: " + dbJson.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<RelatedOoi> localRelatedOois = task.getForContentList();
        RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
        // Same rule as in create: every related ooi must map to a backend id, or the update is
        // skipped with CONTINUE_WITH_OBJECT_ERROR.
        List<String> remoteIds = manager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(localRelatedOois));
        if (remoteIds == null || remoteIds.size() != localRelatedOois.size()) {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): " +
                    "related ooi is not synced yet - skipping task upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // map local ids to remote ids
        List<RelatedOoi> remoteRelatedOois = new ArrayList<>();
        // Index pairing as in create: the i-th backend id replaces the id of the i-th related ooi,
        // and localId is cleared.
        for (int i = 0; i < localRelatedOois.size(); i++) {
            RelatedOoi relatedOoi = localRelatedOois.get(i).newBuilder().set("localId", null).id(remoteIds.get(i)).build();
            remoteRelatedOois.add(relatedOoi);
        }

        // upload images
        ImageUploadHelper imageUpload = ImageUploadHelper.createBlocking(getOA().getContext(), task);

        Meta.Builder metaBuilder = (task.getMeta() != null) ? task.getMeta().newBuilder() : Meta.builder();
        // externalInfo is set to null here, so the local-id reference sent on create is not sent
        // again on update.
        Meta meta = metaBuilder
                .externalInfo(null)
                .build();
        // Unlike create, the id is not nulled; only localId is cleared before upload.
        Task uploadTask = task.newBuilder()
                .set("localId", null)
                .images(imageUpload.getUploadImages())
                .primaryImage(imageUpload.getUploadPrimaryImage())
                .forContentList(remoteRelatedOois)
                .meta(meta)
                .build();

        ObjectNode uploadTaskJson = SyncUtils.asUploadJson(uploadTask);
        CommunityResult<SyncAnswer<Task>> created =
                getOA().cms().communityAddon()
                        .updateTask(objectId, uploadTaskJson)
                        .sync();

        // Same success rule as create: a returned object is required. The result again takes its
        // images from the upload helper, based on the server's object.
        if (created != null && created.getData() != null && created.getData().getObject() != null) {
            getSyncLogger().d(this.getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): " +
                    "successfully created");

            // upload succeeded, now create result
            Task resultObject = created.getData().getObject().newBuilder()
                    .images(imageUpload.createResultImages(created.getData().getObject()))
                    .primaryImage(imageUpload.createResultPrimaryImage(created.getData().getObject()))
                    .build();

            invalidateCachedObjects(resultObject);

            return new SyncData<>(new ResultObject(resultObject.getId(), getDbJson().asJson(resultObject), getDbJson().asSnippetJson(resultObject),
                    SyncUtils.getMetaLastModifiedAt(resultObject)), null);

        } else if (created != null && created.getError() != null) {
            // Error mapping matches create: NOT_LOGGED_IN stays as it is, other session errors
            // become UNKNOWN_ERROR, API errors become CREATE_OR_UPDATE_ON_SERVER_FAILED, and
            // everything else becomes NETWORK_ERROR.
            SyncError syncError = (created.getError() == CommunityResult.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): " +
                    "session error: " + syncError.name());
            return new SyncData<>(null, syncError);

        } else if (created != null && created.getData() != null && created.getData().getErrors() != null) {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): " +
                    "api error: " + Arrays.toString(created.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);

        } else {
            getSyncLogger().e(this.getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): " +
                    "network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Expects a non-null forContentList whose entries carry backend ids. For each related ooi,
     * three blocking calls clear the cached ooi, the cached ooi by type, and its cached list of
     * related task ids sorted by creation time.
     */
    private void invalidateCachedObjects(@NonNull Task task) {
        List<String> backendIds = new ArrayList<>();
        for (RelatedOoi ooi : task.getForContentList()) {
            backendIds.add(ooi.getId());

            // invalidate cached related oois
            //noinspection ResultOfMethodCallIgnored
            getOA().communityX().synchronization().invalidateCachedOoi(ooi.getId()).sync();
            //noinspection ResultOfMethodCallIgnored
            getOA().communityX().synchronization().invalidateCachedOoiWithType(ooi.getId(), ooi.getType()).sync();
            // and their related task lists
            //noinspection ResultOfMethodCallIgnored
            getOA().communityX().synchronization().invalidateCachedRelatedContentIds(ooi.getId(),
                    RelatedQuery.builder()
                            .id(ooi.getId())
                            .type(RelatedQuery.Type.TASKS)
                            .sortBy(RelatedQuery.SortBy.CREATED_AT)
                            .build()).sync();
        }

        // Only the sets of local ids in the map are used; the keys are ignored.
        Map<String, Set<String>> types =
                RepositoryManager.instance(getOA().getContext()).mapBackendIdsToLocalIds(backendIds);
        if (types != null) {
            Set<Type> syncRepos = new HashSet<>();
            for (Set<String> localIds : types.values()) {
                for (String localId : localIds) {
                    // Type.fromId derives a repository type from each local id, and ids that give
                    // no type are skipped. The HashSet keeps each type once, so two related
                    // objects from the same repository lead to a single entry.
                    Type type = Type.fromId(localId);
                    if (type != null) {
                        syncRepos.add(type);
                    }
                }
            }

            // requestSync is called once with all collected types, and not at all when no type was
            // found.
            if (!syncRepos.isEmpty()) {
                RepositoryManager.instance(getOA().getContext()).requestSync(syncRepos.toArray(new Type[]{}));
            }
        }
    }

    /**
     * Returns null for every tag and node list without reading them.
     */
    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String localId, @NonNull List<ObjectNode> nodes) {
        // do nothing
        return null;
    }
}
