/*
 * Manages comments on other objects (OOIs) in two ways: it keeps drafts in the local sync engine
 * store, and it exchanges them with the community synchronization endpoints. newItem builds an
 * unsaved draft from bundle arguments. createBlocking and updateBlocking stamp timestamps, write
 * full and snippet JSON to the local store and broadcast the change. The server-side overrides
 * turn stored JSON into upload JSON, swap the related OOI's local id for its backend id, upload
 * images and invalidate the caches of affected objects. The pager loaders read id blocks from the
 * local query and resolve them through the contents API, while getAssessmentFor reads a positive
 * rating straight from the store.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Binds the generic repository to Type.COMMENTS. Every server call below blocks on sync(), so
 * these methods must run off the main thread.
 */
public class CommentsRepository extends Repository<Comment> {

  /**
   * Bundle keys read by newItem. Values must be stored with matching types: a RelatedOoi readable
   * by BundleUtils, a double, a String, a long in milliseconds, and a Serializable Label.
   */
  public static final String ARG_RELATED_OOI = "relatedOoi";
  public static final String ARG_ASSESSMENT = "assessment";
  public static final String ARG_TEXT = "text";
  public static final String ARG_EXPERIENCED_AT = "experiencedAt";
  public static final String ARG_LABEL = "label";

  /**
   * The logger passed in is the one returned by getSyncLogger() in the server-side methods below.
   */
  public CommentsRepository(OAX oa, Logger syncLogger) {
    super(oa, Type.COMMENTS, syncLogger);
  }

  @Override
  @NonNull
  protected Class<Comment> getObjectClass() {
    return Comment.class;
  }

  /**
   * <p>{@inheritDoc}</p>
   *
   * <p>The following arguments are read from the bundle:</p>
   *
   * <p>A {@link RelatedOoi} with {@link #ARG_RELATED_OOI}.</p>
   *
   * <p>A {@code double} with {@link #ARG_ASSESSMENT}.</p>
   *
   * <p>A {@code String} with {@link #ARG_TEXT}.</p>
   *
   * <p>A {@code long} timestamp in millis with {@link #ARG_EXPERIENCED_AT}.</p>
   *
   * <p>A {@link Label} with {@link #ARG_LABEL}.</p>
   *
   * @see Comment#getFor()
   * @see RepositoryManager
   * @see #getSyncEngine()
   */
  @CheckResult
  @Override
  @NonNull
  public Comment newItem(@Nullable Bundle arguments) {
    // A null bundle makes every argument absent. Missing keys fall back to sentinels: NaN for the
    // assessment and -1 for experiencedAt, which are turned into null fields below.
    final RelatedOoi relatedOoi = arguments != null ? BundleUtils.getRelatedOoi(arguments, ARG_RELATED_OOI) : null;
    final double assessment = arguments != null ? arguments.getDouble(ARG_ASSESSMENT, Double.NaN) : Double.NaN;
    final String text = arguments != null ? arguments.getString(ARG_TEXT) : null;
    // Because -1 is the sentinel, a caller that really stores -1 ms gets no experiencedAt at all.
    // Any other value, e.g. 0, becomes an ISO 8601 timestamp.
    final long experiencedAt = arguments != null ? arguments.getLong(ARG_EXPERIENCED_AT, -1) : -1;
    final Label label = arguments != null ? (Label) arguments.getSerializable(ARG_LABEL) : null;

    // One generated id is used as both id and localId, so the draft is found by its local id until
    // it is uploaded. createObjectOnServer clears both before upload.
    String id = getSyncEngine().generateId();
    // The title is copied from the related OOI. The same text fills both longText and teaserText,
    // and an assessment of 4.0 becomes Double 4.0 while NaN becomes null.
    return Comment.builder()
        .id(id)
        .set("localId", id)
        .title(relatedOoi != null ? relatedOoi.getTitle() : null)
        .forOoi(relatedOoi)
        .assessment(Double.isNaN(assessment) ? null : Double.valueOf(assessment))
        .addLabel(label)
        .experiencedAt(experiencedAt != -1 ? TimestampUtils.iso8601Timestamp(experiencedAt) : null)
        .texts(Texts.builder().longText(text).build())
        .teaserText(text)
        .build();
  }

  @CheckResult
  @Nullable
  @Override
  protected Comment createBlocking(@NonNull Comment object) {
    // Objects that fail the syncability check are rejected with null before anything is written.
    // Null is also returned when the sync engine returns no JSON.
    if (!SyncUtils.isSyncable(object)) {
      return null;
    }

    // Existing meta and timestamp builders are reused, so only the timestamp fields set below
    // change and all other meta fields are kept.
    final Meta.Builder meta = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();
    final Timestamp.Builder timestamp = object.getMeta() != null && object.getMeta().getTimestamp() != null ? object.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

    // The long text is also used as teaser text
    String longText = object.getTexts() != null ? object.getTexts().getLong() : null;

    // One timestamp value is used for createdAt, lastModifiedAt and the engine's create call, so
    // all three match for a new comment.
    final String lastModifiedAt = TimestampUtils.iso8601Timestamp();
    final Comment objectToCreate = object.newBuilder()
        .meta(meta.timestamp(timestamp
            .createdAt(lastModifiedAt)
            .lastModifiedAt(lastModifiedAt)
            .build()).build())
        .teaserText(longText)
        .build();

    // The record is filed under the related OOI's id and stores both the full and the snippet
    // JSON. What is returned is the engine's stored JSON read back, not the input object.
    final ObjectNode json = getSyncEngine().create(objectToCreate.getFor().getId(), getDbJson().asJson(objectToCreate), getDbJson().asSnippetJson(objectToCreate), lastModifiedAt);
    Comment newObject = json != null ? getDbJson().fromJson(json, Comment.class) : null;
    if (newObject != null) {
      // Cached ids are refreshed only after a successful create, because a new id was added.
      // Update keeps the id set and skips this step.
      refreshCachedIds();
      sendCreateBroadcast(SyncUtils.getLocalId(newObject), SyncUtils.getBackendId(newObject));
    }
    return newObject;
  }

  @CheckResult
  @Nullable
  @Override
  protected Comment updateBlocking(@NonNull Comment object) {
    if (!SyncUtils.isSyncable(object)) {
      return null;
    }

    final Meta.Builder meta = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();
    final Timestamp.Builder timestamp = object.getMeta() != null && object.getMeta().getTimestamp() != null ? object.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

    // The long text is also used as teaser text
    String longText = object.getTexts() != null ? object.getTexts().getLong() : null;

    // Only lastModifiedAt is renewed here; createdAt stays as it is in the existing timestamp.
    final Comment objectToUpdate = object.newBuilder()
        .meta(meta.timestamp(timestamp
            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
            .build()).build())
        .teaserText(longText)
        .build();

    // Updates are keyed by local id, so an object that has already been uploaded still needs its
    // localId to be updated locally.
    final ObjectNode json = getSyncEngine().update(SyncUtils.getLocalId(objectToUpdate), getDbJson().asJson(objectToUpdate), getDbJson().asSnippetJson(objectToUpdate));
    Comment updatedObject = json != null ? getDbJson().fromJson(json, Comment.class) : null;
    if (updatedObject != null) {
      sendUpdateBroadcast(SyncUtils.getLocalId(updatedObject), SyncUtils.getBackendId(updatedObject));
    }
    return updatedObject;
  }

  /**
   * Uses no caching options; see the two-argument overload for how pages are built.
   */
  @CheckResult
  @NonNull
  public PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull CommentsRepositoryQuery query) {
    return loadCommentSnippets(query, null);
  }

  /**
   * Uses no caching options; see the two-argument overload for how pages are built.
   */
  @CheckResult
  @NonNull
  public PageableRequest<Comment> loadComments(@NonNull CommentsRepositoryQuery query) {
    return loadComments(query, null);
  }

  @CheckResult
  @NonNull
  public PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull CommentsRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
    // query.mCount limits the pager. For each page, the second lambda reads one id block from the
    // local query, e.g. newBlockQuery(20, 10) for offset 20 and count 10. The first lambda then
    // loads snippets for those ids through the contents API.
    return RequestFactory.createChainedPagerRequest(query.mCount,
        offsetIds -> getOA().contents().loadCommentSnippets(offsetIds, cachingOptions),
        (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
  }

  @CheckResult
  @NonNull
  public PageableRequest<Comment> loadComments(@NonNull CommentsRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
    // Works like loadCommentSnippets but resolves each id block to full Comment objects.
    return RequestFactory.createChainedPagerRequest(query.mCount,
        offsetIds -> getOA().contents().loadComments(offsetIds, cachingOptions),
        (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
  }

  /**
   * Looks up a stored comment with a positive assessment for the given OOI.
   *
   * @return A pair of the comment's backend ID and its assessment. Null if not found.
   */
  @CheckResult
  @Nullable
  public Pair<String, Double> getAssessmentFor(@NonNull String localPoiId) {
    final long start = System.currentTimeMillis();

    // Translates the local POI id to its backend id. When no mapping exists, the id is used as
    // given, so stored comments whose json.for.id already holds that id still match.
    Map<String, String> backendPoiIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIds(CollectionUtils.wrap(localPoiId));
    String backendPoiId = backendPoiIds != null ? backendPoiIds.get(localPoiId) : null;
    if (backendPoiId == null) {
      backendPoiId = localPoiId;
    }

    // The store query selects backendId and json.assessment and filters on json.for.id equal to
    // the POI id and json.assessment greater than 0.0.
    Set<String> selectedDoubles = new HashSet<>();
    selectedDoubles.add("json.assessment");

    Map<String, String> equalStrings = new HashMap<>();
    equalStrings.put("json.for.id", backendPoiId);

    Map<String, Double> greaterDoubles = new HashMap<>();
    greaterDoubles.put("json.assessment", 0.0);

    SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
        .selectedStringProperties(CollectionUtils.wrapInSet("backendId"))
        .selectedDoubleProperties(selectedDoubles)
        .equalStringProperties(equalStrings)
        .greaterThanDoubleProperties(greaterDoubles)
        .build();
    List<SyncEngineObjectStoreQueryResult> results = getSyncEngine().query(query);

    final long duration = System.currentTimeMillis() - start;

    // Only the first result is read, so if several comments match, which one wins depends on the
    // store's result order.
    String backendId = results != null && !results.isEmpty() ? results.get(0).getString("backendId") : null;
    Double assessment = results != null && !results.isEmpty() ? results.get(0).getDouble("json.assessment") : null;
    // A comment that has not been uploaded yet may have no backendId and then yields null.
    // Example: backendId present and assessment 3.5 returns the pair of that id and 3.5.
    return backendId != null && assessment != null && assessment > 0.0 ? new Pair<>(backendId, assessment) : null;
  }

  /**
   * Comments process no queued operations: null is returned for every tag and id, which reports no
   * error.
   */
  @Override
  @Nullable
  protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @NonNull List<ObjectNode> params) {
    return null;
  }

  @Nullable
  @Override
  protected SyncData<List<ResultIdObject>> fetchAllIds() {
    // Blocks on the server call. A non-null result with data counts as success; NOT_LOGGED_IN is
    // reported as such; every other case, including a null result, becomes NETWORK_ERROR.
    CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadCommentIds().sync();
    if (result != null && result.getData() != null) {
      IdListAnswer answer = result.getData();

      List<ResultIdObject> resultIds = new ArrayList<>();
      // Each entry is paired with its last-modified timestamp so the engine can compare server and
      // local versions.
      for (IdObject ooiId : answer.getContents()) {

        String lastModifiedAt = SyncUtils.getLastModifiedAt(ooiId);
        // A missing timestamp is replaced by a fixed placeholder, so every ResultIdObject gets a
        // non-null timestamp.
        if (lastModifiedAt == null) {
          lastModifiedAt = "missing_timestamp";
        }

        resultIds.add(new ResultIdObject(ooiId.getId(), lastModifiedAt));
      }
      getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + resultIds.size() + " ids (ids = " + convertIdList(resultIds) + ")");
      return new SyncData<>(resultIds, null);
    } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
      return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
    } else {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
      return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }
  }

  @Nullable
  @Override
  protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
    // Loads the comments for the given backend ids in one request and converts each one to full
    // and snippet JSON, keeping its meta lastModifiedAt.
    CommunityResult<List<Comment>> result = getOA().communityX().synchronization().loadComments(ids).sync();
    if (result != null && result.getData() != null) {
      List<Comment> comments = result.getData();

      List<ResultObject> resultObjects = new ArrayList<>();
      for (Comment event : comments) {
        resultObjects.add(new ResultObject(event.getId(), getDbJson().asJson(event), getDbJson().asSnippetJson(event), SyncUtils.getMetaLastModifiedAt(event)));
      }
      getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
      return new SyncData<>(resultObjects, null);
    } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN");
      return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
    } else {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR");
      return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }
  }

  @Nullable
  @Override
  protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @Nullable ObjectNode objectNode) {
    // Success needs the data to be Boolean true. A false answer without NOT_LOGGED_IN falls
    // through to NETWORK_ERROR.
    CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteComment(backendId).sync();
    if (result != null && result.getData() != null && result.getData()) {
      // The stored JSON is optional. Caches are invalidated only when it is given, because the
      // related OOI id is read from it.
      Comment event = objectNode != null ? getDbJson().fromJson(objectNode, Comment.class) : null;
      if (event != null) {
        invalidateCachedObjects(event);
      }

      getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "): successfully deleted");
      // The delete result carries just the backend id, with null as its second value.
      return new SyncData<>(new DeleteResultObject(backendId, null), null);
    } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "): error NOT_LOGGED_IN");
      return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
    } else {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "): error NETWORK_ERROR");
      return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }
  }

  @Nullable
  @Override
  protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode objectNode, @NonNull String localId) {
    Comment event = getDbJson().fromJson(objectNode, Comment.class);
    // An invalid stored object yields CONTINUE_WITH_OBJECT_ERROR, so the error is tied to this
    // object rather than being a session or network failure.
    if (!SyncUtils.isSyncable(event)) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): comment is not valid: " + objectNode.toString());
      return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    // Map Ids
    List<String> relatedBackendIds = RepositoryManager.instance(getOA().getContext())
        .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(event.getFor().getId()));
    if (relatedBackendIds == null || relatedBackendIds.size() != 1) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): related ooi is not synced yet - skipping comment upload");
      return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    // Prepares the images before upload. The same helper later rebuilds the image fields from the
    // server's answer, so it must be kept until the response is handled.
    ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), event);

    // Meta
    Meta meta = event.getMeta() != null ? event.getMeta().newBuilder().build() : Meta.builder().build();
    // externalInfo carries the local id in the upload, so the created server record points back to
    // the local object.
    meta = meta.newBuilder()
        .externalInfo(IdObject.builder()
            .id(SyncUtils.getLocalId(event))
            .build())
        .build();

    // The id and localId are cleared so the server assigns the id, and for.id is swapped for the
    // mapped backend id. Example: a local POI id mapped to one backend id sends that backend id.
    event = event.newBuilder()
        .id(null) // Remove the ID
        .set("localId", null) // Remove the local ID
        .images(imageUploadHelper.getUploadImages())
        .primaryImage(imageUploadHelper.getUploadPrimaryImage())
        .forOoi(event.getFor().newBuilder()
            .id(CollectionUtils.unwrap(relatedBackendIds)) // Set the mapped backend ID
            .build())
        .meta(meta) // Set meta
        .build();

    ObjectNode jsonToUpload = SyncUtils.asUploadJson(event);
    CommunityResult<SyncAnswer<Comment>> result = getOA().communityX().synchronization().createComment(jsonToUpload).sync();
    // On success the server's object replaces the uploaded one, so its id, the backend id, goes
    // into the ResultObject.
    if (result != null && result.getData() != null && result.getData().getObject() != null) {
      event = result.getData().getObject();

      getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + event.getId() + "): successfully created");

      // The image fields are rebuilt from the server object by the helper created before upload.
      Comment refreshedEvent = event.newBuilder()
          .images(imageUploadHelper.createResultImages(event))
          .primaryImage(imageUploadHelper.createResultPrimaryImage(event))
          .build();

      // Caches are invalidated before the result is returned, so views of the commented object are
      // reloaded.
      invalidateCachedObjects(refreshedEvent);
      return new SyncData<>(new ResultObject(refreshedEvent.getId(), getDbJson().asJson(refreshedEvent), getDbJson().asSnippetJson(refreshedEvent), SyncUtils.getMetaLastModifiedAt(refreshedEvent)), null);
    } else if (result != null && result.getError() != null) {
      SyncError error = result.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + error.name());
      return new SyncData<>(null, error);
    } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
      return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
    } else {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
      return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }
  }

  @Nullable
  @Override
  protected SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId, @NonNull ObjectNode objectNode, @NonNull List<SyncPatch> patch, @Nullable String metaLastModified) {
    // Follows the same steps as createObjectOnServer, with three differences: the object's id is
    // kept, externalInfo is cleared, and the request targets the given backendId.
    Comment event = getDbJson().fromJson(objectNode, Comment.class);
    if (!SyncUtils.isSyncable(event)) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): comment is not valid: " + objectNode.toString());
      return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    // Map Ids
    List<String> relatedBackendIds = RepositoryManager.instance(getOA().getContext())
        .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(event.getFor().getId()));
    if (relatedBackendIds == null || relatedBackendIds.size() != 1) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): related ooi is not synced yet - skipping comment upload");
      return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), event);

    // Meta
    Meta meta = event.getMeta() != null ? event.getMeta().newBuilder().build() : Meta.builder().build();
    // externalInfo is dropped on update, so the local-id link is sent only when the comment is
    // created.
    meta = meta.newBuilder()
        .externalInfo(null)
        .build();

    // Only localId is cleared here; the id stays, and for.id still has to be swapped for the
    // backend id on every upload.
    event = event.newBuilder()
        .set("localId", null) // Remove the local ID
        .images(imageUploadHelper.getUploadImages())
        .primaryImage(imageUploadHelper.getUploadPrimaryImage())
        .forOoi(event.getFor().newBuilder()
            .id(CollectionUtils.unwrap(relatedBackendIds)) // Set the mapped backend ID
            .build())
        .meta(meta) // Set meta
        .build();

    ObjectNode jsonToUpload = SyncUtils.asUploadJson(event);
    // The backend id passed in selects the server record. The body carries the mapped related id
    // and the upload images.
    CommunityResult<SyncAnswer<Comment>> result = getOA().communityX().synchronization().updateComment(backendId, jsonToUpload).sync();
    if (result != null && result.getData() != null && result.getData().getObject() != null) {
      getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): successfully created");
      event = result.getData().getObject();

      Comment refreshedEvent = event.newBuilder()
          .images(imageUploadHelper.createResultImages(event))
          .primaryImage(imageUploadHelper.createResultPrimaryImage(event))
          .build();

      invalidateCachedObjects(refreshedEvent);
      return new SyncData<>(new ResultObject(refreshedEvent.getId(), getDbJson().asJson(refreshedEvent), getDbJson().asSnippetJson(refreshedEvent), SyncUtils.getMetaLastModifiedAt(refreshedEvent)), null);
    } else if (result != null && result.getError() != null) {
      SyncError error = result.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): session error: " + error.name());
      return new SyncData<>(null, error);
    } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
      return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
    } else {
      getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");
      return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }
  }

  /**
   * Invalidates server caches for the commented object and, when that object is itself a comment,
   * for the object it refers to. It then asks the repositories holding those objects locally to
   * sync and drops cached related-content id lists for each affected backend id.
   */
  private void invalidateCachedObjects(@NonNull Comment event) {
    // The invalidated OOI that is returned is used below to tell whether the commented object is
    // itself a comment.
    OoiDetailed relatedOoi = getOA().communityX().synchronization().invalidateCachedOoi(event.getFor().getId()).sync();
    getOA().communityX().synchronization().invalidateCachedOoiWithType(event.getFor().getId(), event.getFor().getType()).sync();

    List<String> backendIdsToInvalidate = new ArrayList<>();
    backendIdsToInvalidate.add(event.getFor().getId());

    // Only one level is followed: for a reply, the parent comment's target is invalidated too, but
    // nothing further up.
    if (relatedOoi != null && relatedOoi.getType() == OoiType.COMMENT) {
      Comment questionSnippet = (Comment) relatedOoi;
      getOA().communityX().synchronization().invalidateCachedOoi(questionSnippet.getFor().getId()).sync();
      getOA().communityX().synchronization().invalidateCachedOoiWithType(questionSnippet.getFor().getId(), questionSnippet.getFor().getType()).sync();
      backendIdsToInvalidate.add(questionSnippet.getFor().getId());
    }

    RepositoryManager manager = RepositoryManager.instance(getOA().getContext());

    // Request a sync of the repositories holding the related objects
    Map<String, Set<String>> relatedLocalIds = manager.mapBackendIdsToLocalIds(backendIdsToInvalidate);
    if (relatedLocalIds != null && !relatedLocalIds.isEmpty()) {
      Set<Repository.Type> repositoriesToSync = new HashSet<>();
      for (Set<String> types : relatedLocalIds.values()) {
        if (types != null) {
          for (String type : types) {
            Type repositoryType = Type.fromId(type);
            if (repositoryType != null) {
              repositoriesToSync.add(repositoryType);
            }
          }
        }
      }
      if (!repositoriesToSync.isEmpty()) {
        manager.requestSync(repositoriesToSync.toArray(new Repository.Type[0]));
      }
    }

    // Invalidate related content
    for (String backendId : backendIdsToInvalidate) {
      getOA().communityX().synchronization().invalidateCachedRelatedContentIds(backendId, RelatedQuery.builder()
          .id(backendId)
          .type(RelatedQuery.Type.REVIEWS)
          .sortBy(RelatedQuery.SortBy.CREATED_AT)
          .build()).sync();

      getOA().communityX().synchronization().invalidateCachedRelatedContentIds(backendId, RelatedQuery.builder()
          .id(backendId)
          .type(RelatedQuery.Type.COMMENTS)
          .sortBy(RelatedQuery.SortBy.CREATED_AT)
          .build()).sync();

      getOA().communityX().synchronization().invalidateCachedRelatedContentIds(backendId, RelatedQuery.builder()
          .id(backendId)
          .type(RelatedQuery.Type.QUESTIONS)
          .sortBy(RelatedQuery.SortBy.CREATED_AT)
          .build()).sync();

      getOA().communityX().synchronization().invalidateCachedRelatedContentIds(backendId, RelatedQuery.builder()
          .id(backendId)
          .type(RelatedQuery.Type.COMMUNITY_IMAGES)
          .sortBy(RelatedQuery.SortBy.CREATED_AT)
          .build()).sync();
    }
  }
}
