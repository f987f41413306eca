/*
 * Manages gastronomies for sync. It builds new local items and stamps workflow and timestamps
 * before storing them through the sync engine's create or update. It offers paged loading that
 * first reads blocks of ids and then resolves them to full objects or snippets. Server-side fetch,
 * delete, create and update go through the community synchronization API, and each CommunityResult
 * failure is mapped to a SyncError. Uploads pass images through ImageUploadHelper and map them
 * back on the returned object. syncShouldStart returns false for every trigger.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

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
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repository to manage {@link Gastronomy gastronomies}.
 */
public class GastronomiesRepository extends Repository<Gastronomy> {

	/**
	 * Bundle keys read by newItem; the location is read with BundleUtils.getApiLocation, the other
	 * two as plain strings.
	 */
	public static final String ARG_LOCATION = "location";
	public static final String ARG_TITLE = "title";
	public static final String ARG_TEXT = "text";

	public GastronomiesRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
		super(oa, Type.GASTRONOMIES, syncLogger);
	}

	@NonNull
	@Override
	protected Class<Gastronomy> getObjectClass() {
		return Gastronomy.class;
	}

	/**
	 * Creates a new gastronomy with a freshly generated local id.
	 *
	 * @param args Create arguments. Currently supported: {@link #ARG_LOCATION}, {@link #ARG_TITLE} ({@code String}), {@link #ARG_TEXT} ({@code String})
	 * @return A new gastronomy that is not stored yet
	 */
	@Override
	public Gastronomy newItem(@Nullable Bundle args) {
		// With null args, title, text and location all stay null, and an item is still returned.
		String title = args != null ? args.getString(ARG_TITLE) : null;
		String text = args != null ? args.getString(ARG_TEXT) : null;
		@Nullable ApiLocation location = args != null ? BundleUtils.getApiLocation(args, ARG_LOCATION) : null;

		// The same generated value becomes both the id and the localId field, so the unsaved item
		// can be addressed locally before any backend id exists.
		String localId = getSyncEngine().generateId();

		// One text string fills both the teaser and the long text.
		return Gastronomy.builder()
			.id(localId)
			.set("localId", localId)
			.title(title)
			.teaserText(text)
			.texts(Texts.builder().longText(text).build())
			.point(location)
			.meta(Meta.builder().workflow(Meta.WorkflowState.NEW).build())
			.build();
	}

	@WorkerThread
	@Override
	protected Gastronomy createBlocking(Gastronomy gastronomy) {
		if (!SyncUtils.isSyncable(gastronomy)) {
			return null;
		}

		Meta.Builder metaBuilder;
		if (gastronomy.getMeta() != null) {
			metaBuilder = gastronomy.getMeta().newBuilder();
		} else {
			metaBuilder = Meta.builder();
		}

		// When the preserveWorkflowState resource is false, every local create resets the workflow
		// to NEW; when true, the workflow from the existing meta is left as it is.
		if (!getOA().getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.preserveWorkflowState)) {
			metaBuilder.workflow(Meta.WorkflowState.NEW);
		}

		Timestamp.Builder timestampBuilder = gastronomy.getMeta() != null && gastronomy.getMeta().getTimestamp() != null ? gastronomy.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
		// The teaser is overwritten with the long text below; if texts is null, the teaser becomes
		// null.
		String longText = gastronomy.getTexts() != null ? gastronomy.getTexts().getLong() : null;
		// One timestamp string feeds createdAt, lastModifiedAt and the engine call, so all three
		// match exactly.
		String timestamp = TimestampUtils.iso8601Timestamp();

		gastronomy = gastronomy.newBuilder().meta(metaBuilder.timestamp(timestampBuilder.createdAt(timestamp).lastModifiedAt(timestamp).build()).build()).teaserText(longText).build();
        // The first argument to create is null here, unlike update, which passes the local id.
        final ObjectNode json = getSyncEngine().create(null, getDbJson().asJson(gastronomy), getDbJson().asSnippetJson(gastronomy), timestamp);

		Gastronomy storedObject = null;
		if (json != null) {
			storedObject = getDbJson().fromJson(json, Gastronomy.class);
		}
		// The cached id set is refreshed only after a successful create; update does not change
		// the set of ids, so it skips this.
		if (storedObject != null) {
			refreshCachedIds();
			sendCreateBroadcast(SyncUtils.getLocalId(storedObject), SyncUtils.getBackendId(storedObject));
		}

		return storedObject;
	}

	@WorkerThread
	@Override
	protected Gastronomy updateBlocking(Gastronomy existingStoredObject) {
		if (!SyncUtils.isSyncable(existingStoredObject)) {
			return null;
		}

		Meta.Builder metaBuilder;
		if (existingStoredObject.getMeta() != null) {
			metaBuilder = existingStoredObject.getMeta().newBuilder();
		} else {
			metaBuilder = Meta.builder();
		}

		if (!getOA().getContext().getResources().getBoolean(AppResourceIds.BooleanResourceIds.preserveWorkflowState)) {
			metaBuilder.workflow(Meta.WorkflowState.NEW);
		}

		Timestamp.Builder timestampBuilder = existingStoredObject.getMeta() != null && existingStoredObject.getMeta().getTimestamp() != null ? existingStoredObject.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
		// Only lastModifiedAt is renewed on update; createdAt and the texts are left as they were.
		existingStoredObject = existingStoredObject.newBuilder().meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build()).build();

        // Keyed by local id, so an object that has not yet reached the server can still be
        // updated.
        final ObjectNode json = getSyncEngine().update(
			SyncUtils.getLocalId(existingStoredObject),
			getDbJson().asJson(existingStoredObject),
			getDbJson().asSnippetJson(existingStoredObject));

		Gastronomy storedObject = null;
		if (json != null) {
			storedObject = getDbJson().fromJson(json, Gastronomy.class);
		}
		if (storedObject != null) {
			sendUpdateBroadcast(SyncUtils.getLocalId(storedObject), SyncUtils.getBackendId(storedObject));
		}

		return storedObject;
	}

	/**
	 * Loads all persisted items based on the given query.
	 *
	 * @param query The repository query
	 * @return A {@link PageableRequest request} that will return {@link GastronomySnippet}s
	 */
	@AnyThread
	public PageableRequest<GastronomySnippet> loadGastronomySnippets(@NonNull GastronomiesRepositoryQuery query) {
		return loadGastronomySnippets(query, null);
	}

	/**
	 * Loads all persisted items based on the given query.
	 *
	 * @param query The repository query
	 * @return A {@link PageableRequest request} that will return {@link Gastronomy gastronomies}
	 */
	@AnyThread
	public PageableRequest<Gastronomy> loadGastronomies(@NonNull GastronomiesRepositoryQuery query) {
		return loadGastronomies(query, null);
	}

	/**
	 * Loads all persisted items based on the given query.
	 *
	 * @param query The repository query
	 * @param cachingOptions Caching options for this request
	 * @return A {@link PageableRequest request} that will return {@link GastronomySnippet}s
	 */
	@AnyThread
	public PageableRequest<GastronomySnippet> loadGastronomySnippets(@NonNull GastronomiesRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
		// query.mCount bounds the pager. For each block it runs loadIds on
		// query.newBlockQuery(offset, limit) and then passes that id list to
		// contents().loadGastronomySnippets with the same caching options.
		return RequestFactory.createChainedPagerRequest(query.mCount,
			(idList) -> getOA().contents().loadGastronomySnippets(idList, cachingOptions),
			(offset, limit) -> loadIds(query.newBlockQuery(offset, limit), cachingOptions));
	}

	/**
	 * Loads all persisted items based on the given query.
	 *
	 * @param query The repository query
	 * @param cachingOptions Caching options for this request
	 * @return A {@link PageableRequest request} that will return {@link Gastronomy gastronomies}
	 */
	@AnyThread
	public PageableRequest<Gastronomy> loadGastronomies(@NonNull GastronomiesRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
		// Same chaining as the snippet variant, but the id list is resolved to full Gastronomy
		// objects.
		return RequestFactory.createChainedPagerRequest(query.mCount,
			(idList) -> getOA().contents().loadGastronomies(idList, cachingOptions),
			(offset, limit) -> loadIds(query.newBlockQuery(offset, limit), cachingOptions));
	}

	@NonNull
	@WorkerThread
	@Override
	protected SyncData<List<ResultIdObject>> fetchAllIds() {
		CommunityResult<IdListAnswer> idsResult = getOA().communityX().synchronization().loadGastronomyIds().sync();
		if (idsResult == null || idsResult.getData() == null) {
			// Only NOT_LOGGED_IN is told apart; any other failure, including a null result, is
			// reported as NETWORK_ERROR.
			if (idsResult != null && idsResult.getError() != null && idsResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
				getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
				return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
			}
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}

		List<ResultIdObject> results = new ArrayList<>();

		for (IdObject item : idsResult.getData().getContents()) {
			String lastModifiedAt = SyncUtils.getLastModifiedAt(item);
			// Ids without a last-modified value still get a non-null marker string, so every
			// ResultIdObject carries a comparable value. For example, an item with no timestamp is
			// listed with "missing_timestamp".
			if (lastModifiedAt == null) {
				lastModifiedAt = "missing_timestamp";
			}
			results.add(new ResultIdObject(item.getId(), lastModifiedAt));
		}

		getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + results.size() + " ids (ids = " + convertIdList(results) + ")");
		return new SyncData<>(results, null);
	}

	@NonNull
	@WorkerThread
	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
		CommunityResult<List<Gastronomy>> itemsResult = getOA().communityX().synchronization().loadGastronomies(ids).sync();
		if (itemsResult == null || itemsResult.getData() == null) {
			if (itemsResult != null && itemsResult.getError() != null && itemsResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
				getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error NOT_LOGGED_IN");
				return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
			}
			getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}

		List<ResultObject> results = new ArrayList<>();
		for (Gastronomy item : itemsResult.getData()) {
			// Each server object is stored with both JSON forms and its meta lastModifiedAt, keyed
			// by its server id.
			results.add(new ResultObject(item.getId(), getDbJson().asJson(item), getDbJson().asSnippetJson(item), SyncUtils.getMetaLastModifiedAt(item)));
		}

		getSyncLogger().d(getClass().getSimpleName(), "fetchObjectsFromServer(): loaded " + results.size() + " ids");
		return new SyncData<>(results, null);
	}

	@NonNull
	@WorkerThread
	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode currentObject) {
		CommunityResult<Boolean> deleteResult = getOA().communityX().synchronization().deleteGastronomy(id).sync();
		// A response whose data is false also counts as a failure, so a delete is only confirmed
		// when the server answers true.
		if (deleteResult == null || deleteResult.getData() == null || !deleteResult.getData()) {
			if (deleteResult != null && deleteResult.getError() != null && deleteResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
				getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NOT_LOGGED_IN");
				return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
			}
			getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}

		getSyncLogger().d(getClass().getSimpleName(), "deleteObjectOnServer(): successfully deleted " + id);
		// The confirmed delete carries the id and null as its second value.
		return new SyncData<>(new DeleteResultObject(id, null), null);
	}

	@NonNull
	@WorkerThread
	@Override
	protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode currentObject, @Nullable String localId) {
		Gastronomy gastronomy = getDbJson().fromJson(currentObject, Gastronomy.class);

		// An unsyncable stored object yields CONTINUE_WITH_OBJECT_ERROR instead of a network or
		// login error, and no upload is attempted.
		if (!SyncUtils.isSyncable(gastronomy)) {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): gastronomy is not valid: " + currentObject.toString());
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		// The helper is created before the upload body is built, because its upload images and
		// primary image replace the object's own.
		ImageUploadHelper uploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), gastronomy);

		Meta.Builder metaBuilder;
		if (gastronomy.getMeta() != null) {
			metaBuilder = gastronomy.getMeta().newBuilder();
		} else {
			metaBuilder = Meta.builder();
		}
		// The local id is sent in externalInfo so the server copy carries a link back to the local
		// object; update clears this field instead.
		metaBuilder = metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(gastronomy)).build());

		// id and localId are cleared because the server assigns the new id; the result below is
		// keyed by that server id.
		Gastronomy.Builder builder = gastronomy.newBuilder()
			.id(null)
			.set("localId", null)
			.images(uploadHelper.getUploadImages())
			.primaryImage(uploadHelper.getUploadPrimaryImage())
			.meta(metaBuilder.build());

		ObjectNode data = SyncUtils.asUploadJson(builder.build());

		CommunityResult<SyncAnswer<Gastronomy>> result = getOA().communityX().synchronization().createGastronomy(data).sync();

		// Outcomes are checked in a fixed order: a returned object, then a session error, then API
		// errors, then network failure. For example, data with a null object and a non-null errors
		// list gives CREATE_OR_UPDATE_ON_SERVER_FAILED, unless result.getError() is also set, in
		// which case the session error wins.
		if (result != null && result.getData() != null && result.getData().getObject() != null) {
			Gastronomy item = result.getData().getObject();
			getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + item.getId() + "): successfully created");

			// The server's images are passed back through the same helper so that the stored
			// result uses the helper's image mapping.
			Gastronomy processedItem = item.newBuilder().images(uploadHelper.createResultImages(item)).primaryImage(uploadHelper.createResultPrimaryImage(item)).build();
			return new SyncData<>(new ResultObject(processedItem.getId(), getDbJson().asJson(processedItem), getDbJson().asSnippetJson(processedItem), SyncUtils.getMetaLastModifiedAt(processedItem)), null);
		} else if (result != null && result.getError() != null) {
			SyncError syncError;
			// Any session error other than NOT_LOGGED_IN becomes UNKNOWN_ERROR.
			if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
				syncError = SyncError.NOT_LOGGED_IN;
			} else {
				syncError = SyncError.UNKNOWN_ERROR;
			}
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + syncError.name());
			return new SyncData<>(null, syncError);
		} else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
			return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
		} else {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}
	}

	@NonNull
	@WorkerThread
	@Override
	protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode currentObject, @NonNull List<SyncPatch> patches, @Nullable String localId) {
		Gastronomy gastronomy = getDbJson().fromJson(currentObject, Gastronomy.class);

		if (!SyncUtils.isSyncable(gastronomy)) {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): gastronomy is not valid: " + currentObject.toString());
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		ImageUploadHelper uploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), gastronomy);

		Meta.Builder metaBuilder;
		if (gastronomy.getMeta() != null) {
			metaBuilder = gastronomy.getMeta().newBuilder();
		} else {
			metaBuilder = Meta.builder();
		}
		// externalInfo is cleared on update, so the local-id link is sent only on create.
		metaBuilder = metaBuilder.externalInfo(null);

		// Unlike create, the id is kept, and localId is still cleared from the body.
		Gastronomy.Builder builder = gastronomy.newBuilder()
			.images(uploadHelper.getUploadImages())
			.primaryImage(uploadHelper.getUploadPrimaryImage())
			.set("localId", null)
			.meta(metaBuilder.build());

		ObjectNode data = SyncUtils.asUploadJson(builder.build());

		// The server id from the parameter selects the object to update; the local id parameter is
		// not used in this method.
		CommunityResult<SyncAnswer<Gastronomy>> result = getOA().communityX().synchronization().updateGastronomy(id, data).sync();

		// Same outcome order as create: object, then session error, then API errors, then network
		// error.
		if (result != null && result.getData() != null && result.getData().getObject() != null) {
			getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");

			Gastronomy item = result.getData().getObject();
			Gastronomy processedItem = item.newBuilder().images(uploadHelper.createResultImages(item)).primaryImage(uploadHelper.createResultPrimaryImage(item)).build();
			return new SyncData<>(new ResultObject(processedItem.getId(), getDbJson().asJson(processedItem), getDbJson().asSnippetJson(processedItem), SyncUtils.getMetaLastModifiedAt(processedItem)), null);
		} else if (result != null && result.getError() != null) {
			SyncError syncError;
			if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
				syncError = SyncError.NOT_LOGGED_IN;
			} else {
				syncError = SyncError.UNKNOWN_ERROR;
			}
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): session error: " + syncError.name());
			return new SyncData<>(null, syncError);
		} else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
			return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
		} else {
			getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}
	}

	@Override
	protected boolean syncShouldStart(@NonNull SyncTrigger syncTrigger) {
		// Sync is never started for gastronomies, whatever the trigger
		return false;
	}

	@Nullable
	@Override
	protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @Nullable String objectId, @NonNull List<ObjectNode> queuedObjects) {
		return null;
	}
}
