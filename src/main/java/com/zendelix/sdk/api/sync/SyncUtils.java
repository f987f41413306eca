/*
 * Static helpers that read and write sync bookkeeping fields stored as loose key/value entries on
 * IdObject instances and their builders: local id, backend id, local URI, parent id and the sync
 * permission flag. isSyncable and the asUploadJson overloads decide whether and how an object goes
 * to the server. Tours and tracks drop an unmodified path, then pass through the shared Jackson
 * mapper, and empty arrays outside geometry and translation keys get a null element.
 * preparePathForUpload rewrites a TourPath so its ooi references and original tour id use backend
 * ids, and drops segments without geometry. evaluateCachingOptionsAndSync compares each
 * repository's last server sync with the allowed staleness, requests a sync and can block up to a
 * minute for it to finish.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncUtils {

    /**
     * Key under which the sync permission flag is stored on tours and tracks; getters and setters
     * share it so both sides read and write the same entry.
     */
    protected static final String KEY_IS_ALLOWED_TO_SYNC = "isAllowedToSync";

    // -- TourSnippet --

    public static boolean isAllowedToSync(TourSnippet tourSnippet) {
        Object value = tourSnippet.get(KEY_IS_ALLOWED_TO_SYNC);
        // A missing or non-Boolean value counts as allowed, so a snippet that was never marked
        // defaults to syncable.
        return value instanceof Boolean ? (Boolean) value : true;
    }

    public static Tour.Builder setIsAllowedToSync(Tour.Builder builder, boolean allowed) {
        // Stores the flag as a plain entry on the builder; isAllowedToSync reads the same key back
        // from the snippet.
        return builder.set(KEY_IS_ALLOWED_TO_SYNC, allowed);
    }

    // -- TrackSnippet --

    public static boolean isAllowedToSync(TrackSnippet trackSnippet) {
        Object value = trackSnippet.get(KEY_IS_ALLOWED_TO_SYNC);
        // Same default as the tour variant: an absent flag means allowed.
        return (value instanceof Boolean) ? (Boolean) value : true;
    }

    public static Track.Builder setIsAllowedToSync(Track.Builder builder, boolean allowed) {
        return builder.set(KEY_IS_ALLOWED_TO_SYNC, allowed);
    }

    // --

    static boolean isLocalId(String id) {
        // An id is local exactly when Repository.Type.fromId recognises a repository type in it;
        // any id for which it returns null counts as non-local.
        return Repository.Type.fromId(id) != null;
    }

    public static String getLocalId(Identifiable identifiable) {
        // Only IdObject carries the loose "localId" entry; other Identifiable implementations have
        // no local id, so isSyncable rejects them.
        if (identifiable instanceof IdObject) {
            return getObjectLocalId((IdObject) identifiable);
        } else {
            return null;
        }
    }

    private static String getObjectLocalId(IdObject idObject) {
        // The cast assumes the entry holds a String; any other stored type would throw
        // ClassCastException.
        return (String) idObject.get("localId");
    }

    public static String getBackendId(Identifiable identifiable) {
        // Returns the "id" entry, which preparePathForUpload fills with the backend id;
        // non-IdObject input gives null.
        if (identifiable instanceof IdObject) {
            return getObjectBackendId((IdObject) identifiable);
        } else {
            return null;
        }
    }

    static String getObjectBackendId(IdObject idObject) {
        return (String) idObject.get("id");
    }

    static String getLastModifiedAt(IdObject idObject) {
        return (String) idObject.get("lastModifiedAt");
    }

    static String getMetaLastModifiedAt(OoiDetailed ooiDetailed) {
        // Missing meta or a missing timestamp yields null rather than throwing, so callers must
        // handle null.
        if (ooiDetailed.getMeta() == null || ooiDetailed.getMeta().getTimestamp() == null) {
            return null;
        }

        return ooiDetailed.getMeta().getTimestamp().getLastModifiedAt();
    }

    static String getMetaLastModifiedAt(OfflineMap offlineMap) {
        if (offlineMap.getMeta() == null || offlineMap.getMeta().getTimestamp() == null) {
            return null;
        }

        return offlineMap.getMeta().getTimestamp().getLastModifiedAt();
    }

    static String getName(IdObject idObject) {
        return (String) idObject.get("name");
    }

    static Uri getLocalUri(Image image) {
        return getObjectLocalUri(image);
    }

    static Uri getLocalUri(Document document) {
        return getObjectLocalUri(document);
    }

    // Unfortunately generic methods don't return the chainable builder

    private static Uri getObjectLocalUri(IdObject idObject) {
        String localUri = (String) idObject.get("localUri");
        // Null stays null instead of being parsed, so a URI cleared by resetLocalUri reads back as
        // null.
        return localUri != null ? Uri.parse(localUri) : null;
    }

    /**
     * The typed wrappers return the concrete builder, while the shared setter only returns the
     * wildcard base builder, so callers can keep chaining.
     */
    static Image.Builder setLocalUri(Image.Builder builder, String localUri) {
        setObjectLocalUri(builder, localUri);
        return builder;
    }

    static Document.Builder setLocalUri(Document.Builder builder, String localUri) {
        setObjectLocalUri(builder, localUri);
        return builder;
    }

    static Image.Builder resetLocalUri(Image.Builder builder) {
        // Setting the entry to null is how the local file reference is cleared.
        setObjectLocalUri(builder, null);
        return builder;
    }

    static Document.Builder resetLocalUri(Document.Builder builder) {
        setObjectLocalUri(builder, null);
        return builder;
    }

    private static IdObject.BaseBuilder<?, ?> setObjectLocalUri(IdObject.BaseBuilder<?, ?> builder, String localUri) {
        return builder.set("localUri", localUri);
    }

    static String getParentId(Image image) {
        return getObjectParentId(image);
    }

    static String getParentId(Document document) {
        return getObjectParentId(document);
    }

    private static String getObjectParentId(IdObject idObject) {
        // Parent id is a loose entry linking an image or document to the object that owns it.
        return (String) idObject.get("parentId");
    }

    static Image.Builder setParentId(Image.Builder builder, String parentId) {
        setObjectParentId(builder, parentId);
        return builder;
    }

    static Document.Builder setParentId(Document.Builder builder, String parentId) {
        setObjectParentId(builder, parentId);
        return builder;
    }

    private static IdObject.BaseBuilder<?, ?> setObjectParentId(IdObject.BaseBuilder<?, ?> builder, String parentId) {
        return builder.set("parentId", parentId);
    }

    // --

    /**
     * Returns {@code true} if the given object can be synced to the server and {@code false} if it
     * can't.
     * <p>
     * An object without a local id is never syncable; other objects must be syncable or valid.
     *
     * @param identifiable The object that is tested for syncability
     * @return `true` if the object can be synced
     */
    public static boolean isSyncable(Identifiable identifiable) {
        // The local-id check comes first, so objects that have no local id are rejected before any
        // validation runs.
        if (identifiable == null || getLocalId(identifiable) == null) {
            return false;
        }

        if (identifiable instanceof OoiDetailed) {
            // Detailed objects are checked through an action applied to the object, which lets
            // each subtype supply its own syncability rule.
            OoiDetailedIsSyncableAction ooiDetailedIsSyncableAction = new OoiDetailedIsSyncableAction();
            ((OoiDetailed) identifiable).apply(ooiDetailedIsSyncableAction);
            return ooiDetailedIsSyncableAction.isSyncable();
        }

        // Other objects fall back to their own validation; objects that are neither detailed nor
        // validatable are syncable once they have a local id.
        if (identifiable instanceof Validatable) {
            return ((Validatable) identifiable).isValid();
        }

        return true;
    }

    public static ObjectNode asUploadJson(Tour tour) {
        // Remove the path if it wasn't modified
        TourPath path = tour.getPath();
        // An existing path that is not marked modified is left out of the upload; a null path
        // needs no removal and the tour is sent as it is.
        boolean pathNeedsCalculation = path != null && !path.isModified();

        // A copy without the path is built, so the caller's tour instance keeps its path.
        Object removePath = pathNeedsCalculation ?
                tour.newBuilder().path(null).build() : tour;
        return asUploadJson(removePath);
    }

    public static ObjectNode asUploadJson(Track track) {
        // Remove the path if it wasn't modified
        TourPath path = track.getPath();
        boolean pathNeedsCalculation = path != null && !path.isModified();

        Object removePath = pathNeedsCalculation ?
                track.newBuilder().path(null).build() : track;
        return asUploadJson(removePath);
    }

    static ObjectNode asUploadJson(Object object) {
        ObjectMapper mapper = ObjectMappers.getSharedMapper();
        // convertValue turns the object into a mutable tree so applyUploadFormat can edit it in
        // place before it is returned.
        ObjectNode objectNode = mapper.convertValue(object, ObjectNode.class);
        applyUploadFormat(objectNode);
        return objectNode;
    }

    private static void applyUploadFormat(JsonNode jsonNode) {
        // Values under these keys are never visited, so empty arrays inside geoJson, track, path
        // and translations stay empty.
        Set<String> skipKeys = new HashSet<>();
        skipKeys.add("geoJson");
        skipKeys.add("track");
        skipKeys.add("path");
        skipKeys.add("translations");

        applyUploadFormat(jsonNode, skipKeys);
    }

    private static void applyUploadFormat(JsonNode jsonNode, Set<String> skipKeys) {
        fillEmptyArraysWithNull(jsonNode, skipKeys);
    }

    private static void fillEmptyArraysWithNull(JsonNode jsonNode, Set<String> skipKeys) {
        // All objects and sub-objects need the contained empty arrays replaced with "null"
        if (jsonNode.isObject()) {
            // Walks every field of an object node and recurses into each value whose key is not in
            // skipKeys; scalar values match neither branch below and are left untouched.
            for (Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();

                if (!(!jsonNode.isObject() && !jsonNode.isArray())) {
                    if (!skipKeys.contains(entry.getKey())) {
                        fillEmptyArraysWithNull(entry.getValue(), skipKeys);
                    }
                }
            }

            // Object handling ends here, so the array branch below only runs for array nodes.
            return;
        }

        if (jsonNode.isArray()) {
            ArrayNode arrayNode = (ArrayNode) jsonNode;

            // An empty array becomes a one-element array holding null, e.g. "tags": [] is sent as
            // "tags": [null]; non-empty arrays keep their elements.
            if (arrayNode.size() == 0) {
                // The ArrayNode will render an empty array if empty
                arrayNode.addNull();
                return;
            }

            // Only nested objects and arrays are descended into, since scalar elements cannot
            // contain arrays; skipKeys still applies to fields of objects found inside arrays.
            for (JsonNode arrayElement : arrayNode) {
                if (!arrayElement.isObject() && !arrayElement.isArray()) {
                    continue;
                }

                fillEmptyArraysWithNull(arrayElement, skipKeys);
            }
        }
    }

    /**
     * Replaces all id's for segments and original representation with their respective backend-id.
     */
    static TourPath preparePathForUpload(Context context, TourPath path) {
        // Null input yields null, so callers can pass an absent path straight through.
        if (path == null) {
            return null;
        }

        // Update the meta's originalTourId if necessary, it should also be a server-side id.
        TourPath.Meta meta = path.getMeta();
        if (meta != null && path.getMeta().getOriginalTourId() != null) {
            String originalTourId = path.getMeta().getOriginalTourId();
            if (isLocalId(originalTourId)) {
                // Only a local original tour id needs mapping; a backend id is kept as it is.
                List<String> backendIds = RepositoryManager.instance(context).mapLocalIdsToBackendIdsOrFail(
                        CollectionUtils.wrap(originalTourId));

                // Anything other than exactly one mapped id sets originalTourId to null instead of
                // leaving a local id in the upload.
                String mappedOriginalTourId = backendIds != null && backendIds.size() == 1 ? backendIds.get(0) : null;
                TourPath.Meta updatedMeta = path.getMeta().newBuilder().originalTourId(mappedOriginalTourId).build();

                path = path.newBuilder().meta(updatedMeta).build();
            }
        }

        // Segments are read from this copy while path itself is rebuilt many times below; indices
        // into it match the path because no segment is removed before the final loop.
        List<Segment> segments = CollectionUtils.safeCopy(path.getSegments());

        // Keyed by segment id, in segment order. Every segment that references a local ooi is a
        // candidate, even when several segments reference the same ooi.
        Map<String, Segment> localIdsToSegmentCandidates = new LinkedHashMap<>();
        // Distinct local ooi ids, so each id is looked up once even when several segments share
        // it.
        Set<String> localOoiIds = new HashSet<>();
        for (Segment segment : segments) {
            if (segment.getMeta() == null || segment.getMeta().getOoi() == null) {
                continue;
            }

            IdObject ooi = segment.getMeta().getOoi();
            if (isLocalId(ooi.getId())) {
                // Candidate to "sync"
                localIdsToSegmentCandidates.put(segment.getId(), segment);
                localOoiIds.add(ooi.getId());
            }
        }

        // Map the local ids to backend ids and update the segments' ooi references accordingly
        if (!localIdsToSegmentCandidates.isEmpty()) {
            // One batched lookup for all local ids; the result may be null or lack entries, which
            // the loop below handles per segment.
            Map<String, String> localIdToBackendId =
                    RepositoryManager.instance(context).mapLocalIdsToBackendIds(localOoiIds);

            for (Map.Entry<String, Segment> entry : localIdsToSegmentCandidates.entrySet()) {
                Segment originalSegment = entry.getValue();

                // Just an insurance policy
                if (originalSegment == null || originalSegment.getMeta() == null || originalSegment.getMeta().getOoi() == null) {
                    continue;
                }

                String localOoiId = originalSegment.getMeta().getOoi().getId();
                // A segment whose ooi has no mapping keeps its local reference unchanged.
                if (localIdToBackendId == null || !localIdToBackendId.containsKey(localOoiId)) {
                    continue;
                }
                String backendId = localIdToBackendId.get(localOoiId);

                // A mapping to null removes the ooi reference entirely; otherwise the reference
                // gets the backend id and its localId entry is cleared.
                IdObject updatedRefIdObject = backendId != null ?
                        originalSegment.getMeta().getOoi().newBuilder().id(backendId).set("localId", null).build() :
                        null;

                // Putting an existing key back only replaces the value, so the candidate map keeps
                // its segment order.
                Segment updatedSegment = originalSegment.newBuilder().meta(
                        originalSegment.getMeta().newBuilder().ooi(updatedRefIdObject).build())
                        .build();

                // Replace the current segment
                localIdsToSegmentCandidates.put(entry.getKey(), updatedSegment);
            }
        }

        // Keyed by segment id so the loop below can match replacements against the segments of
        // the path.
        Map<String, Segment> idsToSegments = new LinkedHashMap<>();
        for (Segment segment : localIdsToSegmentCandidates.values()) {
            idsToSegments.put(segment.getId(), segment);
        }

        // Indices are collected in ascending order, which the reverse removal loop relies on.
        List<Integer> emptySegments = new ArrayList<>();

        // Replace all segments with the synced segments if any
        for (int i = 0; i < segments.size(); i++) {
            Segment oldSegment = segments.get(i);

            // Segments without a candidate (no local ooi) are kept as they are and only checked
            // for geometry.
            Segment newSegment = idsToSegments.get(oldSegment.getId());
            if (newSegment != null) {
                // Replacing by index i is valid because this loop only replaces and never removes,
                // so path and the copied list stay aligned.
                path = path.newBuilder().replace(i, newSegment).build();

                oldSegment = newSegment;
            }

            GeoJsonFeatureCollection featureCollection = oldSegment.getMain();
            // A segment counts as empty when its main feature collection is missing or empty.
            if (featureCollection == null || featureCollection.isEmpty()) {
                ApiLocation apiLocation = oldSegment.getPoint();
                // Example: a segment with a valid point but no geometry becomes a LineString
                // holding that one coordinate and is not queued for removal.
                if (apiLocation != null && apiLocation.isValid()) {
                    // Convert this into a single point-linestring
                    Segment singlePointSegment = oldSegment.newBuilder()
                            .from(LineString.builder().coordinates(CollectionUtils.wrap(apiLocation)).build())
                            .build();

                    path = path.newBuilder().replace(i, singlePointSegment).build();
                    continue;
                }

                // Neither geometry nor a valid point: the index is queued and removed after the
                // loop.
                emptySegments.add(i);
            }
        }

        // Remove the segments without any geometry
        for (int j = emptySegments.size() - 1; j >= 0; j--) {
            // Indices are removed from the highest down so the remaining ones stay valid.
            int index = emptySegments.get(j);

            path = path.newBuilder().remove(index).build();
        }

        return path;
    }

    static void evaluateCachingOptionsAndSync(
            Context context,
            Repository<?> repository,
            CachingOptions cachingOptions) {

        // A single repository is wrapped in a list to reuse the collection variant.
        List<Repository<?>> list = new ArrayList<>();
        list.add(repository);

        evaluateCachingOptionsAndSync(context, list, cachingOptions);
    }

    static void evaluateCachingOptionsAndSync(
            Context context,
            Collection<Repository<?>> repositories,
            CachingOptions cachingOptions) {

        // No options or USE_CACHED_VALUE skips both the staleness check and the sync.
        if (cachingOptions == null || cachingOptions.getPolicy() == CachingOptions.Policy.USE_CACHED_VALUE) {
            // do nothing
            return;
        }

        if (cachingOptions.getUpdateCallback() != null) {
            // The update callback is not invoked; an error is logged and evaluation continues as
            // if it were absent.
            RepositoryManager.instance(context).getSyncLogger().e(SyncUtils.class.getSimpleName(),
                    "Repository data-loading does not support cachingOptions.updateCallback");
        }

        // Evaluate which repositories need an updated and only sync them
        List<Repository.Type> repositoriesToSync = new ArrayList<>();

        for (Repository<?> repository : repositories) {
            String timestamp = repository.getSyncEngine().getTimestamp(SyncEngine.SyncTimestamp.LAST_SYNC_WITH_SERVER);

            // Convert milliseconds to seconds
            long timestampMillis = timestamp != null ?
                    TimestampUtils.millisFromIso8601Timestamp(timestamp) :
                    0L;
            // Age of the last server sync in seconds; a repository with no recorded sync is
            // measured from epoch 0 and so counts as very stale.
            int staleSeconds = (int) ((System.currentTimeMillis() - timestampMillis) / 1000L);

            // Example: maxStale 300 with a sync ten minutes ago gives 600 > 300, so the repository
            // is synced; an age of exactly 300 is not.
            if (staleSeconds > cachingOptions.getMaxStale()) {
                repositoriesToSync.add(repository.getType());
            }
        }

        final RepositoryManager repositoryManager = RepositoryManager.instance(context);

        switch (cachingOptions.getPolicy()) {
            // UPDATE_BACKGROUND returns right after requesting; USE_CACHED_VALUE never reaches
            // this switch because of the early return.
            case UPDATE_BACKGROUND:
                // Request the sync without waiting for it
                repositoryManager.requestSync(repositoriesToSync);
                break;

            case UPDATE:
            case DONT_CACHE: {
                // Wait until all affected repositories were synced or the sync failed

                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // The listener is registered before requestSync, so a status change raised by this
                // sync cannot arrive before it is listening.
                repositoryManager.registerSyncStatusListener(new RepositoryManager.SyncStatusListener() {
                    @Override
                    public void onStatusChanged(SyncAuthority authority, SyncStatus syncStatus) {
                        List<Repository.Type> doneRepositories = syncStatus != null ? syncStatus.getDoneRepositories() : null;

                        // Done when every requested type is reported finished; the listener
                        // removes itself so it no longer fires after the wait ends.
                        if (doneRepositories != null && doneRepositories.containsAll(repositoriesToSync)) {
                            repositoryManager.unregisterSyncStatusListener(this);
                            countDownLatch.countDown();
                        } else if (syncStatus != null && !syncStatus.isRunning() && syncStatus.getSyncError() != null) {
                            // A stopped sync that reports an error also releases the waiter, so a
                            // failure does not block for the whole timeout.
                            repositoryManager.unregisterSyncStatusListener(this);
                            countDownLatch.countDown();
                        }
                    }
                });

                repositoryManager.requestSync(repositoriesToSync);

                // The method returns after the latch opens or the timeout passes, without telling
                // the caller which one happened.
                try {
                    // Wait no longer than one minute
                    countDownLatch.await(60 * 1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up the stack can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
                break;
            }
        }
    }

}
