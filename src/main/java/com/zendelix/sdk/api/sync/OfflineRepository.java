/*
 * Keeps server OOIs stored on the device for offline use, together with the backend ids of their
 * offline images and documents. Items only enter through create, which rejects invalid, already
 * stored or unsynced content; createBlocking then writes JSON and snippet JSON carrying both the
 * offline local id and the backend id through the sync engine. The cached id set is widened with
 * mapped backend ids and with local ids mapped back from those, and two extra sets hold offline
 * media backend ids; refreshCachedIds fills all of them, and reset and safeReset clear the media
 * sets so the next lookup reloads them. The server-side sync hooks do no network work and return
 * empty lists or CONTINUE_WITH_OBJECT_ERROR.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.MediaResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineRepository extends Repository<OoiDetailed> {

    /**
     * Backend ids of images and documents stored offline; null until refreshCachedIds runs and
     * again after reset or safeReset, and a null set is what triggers the reload in
     * hasOfflineImageId and hasOfflineDocumentId.
     */
    private Set<String> mOfflineImageIds;
    private Set<String> mOfflineDocumentIds;

    /**
     * Key of the navigation data blob.
     */
    public static final String KEY_BLOB_NAVIGATION = "navigation";

    /**
     * Metadata key of the navigation data profile.
     */
    public static final String METADATA_KEY_BLOB_NAVIGATION_PROFILE = "profile";

    /**
     * Metadata key of the navigation data sources.
     */
    public static final String METADATA_KEY_BLOB_NAVIGATION_SOURCES = "sources";

    /**
     * Metadata key of the navigation data speed.
     */
    public static final String METADATA_KEY_BLOB_NAVIGATION_SPEED = "speed";

    protected OfflineRepository(@NonNull OAX oa, @Nullable Logger logger) {
        super(oa, Repository.Type.OFFLINE, logger);
    }

    @NonNull
    @Override
    protected Class<OoiDetailed> getObjectClass() {
        return OoiDetailed.class;
    }

    @Override
    public OoiDetailed newItem(@Nullable Bundle payload) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public BaseRequest<OoiDetailed> create(@NonNull OoiDetailed ooi) {
        // Returns null instead of a request when the OOI is invalid, when its local or its backend
        // id is already stored, or when it is unsynced content; only if all four checks pass is
        // the base class request built. Example: an OOI already saved under its backend id is
        // rejected even if its local id is new.
        if (!ooi.isValid() ||
                hasId(SyncUtils.getLocalId(ooi)) ||
                hasId(SyncUtils.getBackendId(ooi)) ||
                RepositoryManager.instance(getOA().getContext()).utils().isUnsyncedContent(ooi)) {
            return null;
        }

        return super.create(ooi);
    }

    @Override
    protected OoiDetailed createBlocking(@NonNull OoiDetailed ooi) {
        // Offline oois are created with their backend ids.
        String timestamp = TimestampUtils.iso8601Timestamp();
        String id = SyncUtils.getLocalId(ooi);
        String backendId = SyncUtils.getBackendId(ooi);
        // The local id must belong to the OFFLINE type and the backend id must be present and not
        // itself a local id; otherwise nothing is stored and null is returned.
        if (Repository.Type.fromId(id) != Type.OFFLINE || backendId == null || SyncUtils.isLocalId(backendId)) {
            return null;
        }
        ObjectNode json = getDbJson().asJson(ooi);
        ObjectNode snippetJson = getDbJson().asSnippetJson(ooi);
        // Both JSON forms are overwritten so localId holds the offline id and id holds the backend
        // id, whatever the OOI carried before.
        json.put("localId", id);
        snippetJson.put("localId", id);
        json.put("id", backendId);
        snippetJson.put("id", backendId);
        ObjectNode result = getSyncEngine().create(null, json, snippetJson, timestamp);
        // A null result from the engine means no cache refresh, no broadcast and a null return.
        if (result != null) {
            // This call is the override below, so it also reloads the offline image and document
            // id sets.
            refreshCachedIds();
            sendCreateBroadcast(id, backendId);
            return getDbJson().fromJson(result, OoiDetailed.class);
        }
        return null;
    }

    @Override
    public BaseRequest<OoiDetailed> update(@NonNull final OoiDetailed ooi) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not supported for this repository");
        throw new UnsupportedOperationException("update() is not supported for this repository");
    }

    @Override
    protected OoiDetailed updateBlocking(@NonNull OoiDetailed ooi) {
        throw new UnsupportedOperationException("update() is not supported for this repository");
    }

    @Override
    protected boolean isSyncable(@NonNull OoiDetailed ooi) {
        // Validity alone decides whether an offline OOI is syncable.
        return ooi.isValid();
    }

    @NonNull
    @Override
    protected Set<String> loadCachedIds() {
        // Besides the cached local ids, include the backend ids mapped from them and
        // the local ids mapped back from all of these ids.
        Set<String> localIds = super.loadCachedIds();

        // Null values mark local ids that have no backend id; removing them through values() also
        // removes those map entries, so only real backend ids are added. Example: cached {A} with
        // A mapped to B becomes {A, B}.
        Map<String, String> mappedBackendIds = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIds(localIds);
        mappedBackendIds.values().removeAll(Collections.singleton(null));
        if (!mappedBackendIds.isEmpty()) {
            localIds.addAll(mappedBackendIds.values());
        }

        // The reverse lookup runs on the already widened set. Continuing the example, if B maps
        // back to {A, C}, the result is {A, B, C}.
        Map<String, Set<String>> mappedLocalIds = RepositoryManager.instance(getOA().getContext()).mapBackendIdsToLocalIds(localIds);
        mappedLocalIds.values().removeAll(Collections.singleton(null));
        for (Set<String> value : mappedLocalIds.values()) {
            localIds.addAll(value);
        }

        return localIds;
    }

    @Override
    protected synchronized void refreshCachedIds() {
        super.refreshCachedIds();
        mOfflineImageIds = new HashSet<>(getSyncEngine().loadMediaBackendIds(SyncMedia.Type.IMAGE));
        mOfflineDocumentIds = new HashSet<>(getSyncEngine().loadMediaBackendIds(SyncMedia.Type.DOCUMENT));
    }

    @NonNull
    protected Image newImage(@NonNull String uri, @Nullable String parentId) {
        // The same generated id is set as id and as localId, and the parent id and the content Uri
        // are written onto the builder through SyncUtils.
        String id = getSyncEngine().generateId();
        Image.Builder builder = Image.builder().id(id).set("localId", id);
        SyncUtils.setParentId(builder, parentId);
        return SyncUtils.setLocalUri(builder, uri).build();
    }

    protected BaseRequest<Image> createImage(@NonNull Image image) {
        // Returns null without blocking when the image is not syncable or carries no local Uri,
        // since the image bytes are read from that Uri.
        if (!SyncUtils.isSyncable(image) || SyncUtils.getLocalUri(image) == null) {
            return null;
        }

        // The work runs through util().block(); inside it, every path that does not get JSON back
        // from createMedia ends by returning null.
        return getOA().util().block(() -> {
            String parentId = SyncUtils.getParentId(image);
            Uri uri = SyncUtils.getLocalUri(image);
            InputStream inputStream = null;
            try {
                // Existing meta is kept but gets a new timestamp with fresh created and
                // last-modified times, and the copy's Uri field is reset with
                // SyncUtils.resetLocalUri before it is stored.
                Meta.Builder meta = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
                inputStream = getOA().getContext().getContentResolver().openInputStream(uri);
                Image offlineImage = SyncUtils.resetLocalUri(image.newBuilder().meta(
                        meta.timestamp(
                                Timestamp.builder()
                                        .createdAt(TimestampUtils.iso8601Timestamp())
                                        .lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()
                        ).build()
                )).build();
                // The image is converted to an ObjectNode and handed to the engine with its stream
                // under the parent id; the returned JSON is converted back into an Image.
                ObjectNode json = getSyncEngine().createMedia(SyncMedia.Type.IMAGE, parentId, ObjectMappers.getSharedValidatingMapper().convertValue(offlineImage, ObjectNode.class), inputStream);
                if (json != null) {
                    return ObjectMappers.getSharedValidatingMapper().convertValue(json, Image.class);
                }
            } catch (IOException e) {
                // An IOException from opening the stream or from storing the media is printed, and
                // control falls through to the null return.
                e.printStackTrace();
            } finally {
                // The stream is closed once createMedia() has returned or failed. openInputStream()
                // may return null, so the close is guarded.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        });
    }

    @Override
    protected void reset() {
        // Clearing the media sets makes the next hasOfflineImageId or hasOfflineDocumentId call
        // reload them through refreshCachedIds.
        super.reset();
        mOfflineImageIds = null;
        mOfflineDocumentIds = null;
    }

    @Override
    protected void safeReset() {
        // Same clearing as in reset, so the media sets are reloaded lazily after a safe reset too.
        super.safeReset();
        mOfflineImageIds = null;
        mOfflineDocumentIds = null;
    }

    /**
     * Loads lazily: a null set calls refreshCachedIds, which fills both media sets at once, so a
     * later document lookup does not reload again.
     */
    protected boolean hasOfflineImageId(String id) {
        if (mOfflineImageIds == null) {
            refreshCachedIds();
        }
        return mOfflineImageIds.contains(id);
    }

    protected boolean hasOfflineDocumentId(String id) {
        if (mOfflineDocumentIds == null) {
            refreshCachedIds();
        }
        return mOfflineDocumentIds.contains(id);
    }

    // These methods are overridden but should not do anything if they are called.

    @Nullable
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Answers with an empty id list and no error, so the server never reports any offline
        // contents.
        return new SyncData<>(Collections.<ResultIdObject>emptyList(), null);
    }

    @Nullable
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Likewise returns no objects and no error for any requested ids.
        return new SyncData<>(Collections.<ResultObject>emptyList(), null);
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode json) {
        // Server writes for offline items are answered with CONTINUE_WITH_OBJECT_ERROR rather than
        // a success, as are create, update and image upload below.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @Nullable String baseVersion) {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode json,
                                                          @NonNull List<SyncPatch> unsentPatches, @Nullable String baseVersion) {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<MediaResultObject> createImageOnServer(@NonNull String id, @NonNull ObjectNode json,
                                                              @NonNull byte[] image, @Nullable String baseVersion) {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected boolean supportsImages() {
        // Returns false, so the base class's image support is off for this repository.
        return false;
    }

    @Override
    protected boolean syncShouldStart(@NonNull SyncTrigger syncTrigger) {
        // Every SyncTrigger is accepted, whatever its kind.
        return true;
    }

    /**
     * Returning null reports no SyncError for any queued entry.
     */
    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag type, @NonNull String localId,
                                    @Nullable List<ObjectNode> data) {
        // Not needed, but overridden
        return null;
    }
}
