/*
 * Stores images in the local sync engine and uploads them to the backend's synchronization API. An
 * image starts in newItem with a generated local id and an optional content URI. createBlocking
 * copies that URI's bytes into an engine blob and saves the image JSON. Later the sync engine
 * calls createObjectOnServer, which reads the blob back, Base64-encodes it and uploads it,
 * carrying the local id so the answer can be matched to it. Local updates and deletes go through
 * the engine first, then send broadcasts and notify RepositoryManager. The fetch and push methods
 * wrap backend answers in SyncData, mapping failures to SyncError values.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.LruMemoryCache;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler for {@link Image}s.
 *
 * @hide
 */
public class ImagesRepository extends Repository<Image> {

    /**
     * Optional argument for {@link #newItem}.
     * Type: {@link String}
     */
    @SuppressWarnings("WeakerAccess")
    public static final String ARG_PARENT_ID = "parent_id";

    /**
     * Optional argument for {@link #newItem}.
     * Type: {@link String}
     */
    @SuppressWarnings("WeakerAccess")
    public static final String ARG_IMAGE_URI = "image_uri";

    /**
     * Blob key for the raw image bytes of one local image. createBlocking writes it under the
     * image id, createObjectOnServer reads it under the local id, and failed creates delete it
     * again.
     */
    static final String BLOB_KEY_IMAGE_DATA = "image_data";

    /**
     * Maps a local id to the URI string given to newItem, built with a size of 100. It lives only
     * in memory and is filled only by newItem.
     */
    private final LruMemoryCache<String, String> mLruUriCache = new LruMemoryCache<>(100);

    /**
     * Registers this repository with the base class as the handler for Type.IMAGES.
     */
    public ImagesRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.IMAGES, syncLogger);
    }

    /**
     * Returns the local URI for the given `localId` if it has been
     * passed in {@link #newItem}.
     * Entries are only held in memory and are not stored in the local database.
     */
    @Nullable
    public String getCachedUriForId(@NonNull final String localId) {
        // Returns null when newItem never stored a URI for this id.
        return mLruUriCache.get(localId);
    }

    // Overridden Repository methods

    @Override
    @NonNull
    protected Class<Image> getObjectClass() {
        return Image.class;
    }

    /**
     * Makes an unsaved image whose id and "localId" are the same freshly generated value, so later
     * lookups by either field find it. The optional Bundle supplies the parent id and the source
     * URI. With null args there is neither, and create() will then refuse the image.
     */
    @Override
    @Nullable
    public Image newItem(@Nullable final Bundle args) {
        final String localId = getSyncEngine().generateId();
        final Image.Builder imageBuilder = Image.builder()
            .id(localId)
            .set("localId", localId);

        // A null Bundle is treated like a Bundle without the key, so both values become null.
        final String parentId = args != null ? args.getString(ARG_PARENT_ID) : null;
        final String uriString = args != null ? args.getString(ARG_IMAGE_URI) : null;
        SyncUtils.setParentId(imageBuilder, parentId);
        // Only real URIs are cached, so getCachedUriForId returns null for images made without
        // one.
        if (uriString != null) {
            mLruUriCache.put(localId, uriString);
        }
        return SyncUtils.setLocalUri(imageBuilder, uriString).build();
    }

    /**
     * Returns null instead of a request when the image has no local URI, because createBlocking
     * has no bytes to store without one.
     */
    @Nullable
    @Override
    public BaseRequest<Image> create(Image data) {
        if (SyncUtils.getLocalUri(data) != null) {
            return super.create(data);
        }
        else {
            return null;
        }
    }

    // Overridden CRUD methods

    @Nullable
    @Override
    protected Image createBlocking(Image object) {
        // Unsyncable images and images without a source URI are rejected before any stream is
        // opened or any blob is written.
        if (!SyncUtils.isSyncable(object) || SyncUtils.getLocalUri(object) == null) {
            return null;
        }
        final Uri localUri = SyncUtils.getLocalUri(object);
        try {
            // Keeps any existing meta fields and replaces only the timestamp. A missing meta
            // starts from an empty builder.
            final Meta.Builder metaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();
            // The bytes are read through the app's ContentResolver, so the URI may be any URI the
            // resolver can open.
            InputStream inputStream = getOA().getContext().getContentResolver().openInputStream(localUri);
            // Creation and last-modified times are taken here, before the blob write, and stored
            // in the object's own meta.
            String createdAtTimestamp = TimestampUtils.iso8601Timestamp();
            String modifiedAtTimestamp = TimestampUtils.iso8601Timestamp();
            // This copy, not the caller's object, is what the engine stores. It passes through
            // SyncUtils.resetLocalUri after the new timestamps are set.
            Image newObject = SyncUtils.resetLocalUri(object.newBuilder()
                .meta(metaBuilder.timestamp(Timestamp.builder()
                    .createdAt(createdAtTimestamp)
                    .lastModifiedAt(modifiedAtTimestamp)
                    .build()).build()))
                .build();
            boolean success;
            try {
                // The blob is keyed by the image id, which newItem set equal to the local id, with
                // an empty JSON node as its metadata.
                success = getSyncEngine().createBlob(
                    object.getId(),
                    BLOB_KEY_IMAGE_DATA,
                    ObjectMappers.getSharedValidatingMapper().createObjectNode(),
                    inputStream
                );
            }
            finally {
                // The stream is closed whether or not the blob write succeeds.
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            // Nothing has been written to the object store yet, so a failed blob write needs no
            // cleanup.
            if (!success) {
                return null;
            }
            // A second timestamp is taken after the possibly slow blob write and passed to the
            // engine. The meta inside newObject keeps the earlier value.
            modifiedAtTimestamp = TimestampUtils.iso8601Timestamp();
            final ObjectNode createdObject = getSyncEngine().create(
                null,
                getDbJson().asJson(newObject),
                getDbJson().asSnippetJson(newObject),
                modifiedAtTimestamp);
            // The engine returns the stored JSON, which is read back as an Image. A null node
            // counts as failure.
            final Image createdImage;
            if (createdObject != null) {
                createdImage = getDbJson().fromJson(createdObject, Image.class);
            }
            else {
                createdImage = null;
            }
            if (createdImage != null) {
                // Ids are cached in memory for this repository, so the cache is rebuilt after
                // every successful create.
                refreshCachedIds();
                sendCreateBroadcast(SyncUtils.getLocalId(createdImage), SyncUtils.getBackendId(createdImage));
                return createdImage;
            }
            else {
                // Removes the blob written above, so a failed object insert leaves no image data
                // without an image record.
                getSyncEngine().deleteBlob(newObject.getId(), BLOB_KEY_IMAGE_DATA);
                return null;
            }
        }
        catch (IOException e) {
            // An IOException can come from opening or closing the stream. The blob may already
            // exist, so it is deleted here as well.
            getSyncEngine().deleteBlob(object.getId(), BLOB_KEY_IMAGE_DATA);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves a changed image locally. It keeps createdAt and any other meta fields and refreshes
     * only lastModifiedAt. It returns the stored copy, or null if the image is unsyncable or the
     * engine update fails.
     */
    @Nullable
    @Override
    protected Image updateBlocking(Image object) {
        if (!SyncUtils.isSyncable(object)) {
            return null;
        }

        final Meta.Builder metaBuilder = object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder();
        final Timestamp.Builder timestampBuilder = object.getMeta() != null && object.getMeta().getTimestamp() != null ? object.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        object = object.newBuilder()
            .meta(metaBuilder
                .timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
                .build())
            .build();

        // The engine row is found by local id, and both the full JSON and the snippet JSON are
        // replaced.
        final ObjectNode node = getSyncEngine().update(SyncUtils.getLocalId(object),
            getDbJson().asJson(object),
            getDbJson().asSnippetJson(object));
        if (node != null) {
            object = getDbJson().fromJson(node, Image.class);
        }
        else {
            object = null;
        }
        // Broadcasts and RepositoryManager notification happen only when the engine returned the
        // stored object.
        if (object != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(object), SyncUtils.getBackendId(object));
            RepositoryManager.instance(getOA().getContext())
                .notifyUpdatedImages(CollectionUtils.wrap(object), false);
        }
        return object;
    }

    /**
     * Deletes the images matching the given ids, which can be local or backend ids, together with
     * their related media. It returns the local ids that were deleted, or an empty list when the
     * engine delete fails.
     */
    @NonNull
    @Override
    public List<String> deleteByIdsBlocking(@Nullable final Collection<String> ids) {
        final List<String> localIds = findMatchingLocalIdsBlocking(ids);
        // The backend ids must be looked up before the delete, because afterwards the engine can
        // no longer map them.
        final Map<String, String> localIdToBackendId = getSyncEngine().mapLocalIdsToBackendIds(localIds); // id key/value can get null
        // Map.values() is a live view, so removing null values from it removes the whole entries.
        // The map then holds only images already known to the backend.
        CollectionUtils.removeNulls(localIdToBackendId.values());

        // On failure nothing is broadcast or refreshed, and the caller gets an empty list rather
        // than a partial one.
        if (!getSyncEngine().deleteObjectsAndRelatedMedia(localIds)) {
            return Collections.emptyList();
        }

        refreshCachedIds();

        // Listeners receive both local and backend ids. The set merges ids that appear in both
        // forms, so each id is sent once.
        final Set<String> backendIds = new HashSet<>(localIds);
        backendIds.addAll(localIdToBackendId.values());
        sendDeleteBroadcast(backendIds.toArray(new String[0]));
        RepositoryManager.instance(getOA().getContext()).notifyDeletedImages(localIdToBackendId, false);

        return localIds;
    }

    // Other methods

    /**
     * Accepts an existing list of {@link Image}s and
     * creates or updates them in the local store.
     */

    @NonNull
    public BaseRequest<Boolean> createOrUpdateImages(@NonNull final Collection<Image> images) {

        // An empty input resolves at once to false without starting blocking work.
        if (images.isEmpty()) {
            return RequestFactory.createResultRequest(false);
        }

        // Resolves each image to a local id and then, in one engine batch, creates or updates it
        // depending on what backend id the engine knows. The request result is true once any image
        // could be resolved, whatever the individual creates and updates return.
        return getOA().util().block(() -> {
            Map<String, Image> localIdKeyedMap = new LinkedHashMap<>();
            for (Image image : images) {
                String localId = SyncUtils.getLocalId(image);
                String backendId = SyncUtils.getBackendId(image);
                // Images that carry only a backend id are matched to an existing local row through
                // the engine mapping.
                if (localId == null && backendId != null) {
                    localId = getSyncEngine().mapBackendIdToLocalId(backendId);
                }
                // Images with no resolvable local id are skipped. The LinkedHashMap keeps input
                // order, and a later image with the same local id replaces an earlier one.
                if (localId != null) {
                    localIdKeyedMap.put(localId, image.newBuilder().set("localId", localId).build());
                }
            }

            // Returns false when none of the images could be matched to a local id.
            if (localIdKeyedMap.isEmpty()) {
                return false;
            }

            final Map<String, String> localIdToBackendIdMap = getSyncEngine().mapLocalIdsToBackendIds(new ArrayList<>(localIdKeyedMap.keySet()));
            // All creates and updates run in one engine batch.
            getSyncEngine().inBatch(() -> {
                for (Map.Entry<String, String> entry : localIdToBackendIdMap.entrySet()) {
                    String localId = entry.getKey();
                    String backendId = entry.getValue();
                    // No backend id goes to createBlocking, which still needs a local URI. A
                    // backend id equal to the local id, or any non-local backend id, goes to
                    // updateBlocking. A backend id that is some other local id matches no branch,
                    // and the image is skipped.
                    if (backendId == null) {
                        // not on backend. probably creating
                        createBlocking(localIdKeyedMap.get(localId));
                    }
                    else if (backendId.equals(localId)) {
                        // backend id equal to the local id
                        updateBlocking(localIdKeyedMap.get(localId));
                    }
                    else if (!SyncUtils.isLocalId(backendId)) {
                        // a real backend id is known
                        updateBlocking(localIdKeyedMap.get(localId));
                    }
                }
            });

            // True here means only that at least one image reached the batch. Per-image failures
            // are not reported.
            return true;
        });
    }

    @Override
    @Nullable
    public Document newDocument(@Nullable String identifier, @Nullable String language) {
        // Documents are not supported for images, so the error is logged before the exception is
        // thrown.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newDocument() is not available for this repository");
        throw new UnsupportedOperationException("newDocument() is not available for this repository");
    }

    @Override
    @Nullable
    public BaseRequest<Document> createDocument(@NonNull Document document) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createDocument() is not available for this repository");
        // Fails the same way as newDocument, with a log entry and then an exception.
        throw new UnsupportedOperationException("createDocument() is not available for this repository");
    }

    /**
     * Same as {@link #loadImageSnippets(ImagesRepositoryQuery, CachingOptions)} without caching options.
     */
    @SuppressWarnings("unused")
    @NonNull
    public PageableRequest<ImageSnippet> loadImageSnippet(@NonNull ImagesRepositoryQuery query) {
        // Passes null caching options.
        return loadImageSnippets(query, null);
    }

    /**
     * Same as {@link #loadOois(ImagesRepositoryQuery, CachingOptions)} without caching options.
     */
    @SuppressWarnings("unused")
    @NonNull
    public PageableRequest<Image> loadImages(@NonNull ImagesRepositoryQuery query) {
        // Passes null caching options.
        return loadOois(query, null);
    }

    /**
     * Loads a collection of {@link ImageSnippet}s using a query.
     *
     * @see #loadImages(ImagesRepositoryQuery)
     */
    @SuppressWarnings("unused")
    @NonNull
    public PageableRequest<ImageSnippet> loadImageSnippets(
        @NonNull ImagesRepositoryQuery query,
        @Nullable CachingOptions cachingOptions
    ) {
        // Pages in two steps: loadIds runs the query's block query for each limit and skip window
        // to get ids, then those ids are resolved to snippets through the contents API.
        // query.mCount is passed in as the count for the pager.
        return RequestFactory.createChainedPagerRequest(query.mCount,
            ids -> getOA().contents().loadImageSnippets(ids, cachingOptions),
            (limit, skip) -> loadIds(query.newBlockQuery(limit, skip), cachingOptions));

    }

    /**
     * Loads a collection of {@link Image}s using a query.
     */
    @SuppressWarnings("unused")
    @NonNull
    public PageableRequest<Image> loadOois(
        @NonNull ImagesRepositoryQuery query,
        @Nullable CachingOptions cachingOptions
    ) {

        // Same paging scheme as loadImageSnippets, but the ids resolve to full Image objects.
        return RequestFactory.createChainedPagerRequest(query.mCount,
            ids -> getOA().contents().loadImages(ids, cachingOptions),
            (limit, skip) -> loadIds(query.newBlockQuery(limit, skip), cachingOptions));
    }

    // Overridden sync methods

    @Override
    protected boolean shouldCacheIdsInMemory() {
        // Enables the in-memory id cache that refreshCachedIds rebuilds after creates and deletes.
        return true;
    }

    @Override
    protected boolean supportsImages() {
        // Reports false for image support on this repository.
        return false;
    }

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Makes a blocking call that lists every image id with its last-modified time.
        CommunityResult<IdListAnswer> response = getOA().communityX().synchronization().loadImageIds().sync();

        // A non-null data payload counts as success even if an error is set.
        if (response != null && response.getData() != null) {
            IdListAnswer answer = response.getData();
            List<ResultIdObject> ids = new ArrayList<>();
            for (IdObject idObject : answer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // A missing timestamp is replaced by the fixed string "missing_timestamp", so each
                // ResultIdObject gets a non-null last-modified value.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                ids.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size() + " ids (ids = " + convertIdList(ids) + ")");
            return new SyncData<>(ids, null);
        }
        else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Loads the full images for the requested ids and converts each one into the engine's full
        // JSON, snippet JSON and last-modified form.
        CommunityResult<List<Image>> response = getOA().communityX().synchronization().loadImages(ids).sync();

        if (response != null && response.getData() != null) {
            List<Image> contents = response.getData();
            List<ResultObject> objects = new ArrayList<>();
            for (Image image : contents) {
                objects.add(new ResultObject(image.getId(), getDbJson().asJson(image), getDbJson().asSnippetJson(image), SyncUtils.getMetaLastModifiedAt(image)));
            }

            // The count logged is the number of images returned, which can differ from the number
            // of ids asked for.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + objects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(objects, null);
        }
        else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode patch) {
        // Any response without an error counts as a successful delete, even if it carries no data.
        CommunityResult<SyncAnswer<Image>> response = getOA().communityX().synchronization().deleteImage(null, id).sync();

        if (response != null && response.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), "deleteObjectOnServer(): successfully deleted " + id);
            // The result carries only the deleted id, with null as its second value.
            return new SyncData<>(new DeleteResultObject(id, null), null);
        }
        else if (response != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Uploads one locally created image. The stored JSON must convert back to an Image, carry a
     * localId and have its blob present. Each of those failures returns
     * CONTINUE_WITH_OBJECT_ERROR, as does mobile-only connectivity when the
     * SYNC_IMAGES_WITH_MOBILE_DATA setting is off.
     */
    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode oldNode, @Nullable String localId) {
        // With the mobile-data setting off, the upload runs only when Wi-Fi is available.
        // Otherwise the image is skipped for this run with CONTINUE_WITH_OBJECT_ERROR.
        if (!RepositoryManager.instance(getOA().getContext()).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)) {
            if (!ConnectivityUtils.isWifiAvailable(getOA().getContext())) {
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }
        }

        Image oldImage = getDbJson().fromJson(oldNode, Image.class, true);
        if (oldImage == null) {
            getSyncLogger().e(getClass().getSimpleName(), "createImageOnServer: error converting json to Image object");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        String localIdFromObject = SyncUtils.getLocalId(oldImage);
        if (localIdFromObject == null) {
            getSyncLogger().e(getClass().getSimpleName(), "createImageOnServer: error converted Image object has no localId");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        byte[] imageData = null;
        // The blob is read by the localId from the JSON, the same key createBlocking wrote under,
        // and its bytes are loaded through the blob's data URI.
        SyncBlob blob = getSyncEngine().getBlob(localIdFromObject, BLOB_KEY_IMAGE_DATA);
        if (blob != null) {
            imageData = StreamUtils.getBytesFromUri(getOA().getContext(), Uri.parse(blob.getDataUri()));
        }
        if (imageData == null) {
            getSyncLogger().e(getClass().getSimpleName(), "createImageOnServer: error: missing imageData for converted Image object");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The upload drops id, localId and all relations, and sends the bytes as Base64 (DEFAULT
        // flags, so with line breaks) with a fixed image/jpeg type. The local id goes into
        // meta.externalInfo so the created image can be found in the answer.
        final Image.Builder imageBuilder = oldImage.newBuilder()
            .id(null)
            .set("localId", null)
            .set("data", Base64.encodeToString(imageData, Base64.DEFAULT))
            .set("mimeType", "image/jpeg")
            .relations(new HashSet<>())
            .meta(oldImage.getMeta()
                .newBuilder()
                .externalInfo(IdObject.builder().id(localIdFromObject).build())
                .build());
        // Only one relation is sent: IS_PROFILE takes precedence over IS_BACKGROUND, and images
        // with neither are sent as IS_GALLERY.
        if (oldImage.hasRelation(ImageSnippet.Relation.IS_PROFILE)) {
            imageBuilder.addRelation(ImageSnippet.Relation.IS_PROFILE);
        }
        else if (oldImage.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
            imageBuilder.addRelation(ImageSnippet.Relation.IS_BACKGROUND);
        }
        else {
            imageBuilder.addRelation(ImageSnippet.Relation.IS_GALLERY);
        }

        final ObjectNode uploadJson = SyncUtils.asUploadJson(imageBuilder.build());
        CommunityResult<SyncAnswer<Image>> response = getOA().communityX().synchronization().createImage(null, uploadJson).sync();
        // Success needs a non-empty contents list. The image whose externalInfo id equals our
        // local id is the one taken as ours.
        if (response != null && response.getData() != null && response.getData().getContents() != null && !response.getData().getContents().isEmpty()) {
            List<Image> createdImages = response.getData().getContents();
            Image createdImage = null;
            for (Image image : createdImages) {
                if (image.getMeta() != null && image.getMeta().getExternalInfo() != null && image.getMeta().getExternalInfo().getId().equals(localIdFromObject)) {
                    createdImage = image;
                    break;
                }
            }

            // When no image in the answer carries our local id, the last one is used. For example,
            // with three returned images and no match, index 2 is taken.
            if (createdImage == null) {
                // in case no matching was found,
                // use the last image in the array for resolving
                createdImage = createdImages.get(createdImages.size() - 1);
            }

            // The local id is set on the created image again so RepositoryManager can link the
            // backend image to the local one. That notification passes true, whereas local updates
            // pass false.
            final Image updatedImage = createdImage.newBuilder()
                .set("localId", localIdFromObject)
                .build();
            RepositoryManager.instance(getOA().getContext()).notifyUpdatedImages(CollectionUtils.wrap(updatedImage), true);
            getSyncLogger().d(getClass().getSimpleName(), "createObjectOnServer(): new id " + createdImage.getId() + ", upload succeeded");
            // The backend id from the answer, with fresh JSON and snippet JSON, goes back to the
            // engine as the result.
            return new SyncData<>(new ResultObject(createdImage.getId(), getDbJson().asJson(createdImage), getDbJson().asSnippetJson(createdImage), SyncUtils.getMetaLastModifiedAt(createdImage)), null);
        }
        else if (response != null && response.getError() != null) {
            SyncError error = response.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + error.name());
            return new SyncData<>(null, error);
        }
        else if (response != null && response.getData() != null && response.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): api error: " + Arrays.toString(response.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        getSyncLogger().e(getClass().getSimpleName(), "createImageOnServer, error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Pushes a local image to the backend id given. Before upload it clears meta.externalInfo,
     * localId and relations, because the id travels in the request instead.
     */
    @Nullable
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @Nullable ObjectNode oldNode, @Nullable List<SyncPatch> patch, @Nullable String lastModifiedAt) {
        @SuppressWarnings("ConstantConditions")
        Image oldObject = getDbJson().fromJson(oldNode, Image.class);
        // Images that fail the syncable check are skipped with CONTINUE_WITH_OBJECT_ERROR, and the
        // stored JSON is logged.
        if (!SyncUtils.isSyncable(oldObject)) {
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): image is not valid: " + oldNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        final Meta.Builder metaBuilder = (oldObject.getMeta() != null ? oldObject.getMeta().newBuilder() : Meta.builder())
            .externalInfo(null);
        final Image.Builder imageBuilder = oldObject.newBuilder()
            .set("localId", null)
            .relations(new HashSet<>())
            .meta(metaBuilder
                .build());
        oldObject = imageBuilder.build();

        final ObjectNode uploadJson = SyncUtils.asUploadJson(oldObject);
        CommunityResult<SyncAnswer<Image>> response = getOA().communityX().synchronization().updateImage(null, id, uploadJson).sync();

        // Unlike create, success here reads the single object from the answer, not the contents
        // list.
        if (response != null && response.getData() != null && response.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): successfully updated");
            Image object = response.getData().getObject();
            return new SyncData<>(new ResultObject(object.getId(), getDbJson().asJson(object), getDbJson().asSnippetJson(object), SyncUtils.getMetaLastModifiedAt(object)), null);
        }
        else if (response != null && response.getError() != null) {
            // Errors are mapped the same way as in createObjectOnServer: session errors first,
            // then API errors, then NETWORK_ERROR.
            SyncError error = response.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): session error: " + error.name());
            return new SyncData<>(null, error);
        }
        else if (response != null && response.getData() != null && response.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(response.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Nullable
    @Override
    protected List<FilterSuggestion> generateSuggestions(IdListResponse response, RepositoryQuery query) {
        // Filter suggestions for image queries come from the shared category suggestion generator.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), response, query);
    }

    @Nullable
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String syncId, List<ObjectNode> data) {
        // Returns null for every tag, so this repository adds no handling of its own for queued
        // entries.
        return null;
    }

    @Override
    protected boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Tells the base sync logic that, in a conflict, a local delete wins over a remote update.
        return true;
    }
}
