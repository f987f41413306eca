/*
 * Keeps condition objects in step between the local sync engine and the server. newItem builds a
 * local draft. createBlocking and updateBlocking stamp its timestamps, hand its full and snippet
 * JSON to the sync engine, then broadcast the local and backend ids. The fetch, create, update and
 * delete-on-server overrides each run one blocking server call and turn its CommunityResult into a
 * SyncData that holds either a result or a SyncError. Server create and update also map parent
 * local ids to backend ids, prepare images through ImageUploadHelper, and afterwards invalidate
 * the cached entries of every parent. The paged loaders pair an id query with a content loader.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.databind.node.ObjectNode;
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
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConditionsRepository extends Repository<Condition> {

	/**
	 * Category ids for conditions. newItem always assigns DEFAULT_CATEGORY_ID_CURRENT_CONDITION,
	 * so a new item starts in that category whatever the arguments contain.
	 */
	public static final String DEFAULT_CATEGORY_ID_CLOSURE              = "8501";
	public static final String DEFAULT_CATEGORY_ID_CURRENT_CONDITION    = "8502";
	public static final String DEFAULT_CATEGORY_ID_NOTICE               = "8504";

	/**
	 * Bundle keys read by newItem. All are read as strings except ARG_LOCATION, which goes through
	 * BundleUtils.getApiLocation. The ARG_PARENT_ID value is read as one string and wrapped in a
	 * one-element list.
	 */
	public static final String ARG_TITLE = "title";
	public static final String ARG_TEXT = "text";
	public static final String ARG_RISK_DESCRIPTION = "riskDescription";
	public static final String ARG_WEATHER_DESCRIPTION = "weatherDescription";
	public static final String ARG_DAY_OF_INSPECTION = "dayOfInspection";
	public static final String ARG_LOCATION = "location";
	public static final String ARG_PARENT_ID = "parentIds";

	/**
	 * Passes Repository.Type.CONDITIONS to the base class; the log lines below use
	 * getType().mIdentifier as their prefix.
	 */
	public ConditionsRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
		super(oa, Repository.Type.CONDITIONS, syncLogger);
	}

	/**
	 * Supplies the concrete class at runtime, since the generic parameter of Repository<Condition>
	 * is erased.
	 */
	@Override
	protected Class<Condition> getObjectClass() {
		return Condition.class;
	}

	@Nullable
	@Override
	public Condition newItem(@Nullable Bundle arguments) {
		String title = (arguments != null) ? arguments.getString(ARG_TITLE) : null;
		String text = (arguments != null) ? arguments.getString(ARG_TEXT) : null;
		String riskDescription = (arguments != null) ? arguments.getString(ARG_RISK_DESCRIPTION) : null;
		String weatherDescription = (arguments != null) ? arguments.getString(ARG_WEATHER_DESCRIPTION) : null;
		String dayOfInspection = (arguments != null) ? arguments.getString(ARG_DAY_OF_INSPECTION) : null;
		ApiLocation location = (arguments != null) ? BundleUtils.getApiLocation(arguments, ARG_LOCATION) : null;
		String parentId = (arguments != null) ? arguments.getString(ARG_PARENT_ID) : null;

		String localId = getSyncEngine().generateId();

		// The freshly generated id is set both as id and as "localId", so the draft is addressed
		// by that local id until the server assigns its own. No parent id gives null oois rather
		// than an empty list.
		return Condition.builder()
				.id(localId)
				.set("localId", localId)
				.title(title)
				.category(Category.builder().id(DEFAULT_CATEGORY_ID_CURRENT_CONDITION).title("").ooiType(OoiType.CONDITION).build())
				.teaserText(text)
				.texts(Texts.builder()
						.longText(text)
						.riskDescription(riskDescription)
						.weatherDescription(weatherDescription)
						.build())
				.dayOfInspection(dayOfInspection)
				.point(location)
				.oois((parentId != null) ? Collections.singletonList(IdObject.builder().id(parentId).build()) : null)
				.build();
	}

	@WorkerThread
	@Override
	protected Condition createBlocking(@NonNull Condition object) {
		if (!SyncUtils.isSyncable(object)) {
			return null;
		}

		// Starting from newBuilder of the existing meta and timestamp keeps their other fields; a
		// missing meta or timestamp starts from an empty builder.
		Meta.Builder meta = (object.getMeta() != null) ? object.getMeta().newBuilder() : Meta.builder();
		Timestamp.Builder timestamp = (object.getMeta() != null && object.getMeta().getTimestamp() != null) ? object.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

		// The teaser is overwritten with the long text, so any teaser set on the incoming object
		// is lost on create.
		String text = (object.getTexts() != null) ? object.getTexts().getLong() : null;
		// One timestamp value serves as createdAt, as lastModifiedAt and as the createdAt argument
		// to the engine, so all three match.
		String createdAt = TimestampUtils.iso8601Timestamp();

		Condition result = null;

		Condition localObject = object.newBuilder()
				.meta(meta.timestamp(timestamp.createdAt(createdAt).lastModifiedAt(createdAt).build()).build())
				.teaserText(text)
				.build();

		// Only the first entry of oois is passed to the engine as the parent id. A null or empty
		// list passes null.
		IdObject adressNearest = (localObject.getOois() != null && !localObject.getOois().isEmpty()) ? localObject.getOois().get(0) : null;

		ObjectNode jsonNode = getSyncEngine().create(
				(adressNearest != null) ? adressNearest.getId() : null,
				getDbJson().asJson(localObject),
				getDbJson().asSnippetJson(localObject),
				createdAt);

		if (jsonNode != null) {
			result = getDbJson().fromJson(jsonNode, Condition.class);
		}

		if (result != null) {
			// Runs only after a successful create; updateBlocking does not call it.
			refreshCachedIds();

			sendCreateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
		}

		return result;
	}

	@WorkerThread
	@Override
	protected Condition updateBlocking(@NonNull Condition object) {
		if (!SyncUtils.isSyncable(object)) {
			return null;
		}

		Meta.Builder meta = (object.getMeta() != null) ? object.getMeta().newBuilder() : Meta.builder();
		Timestamp.Builder timestamp = (object.getMeta() != null && object.getMeta().getTimestamp() != null) ? object.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

		Condition localObject = object.newBuilder()
				.meta(meta.timestamp(timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
				.build();

		Condition result = null;

		ObjectNode jsonNode = getSyncEngine().update(
				SyncUtils.getLocalId(localObject),
				getDbJson().asJson(localObject),
				getDbJson().asSnippetJson(localObject));

		if (jsonNode != null) {
			result = getDbJson().fromJson(jsonNode, Condition.class);
		}

		if (result != null) {
			sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
		}

		return result;
	}

	@NonNull
	public PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull ConditionsRepositoryQuery query) {
		return loadConditionSnippets(query, null);
	}

	@NonNull
	public PageableRequest<Condition> loadConditions(@NonNull ConditionsRepositoryQuery query) {
		return loadConditions(query, null);
	}

	@NonNull
	public PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull ConditionsRepositoryQuery query,
	                                                               @Nullable CachingOptions cachingOptions) {
		// query.mCount is passed as the count for the pager. For each block the pager asks for an
		// offset and limit (for example offset 20, limit 10 gives query.newBlockQuery(20, 10)),
		// loadIds returns that block's ids, and contents().loadConditionSnippets loads the
		// snippets for those ids. Both steps use the same cachingOptions.
		return RequestFactory.createChainedPagerRequest(
				query.mCount,
				ids -> getOA().contents().loadConditionSnippets(ids, cachingOptions),
				(offset, limit) -> loadIds(query.newBlockQuery(offset, limit), cachingOptions));
	}

	@NonNull
	public PageableRequest<Condition> loadConditions(@NonNull ConditionsRepositoryQuery query,
	                                                 @Nullable CachingOptions cachingOptions) {
		// Same chaining as the snippet loader, but the id blocks are resolved to full Condition
		// objects.
		return RequestFactory.createChainedPagerRequest(
				query.mCount,
				ids -> getOA().contents().loadConditions(ids, cachingOptions),
				(offset, limit) -> loadIds(query.newBlockQuery(offset, limit), cachingOptions));
	}

	@Override
	@Nullable
	protected SyncData<List<ResultIdObject>> fetchAllIds() {
		CommunityResult<IdListAnswer> result = getOA().communityX().synchronization()
				.loadConditionIds()
				.sync();

		if (result != null && result.getData() != null) {
			IdListAnswer answer = result.getData();
			List<ResultIdObject> allIds = new ArrayList<>();
			for (IdObject idObject : answer.getContents()) {
				String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
				// Ids without a last-modified time still get an entry, with the fixed string
				// "missing_timestamp" in the timestamp slot instead of null.
				allIds.add(new ResultIdObject(idObject.getId(), (lastModifiedAt != null) ? lastModifiedAt : "missing_timestamp"));
			}

			getSyncLogger().d(getClass().getSimpleName(),
					getType().mIdentifier + ": fetchAllIds(): loaded " + allIds.size() + " ids (ids = " + convertIdList(allIds) + ")");

			return new SyncData<>(allIds, null);
		} else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
			return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
		} else {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}
	}

	@Override
	@WorkerThread
	@Nullable
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
		CommunityResult<List<Condition>> result = getOA().communityX().synchronization()
				.loadConditions(ids)
				.sync();

		if (result != null && result.getData() != null) {
			List<ResultObject> objects = new ArrayList<>();
			for (Condition condition : result.getData()) {
				objects.add(new ResultObject(condition.getId(), getDbJson().asJson(condition), getDbJson().asSnippetJson(condition), SyncUtils.getMetaLastModifiedAt(condition)));
			}

			getSyncLogger().d(getClass().getSimpleName(),
					getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + objects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");

			return new SyncData<>(objects, null);
		} else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(ids.toArray()) + ")");
			return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
		} else {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(ids.toArray()) + ")");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}
	}

	@Override
	@WorkerThread
	@Nullable
	protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode node) {
		CommunityResult<Boolean> result = getOA().communityX().synchronization()
				.deleteCondition(id)
				.sync();

		// Success needs getData() to be Boolean true; getData() is checked for null first because
		// it is unboxed. A false answer without NOT_LOGGED_IN falls through to NETWORK_ERROR.
		if (result != null && result.getData() != null && result.getData()) {
			if (node != null) {
				Condition condition = getDbJson().fromJson(node, Condition.class);
				if (condition != null) {
					invalidateCachedObjects(condition);
				}
			}

			getSyncLogger().d(getClass().getSimpleName(),
					getType().mIdentifier + ": deleteObjectOnServer(id = " + id + "): successfully deleted");
			return new SyncData<>(new DeleteResultObject(id, null), null);
		} else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": deleteObjectOnServer(id = " + id + "): error NOT_LOGGED_IN");
			return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
		} else {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": deleteObjectOnServer(id = " + id + "): error NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}
	}

	@Nullable
	@Override
	protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag,
	                                @NonNull String id,
	                                @NonNull List<ObjectNode> nodes) {
		return null;
	}

	@Override
	@WorkerThread
	@Nullable
	protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode node,
	                                                      @NonNull String createdAt) {
		Condition condition = getDbJson().fromJson(node, Condition.class);
		if (!SyncUtils.isSyncable(condition)) {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": createObjectOnServer(): condition is not valid: " + node.toString());
			// return 'null' for the object, since we cannot sync this node at this moment
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		// A null result from the mapping means the parents cannot be expressed in backend ids yet,
		// and this object is skipped like an invalid one.
		List<String> parentIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(
				CollectionUtils.asIdList(condition.getOois()));
		if (parentIds == null) {
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		// The helper is created before the upload because the same instance supplies the upload
		// images now and maps the server's answer back into result images later.
		Repository.ImageUploadHelper imageUploadHelper = Repository.ImageUploadHelper.createBlocking(getOA().getContext(), condition);
		// The local id is written into meta externalInfo on create; the update path clears
		// externalInfo to null instead.
		Meta meta = ((condition.getMeta() != null) ? condition.getMeta().newBuilder() : Meta.builder()).externalInfo(IdObject.builder().id(SyncUtils.getLocalId(condition)).build()).build();
		// id and "localId" are nulled so the server receives no local identifiers, and oois is
		// replaced by the mapped backend ids.
		ObjectNode sanitizedNode = SyncUtils.asUploadJson(condition.newBuilder()
				.id(null)
				.set("localId", null)
				.images(imageUploadHelper.getUploadImages())
				.primaryImage(imageUploadHelper.getUploadPrimaryImage())
				.oois(CollectionUtils.asIdObjectList(parentIds))
				.meta(meta)
				.build());

		CommunityResult<SyncAnswer<Condition>> result = getOA().communityX().synchronization()
				.createCondition(sanitizedNode)
				.sync();
		// The checks run in this order: a returned object means success; any session error becomes
		// NOT_LOGGED_IN or UNKNOWN_ERROR; API errors in the answer become
		// CREATE_OR_UPDATE_ON_SERVER_FAILED; anything else is NETWORK_ERROR. A result carrying
		// both a session error and API errors is therefore reported as the session error.
		if (result != null && result.getData() != null && result.getData().getObject() != null) {

			Condition object = result.getData().getObject();
			getSyncLogger().d(getClass().getSimpleName(),
					getType().mIdentifier + ": createObjectOnServer(id = " + object.getId() + "): successfully created");

			// The server's object is taken as the base and only its images and primary image are
			// replaced by what the helper derives from it.
			Condition.Builder builder = object.newBuilder()
					.images(imageUploadHelper.createResultImages(object))
					.primaryImage(imageUploadHelper.createResultPrimaryImage(object));

			Condition resultObject = builder.build();

			// Runs before the result is returned, so the cached parent entries no longer hold the
			// state from before this create.
			invalidateCachedObjects(resultObject);

			return new SyncData<>(
					new ResultObject(
							resultObject.getId(),
							getDbJson().asJson(resultObject),
							getDbJson().asSnippetJson(resultObject),
							SyncUtils.getMetaLastModifiedAt(resultObject)),
					null);

		} else if (result != null && result.getError() != null) {
			SyncError syncError = (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": createObjectOnServer(): session error: " + syncError.name());
			return new SyncData<>(null, syncError);
		} else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
			return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
		}

		getSyncLogger().e(getClass().getSimpleName(),
				getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
		return new SyncData<>(null, SyncError.NETWORK_ERROR);
	}

	@Override
	@WorkerThread
	@Nullable
	protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id,
	                                                      @NonNull ObjectNode node,
	                                                      @NonNull List<SyncPatch> patches,
	                                                      @NonNull String updatedAt) {
		Condition condition = getDbJson().fromJson(node, Condition.class);
		if (!SyncUtils.isSyncable(condition)) {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): condition is not valid: " + node.toString());
			// return 'null' for the object, since we cannot sync this node at this moment
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		List<String> parentIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(
				CollectionUtils.asIdList(condition.getOois()));
		if (parentIds == null) {
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		Repository.ImageUploadHelper imageUploadHelper = Repository.ImageUploadHelper.createBlocking(getOA().getContext(), condition);
		// Setting externalInfo to null drops the local id that the create path stored there.
		Meta meta = ((condition.getMeta() != null) ? condition.getMeta().newBuilder() : Meta.builder()).externalInfo(null).build();
		ObjectNode sanitizedNode = SyncUtils.asUploadJson(condition.newBuilder()
				.set("localId", null)
				.images(imageUploadHelper.getUploadImages())
				.primaryImage(imageUploadHelper.getUploadPrimaryImage())
				.oois(CollectionUtils.asIdObjectList(parentIds))
				.meta(meta)
				.build());

		CommunityResult<SyncAnswer<Condition>> result = getOA().communityX().synchronization()
				.updateCondition(id, sanitizedNode)
				.sync();

		if (result != null && result.getData() != null && result.getData().getObject() != null) {
			getSyncLogger().d(getClass().getSimpleName(),
					getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");

			Condition object = result.getData().getObject();
			Condition.Builder builder = object.newBuilder()
					.images(imageUploadHelper.createResultImages(object))
					.primaryImage(imageUploadHelper.createResultPrimaryImage(object));

			Condition resultObject = builder.build();

			invalidateCachedObjects(resultObject);

			return new SyncData<>(
					new ResultObject(
							resultObject.getId(),
							getDbJson().asJson(resultObject),
							getDbJson().asSnippetJson(resultObject),
							SyncUtils.getMetaLastModifiedAt(resultObject)),
					null);
		} else if (result != null && result.getError() != null) {
			SyncError syncError = (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): session error: " + syncError.name());
			return new SyncData<>(null, syncError);
		} else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
			getSyncLogger().e(getClass().getSimpleName(),
					getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
			return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
		}

		getSyncLogger().e(getClass().getSimpleName(),
				getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
		return new SyncData<>(null, SyncError.NETWORK_ERROR);
	}

	@WorkerThread
	private void invalidateCachedObjects(@NonNull Condition object) {
		for (String parentId : CollectionUtils.asIdSet(object.getOois())) {
			// invalidate cache
			getOA().communityX().synchronization().invalidateCachedOoi(parentId).sync();
			getOA().communityX().synchronization().invalidateCachedRelatedContentIds(
					parentId, RelatedQuery.builder()
							.id(parentId)
							.type(RelatedQuery.Type.CONDITIONS)
							.sortBy(RelatedQuery.SortBy.CREATED_AT)
							.build()
			).sync();
		}
	}
}
