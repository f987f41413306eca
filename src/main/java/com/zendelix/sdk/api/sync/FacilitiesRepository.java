/*
 * Connects facility objects to the sync engine and to the community backend. Local edits pass
 * through newItem, createBlocking and updateBlocking, which stamp meta timestamps, keep only the
 * documents returned by extractSyncableDocuments, and store full and snippet JSON through the sync
 * engine. The fetch, create, update and delete server methods convert the stored JSON to a
 * Facility, call the community addon synchronously, and map its CommunityResult to SyncData
 * carrying either a ResultObject or a SyncError. The server create and update paths upload images
 * and backend documents only, then merge the locally kept documents and images back into the
 * server's answer before it is stored. Paged loading first reads a block of ids from a query, then
 * resolves those ids into snippets or full facilities.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResourceIds;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacilitiesRepository extends Repository<Facility> {

    /**
     * Category id that newItem uses when the args Bundle is null or has no category id entry.
     */
    public static final String DEFAULT_CATEGORY_ID = "4502";
    public static final String SIGNPOST_CATEGORY_ID = "4501";
    /**
     * Bundle key read by newItem for the initial title; a missing key leaves the title null.
     */
    public static final String ARG_TITLE = "title";
    /**
     * Bundle key read by newItem for the category id; when it is absent, DEFAULT_CATEGORY_ID is
     * used instead.
     */
    public static final String ARG_CATEGORY_ID = "category_id";
    /**
     * Bundle key read by newItem for the category title, which falls back to an empty string.
     */
    public static final String ARG_CATEGORY_TITLE = "category_title";

    public FacilitiesRepository(OAX oa, Logger syncLogger) {
        super(oa, Type.FACILITIES, syncLogger);
    }

    @Override
    protected Class<Facility> getObjectClass() {
        return Facility.class;
    }

    @Override
    public Facility newItem(Bundle args) {
        // With null args every field takes its fallback: title null, category DEFAULT_CATEGORY_ID,
        // category title "". Bundle.getString with a default returns the default only when the key
        // is missing or maps to null.
        final String title = args != null ? args.getString(ARG_TITLE) : null;
        final String categoryId = args != null ? args.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID;
        final String categoryTitle = args != null ? args.getString(ARG_CATEGORY_TITLE, "") : "";

        // The generated id is written both as the object id and as the "localId" field, so
        // SyncUtils.getLocalId can find the item before any backend id exists.
        final String localId = getSyncEngine().generateId();

        return Facility.builder()
                .id(localId)
                .set("localId", localId)
                .title(title)
                .category(Category.builder()
                        .id(categoryId)
                        .title(categoryTitle)
                        .ooiType(OoiType.FACILITY)
                        .build())
                .build();
    }

    @Override
    protected Facility createBlocking(Facility ooi) {
        // Objects that SyncUtils rejects are not stored, and the caller gets null just as it does
        // when the engine returns no JSON.
        if (!SyncUtils.isSyncable(ooi)) {
            return null;
        }

        // Starting from the existing Meta and Timestamp builders keeps every other meta field;
        // only the two timestamps set below are overwritten.
        final Meta.Builder metaBuilder = ooi.getMeta() != null ? ooi.getMeta().newBuilder() : Meta.builder();
        final Timestamp.Builder timestampBuilder = (ooi.getMeta() != null && ooi.getMeta().getTimestamp() != null) ?
                ooi.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // One timestamp string serves as createdAt, as lastModifiedAt and as the value passed to
        // the engine, so all three agree exactly.
        final String now = TimestampUtils.iso8601Timestamp();

        // Only documents accepted by extractSyncableDocuments for this facility id are stored with
        // the new object.
        final List<Document> documents = extractSyncableDocuments(ooi.getDocuments(), ooi.getId());

        final Facility changedObject = ooi.newBuilder()
                .meta(metaBuilder
                        .timestamp(timestampBuilder
                                .createdAt(now)
                                .lastModifiedAt(now)
                                .build())
                        .build())
                .documents(documents)
                .build();

        Facility result = null;
        // The null first argument and the generated timestamp go to the sync engine, which returns
        // the stored JSON or null on failure.
        final ObjectNode resultJson = getSyncEngine().create(
                null,
                getDbJson().asJson(changedObject),
                getDbJson().asSnippetJson(changedObject),
                now);

        if (resultJson != null) {
            result = getDbJson().fromJson(resultJson, Facility.class);
        }

        // Cached ids are refreshed and a broadcast is sent only after a successful create, so a
        // failed create leaves the id cache and listeners untouched.
        if (result != null) {
            // update all ids if we successfully created a new object
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }

        return result;
    }

    @Override
    protected Facility updateBlocking(Facility ooi) {
        // Same guard as createBlocking: an object that is not syncable returns null and is never
        // written.
        if (!SyncUtils.isSyncable(ooi)) {
            return null;
        }

        final Meta.Builder metaBuilder = ooi.getMeta() != null ? ooi.getMeta().newBuilder() : Meta.builder();
        // Unlike createBlocking, createdAt is not touched here, so an existing creation time
        // survives the update and only lastModifiedAt moves forward.
        final Timestamp.Builder timestampBuilder = (ooi.getMeta() != null && ooi.getMeta().getTimestamp() != null) ?
                ooi.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

        final List<Document> documents = extractSyncableDocuments(ooi.getDocuments(), ooi.getId());

        final Facility changedObject = ooi.newBuilder()
                .meta(metaBuilder
                        .timestamp(timestampBuilder
                                .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                .build())
                        .build())
                .documents(documents)
                .build();

        Facility result = null;
        // The engine finds the stored record by the local id, not by the backend id, so an object
        // that has not yet reached the server can still be updated.
        final ObjectNode resultJson = getSyncEngine().update(
                SyncUtils.getLocalId(changedObject),
                getDbJson().asJson(changedObject),
                getDbJson().asSnippetJson(changedObject));

        if (resultJson != null) {
            result = getDbJson().fromJson(resultJson, Facility.class);
        }

        // Listeners are notified only when the engine returned JSON that could be parsed back into
        // a Facility.
        if (result != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }

        return result;
    }

    /**
     * Loads the snippets of the facilities whose ids match the given query.
     */
    public PageableRequest<FacilitySnippet> loadFacilitySnippets(final FacilitiesRepositoryQuery dataStoreQuery) {
        // Delegates with null caching options.
        return loadFacilitySnippets(dataStoreQuery, null);
    }

    /**
     * Loads the snippets of the facilities whose ids match the given query.
     */
    public PageableRequest<FacilitySnippet> loadFacilitySnippets(final FacilitiesRepositoryQuery dataStoreQuery,
                                                                 final CachingOptions cachingOptions) {
        // dataStoreQuery.mCount is passed as the count for the pager; the id loader gets skip and
        // limit, narrows the query to that block, and the list loader turns those ids into
        // snippets.
        return RequestFactory.createChainedPagerRequest(
                dataStoreQuery.mCount,
                (list) -> getOA().contents().loadFacilitySnippets(list, cachingOptions),
                (skip, limit) -> loadIds(dataStoreQuery.newBlockQuery(skip, limit), cachingOptions));
    }

    /**
     * Loads the facilities whose ids match the given query.
     */
    public PageableRequest<Facility> loadFacilities(final FacilitiesRepositoryQuery dataStoreQuery) {
        // Delegates with null caching options.
        return loadFacilities(dataStoreQuery, null);
    }

    /**
     * Loads the facilities whose ids match the given query.
     */
    public PageableRequest<Facility> loadFacilities(final FacilitiesRepositoryQuery dataStoreQuery,
                                                    final CachingOptions cachingOptions) {
        // Same chained paging as loadFacilitySnippets, but the ids are resolved into full Facility
        // objects.
        return RequestFactory.createChainedPagerRequest(
                dataStoreQuery.mCount,
                (list) -> getOA().contents().loadFacilities(list, cachingOptions),
                (skip, limit) -> loadIds(dataStoreQuery.newBlockQuery(skip, limit), cachingOptions));
    }

    @Override
    protected boolean syncShouldStart(SyncTrigger trigger) {
        // The app resource flag is checked first; because && short-circuits, the base class check
        // is never run when facility sync is disabled.
        return getOA().getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.facilitiesSyncEnabled)
                && super.syncShouldStart(trigger);
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Synchronous call, so this blocks the calling thread until the id list arrives.
        final CommunityResult<IdListAnswer> allIds = getOA().cms().communityAddon().loadFacilityIds().sync();
        if (allIds != null && allIds.getData() != null) {
            // add raw server result
            final IdListAnswer syncIds = allIds.getData();
            final List<ResultIdObject> list = new ArrayList<>();
            for (final IdObject syncIdObject : syncIds.getContents()) {
                final String lastModified = SyncUtils.getLastModifiedAt(syncIdObject);
                // A null last-modified value is replaced by the literal "missing_timestamp", so
                // every ResultIdObject carries a non-null timestamp string.
                list.add(new ResultIdObject(syncIdObject.getId(), lastModified != null ? lastModified : "missing_timestamp"));
            }
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): loaded " + list.size() + " ids (ids = " + convertIdList(list) + ")");
            return new SyncData<>(list, null);
        } else if (allIds != null && allIds.getError() != null && allIds.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        final CommunityResult<List<Facility>> resultList = getOA().cms().communityAddon().loadFacilities(ids).sync();
        if (resultList != null && resultList.getData() != null) {
            List<ResultObject> result = new ArrayList<>();
            long start = System.currentTimeMillis();
            // The whole list is converted in one batch, and the time taken is logged for both the
            // full and the snippet conversion.
            final List<ObjectNode> jsons = getDbJson().asJsons(resultList.getData());
            long end = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects back to json took " + (end - start));

            start = System.currentTimeMillis();
            final List<ObjectNode> snippetJsons = getDbJson().asSnippetJson(resultList.getData());
            end = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects to snippet-json took " + (end - start));

            // Index i pairs each facility with jsons.get(i) and snippetJsons.get(i), so both batch
            // conversions must keep the same order and length as resultList.getData().
            for (int i = 0; i < resultList.getData().size(); i++) {
                final Facility item = resultList.getData().get(i);
                result.add(new ResultObject(item.getId(), jsons.get(i), snippetJsons.get(i), SyncUtils.getMetaLastModifiedAt(item)));
            }

            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + result.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(result, null);
        } else if (resultList != null && resultList.getError() != null && resultList.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode data, List<SyncPatch> patches, String latestEventData) {
        final Facility facility = getDbJson().fromJson(data, Facility.class);
        // An invalid stored object yields CONTINUE_WITH_OBJECT_ERROR instead of a network-style
        // error, and nothing is sent.
        if (!SyncUtils.isSyncable(facility)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): facility is not valid: " + data.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The helper is created once and used twice: before the call it supplies the images to
        // upload, and after the call it rebuilds the images for the stored result.
        final ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), facility);

        // Example: documents [A, B] where only A is a backend document; A is uploaded, and B is
        // kept in nonBackendDocuments so it can be added back after the server answers.
        final List<Document> backendDocuments = extractBackendDocuments(facility.getDocuments());
        // keep all documents that are not uploaded
        final List<Document> nonBackendDocuments = new ArrayList<>(facility.getDocuments());
        // removeAll relies on Document equality, so each entry that matches a backend document is
        // removed and the rest are kept locally.
        nonBackendDocuments.removeAll(backendDocuments);

        final Meta.Builder metaBuilder = facility.getMeta() != null ? facility.getMeta().newBuilder() : Meta.builder();
        // On update, externalInfo is cleared so no local-id link is sent; createObjectOnServer
        // sets it instead.
        final Meta meta = metaBuilder
                .externalInfo(null)
                .build();

        // The "localId" field is nulled so the local id stays out of the upload body, while the
        // backend id passes separately as the path argument.
        final ObjectNode toUpload = SyncUtils.asUploadJson(facility.newBuilder()
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .documents(backendDocuments)
                .meta(meta)
                .build());

        final CommunityResult<SyncAnswer<Facility>> response = getOA().cms().communityAddon().updateFacility(id, toUpload).sync();
        // Success requires both an answer and a returned object; an answer that carries no object
        // falls through to the error branches below.
        if (response != null && response.getData() != null && response.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");

            final Facility newItem = response.getData().getObject();
            // add the documents that were not uploaded to the server result again
            final List<Document> newDocuments = new ArrayList<>(newItem.getDocuments());
            // Continuing the example, the server returns [A'] and the stored result becomes [A',
            // B], with the local-only documents appended after the server's own.
            newDocuments.addAll(nonBackendDocuments);

            final Facility newObject = newItem.newBuilder()
                    .images(imageUploadHelper.createResultImages(newItem))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(newItem))
                    .documents(newDocuments)
                    .build();

            // The stored JSON is built from the merged object, not from the raw server answer, so
            // local documents and rebuilt images persist after the update.
            return new SyncData<>(new ResultObject(newObject.getId(), getDbJson().asJson(newObject), getDbJson().asSnippetJson(newObject),
                    SyncUtils.getMetaLastModifiedAt(newObject)), null);
        } else if (response != null && response.getError() != null) {
            final SyncError error;
            if (response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            } else {
                error = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): session error: " + error.name());
            return new SyncData<>(null, error);
        } else if (response != null && response.getData() != null && response.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): api error: "
                    + Arrays.toString(response.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else { // network/other error
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode data, String id) {
        final Facility facility = getDbJson().fromJson(data, Facility.class);
        // Same validity guard as updateObjectOnServer, returning CONTINUE_WITH_OBJECT_ERROR
        // without making a server call.
        if (!SyncUtils.isSyncable(facility)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): facility is not valid: " + data.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        final ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), facility);

        final List<Document> backendDocuments = extractBackendDocuments(facility.getDocuments());
        // keep all documents that are not uploaded
        final List<Document> nonBackendDocuments = new ArrayList<>(facility.getDocuments());
        nonBackendDocuments.removeAll(backendDocuments);

        final Meta.Builder metaBuilder = facility.getMeta() != null ? facility.getMeta().newBuilder() : Meta.builder();
        final Meta meta = metaBuilder
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(facility)).build())
                .build();

        final ObjectNode toUpload = SyncUtils.asUploadJson(facility.newBuilder()
                .id(null)
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .documents(backendDocuments)
                .meta(meta)
                .build());

        final CommunityResult<SyncAnswer<Facility>> response = getOA().cms().communityAddon().createFacility(toUpload).sync();
        if (response != null && response.getData() != null && response.getData().getObject() != null) {
            // The returned object carries the backend id, which then becomes the id of the
            // ResultObject below.
            final Facility newItem = response.getData().getObject();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + newItem.getId() + "): successfully created");

            // add the documents that were not uploaded to the server result again
            final List<Document> newDocuments = new ArrayList<>(newItem.getDocuments());
            // Documents that were not uploaded are appended to the server's list, in the same way
            // as in updateObjectOnServer.
            newDocuments.addAll(nonBackendDocuments);

            final Facility newObject = newItem.newBuilder()
                    .images(imageUploadHelper.createResultImages(newItem))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(newItem))
                    .documents(newDocuments)
                    .build();

            return new SyncData<>(new ResultObject(newObject.getId(), getDbJson().asJson(newObject), getDbJson().asSnippetJson(newObject),
                    SyncUtils.getMetaLastModifiedAt(newObject)), null);
        } else if (response != null && response.getError() != null) {
            final SyncError error;
            if (response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            } else {
                error = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + error.name());
            return new SyncData<>(null, error);
        } else if (response != null && response.getData() != null && response.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): api error: "
                    + Arrays.toString(response.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else { // network/other error
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode data) {
        final CommunityResult<Boolean> response = getOA().cms().communityAddon().deleteFacility(id).sync();
        // Only Boolean.TRUE counts as success, and the null check comes before unboxing; a false
        // answer without a NOT_LOGGED_IN error is reported as NETWORK_ERROR.
        if (response != null && response.getData() != null && response.getData()) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted");
            // The result echoes the requested id and passes null as the second DeleteResultObject
            // argument.
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> data) {
        // Returns null for every tag, id and data list, so no queue entry produces a SyncError
        // here.
        return null;
    }

}
