/*
 * Keeps offline maps in the local sync store and mirrors them to the community server, swapping
 * local ids of related objects for backend ids before anything is stored or sent. Local edits go
 * through createBlocking and updateBlocking into the sync engine, which later calls fetchAllIds,
 * fetchObjectsFromServer, createObjectOnServer, updateObjectOnServer and deleteObjectOnServer
 * during a sync round. Deleting maps also deletes the offline copies of their related objects,
 * found through a reverse index from object ids to map ids that loadOfflineIdCollection builds.
 * Map usage hits are queued at most once per sync round, tracked in mCachedHitForMapIds, and
 * reported in handleQueue, and syncDidFinish loads tile data for every map's bounding boxes when
 * TileSync says it is due. The inner RelatedOois class downloads and stores object data, images,
 * audio, documents and navigation data for offline use.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.FutureTarget;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sync.TileSync;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.MapConfiguration;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.UrlUtils;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.showcase.framework.extensions.RepositorySyncUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

/** @exclude */
@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class OfflineMapsRepository extends Repository<OfflineMap> {

    // Keys
    private static final String QUEUE_KEY_MAP_ROYALTIES_HITS = "sync_queue_map_royalties_hits";

    // Args
    public static final String ARG_ID = "id";
    // Bundle keys read by newItem together with ARG_ID; map type and style are read as
    // Serializable enums, sources and overlay names as string arrays, and bounding boxes as a
    // parcelable list of BoundingBoxWrapper.
    public static final String ARG_TITLE = "title";
    public static final String ARG_MAP_TYPE = "map_type";
    public static final String ARG_MAP_NAME = "map_name";
    public static final String ARG_SOURCES = "sources";
    public static final String ARG_STYLE_NAME = "style_name";
    public static final String ARG_OVERLAY_NAMES = "overlay_names";
    public static final String ARG_MIN_ZOOM = "min_zoom";
    public static final String ARG_MAX_ZOOM = "max_zoom";
    public static final String ARG_BOUNDING_BOXES = "bounding_boxes";
    public static final String ARG_RELATED_OBJECT = "related_object";

    // Reverse index from an object id to the id of the offline map that references it. One object
    // may be listed under its local id, its backend id and every other local id mapped to that
    // backend id, so a lookup succeeds with any of them.
    public static class OfflineIdCollection {
        private final Map<String, String> mOfflineOoiIdMapIdMapping;

        public OfflineIdCollection(Map<String, String> offlineOoiIdMapIdMapping) {
            mOfflineOoiIdMapIdMapping = offlineOoiIdMapIdMapping;
        }

        /**
         * Returns null when no indexed map references the given id.
         */
        @Nullable
        public String getMapId(String ooiId) {
            return mOfflineOoiIdMapIdMapping.get(ooiId);
        }
    }

    // Map ids whose usage hit is already queued in the current sync round; addHitForMap checks it
    // to queue each id at most once and syncDidStart empties it. The synchronized wrapper makes
    // single add, contains and clear calls atomic, and addHitForMap also holds the repository lock
    // across its check and add.
    private final Set<String> mCachedHitForMapIds = Collections.synchronizedSet(new HashSet<String>());

    // Registers as the OFFLINE_MAPS repository and keeps the given logger for sync messages.
    public OfflineMapsRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.OFFLINE_MAPS, syncLogger);
    }

    @Override
    protected Class<OfflineMap> getObjectClass() {
        return OfflineMap.class;
    }

    // Builds an unsaved OfflineMap from a Bundle and writes nothing to the store. It throws
    // IllegalArgumentException for null arguments or for a map configuration that
    // OfflineMapConfig.isValid rejects, so callers must supply at least what that check needs.
    @Override
    public OfflineMap newItem(@Nullable Bundle arguments) {
        if (arguments == null) {
            throw new IllegalArgumentException("OfflineMap cannot be created with null arguments");
        }

        String id = arguments.getString(ARG_ID);
        String title = arguments.getString(ARG_TITLE);
        BaseMap.MapType mapType = (BaseMap.MapType)arguments.getSerializable(ARG_MAP_TYPE);
        String mapName = arguments.getString(ARG_MAP_NAME);
        String[] sources = arguments.getStringArray(ARG_SOURCES);
        BaseMapStyle.Name styleName = (BaseMapStyle.Name)arguments.getSerializable(ARG_STYLE_NAME);
        String[] overlayNames = arguments.getStringArray(ARG_OVERLAY_NAMES);
        // A raster map without ARG_MIN_ZOOM starts at zoom 10 and any other type, including a
        // missing one, at 8; the maximum defaults to 17 for every type. Example: a vector map
        // given only ARG_MAX_ZOOM = 15 gets the range 8 to 15.
        int minZoom = arguments.getInt(ARG_MIN_ZOOM, (mapType == BaseMap.MapType.RASTER ? 10 : 8));
        int maxZoom = arguments.getInt(ARG_MAX_ZOOM, 17);

        // A LinkedHashSet keeps the caller's overlay order while dropping duplicates, and names
        // that BaseMapOverlay.Name.from maps to null are skipped instead of failing the build.
        Set<BaseMapOverlay.Name> overlays = new LinkedHashSet<>();
        if (overlayNames != null) {
            for (String name : overlayNames) {
                BaseMapOverlay.Name overlay = BaseMapOverlay.Name.from(name);
                if (overlay != null) {
                    overlays.add(overlay);
                }
            }
        }

        // A missing sources array becomes an empty list, so the builder always receives a list.
        OfflineMapConfig mapConfig = OfflineMapConfig.builder()
            .type(mapType)
            .name(mapName)
            .sources((sources == null ? new ArrayList<String>() : Arrays.asList(sources)))
            .style(styleName)
            .overlayNames(overlays)
            .build();
        if (!mapConfig.isValid()) {
            throw new IllegalArgumentException("OfflineMapConfig is not valid");
        }

        // Null wrappers are skipped and removeNulls drops wrappers whose value() is null, so the
        // map holds no null boxes; a missing list leaves it with none at all.
        List<BoundingBox> boundingBoxes = new ArrayList<>();
        List<BoundingBoxWrapper> boundingBoxWrappers = arguments.getParcelableArrayList(ARG_BOUNDING_BOXES);
        if (boundingBoxWrappers != null) {
            for (BoundingBoxWrapper wrapper : boundingBoxWrappers) {
                if (wrapper != null) {
                    boundingBoxes.add(wrapper.value());
                }
            }

            CollectionUtils.removeNulls(boundingBoxes);
        }

        RelatedOoi relatedOoi = BundleUtils.getRelatedOoi(arguments, ARG_RELATED_OBJECT);
        // Without a caller id the sync engine generates one, and the same value is stored both as
        // id and as localId.
        if (id == null) {
            id = getSyncEngine().generateId();
        }

        // Meta starts empty here; createBlocking adds the timestamps when the map is saved.
        return OfflineMap.builder()
            .id(id)
            .set("localId", id)
            .title(title)
            .mapConfig(mapConfig)
            .boundingBoxes(boundingBoxes)
            .relatedObject(relatedOoi)
            .minZoom(minZoom)
            .maxZoom(maxZoom)
            .meta(Meta.builder().build())
            .build();
    }

    // Looks the argument up only as a local id: it is wrapped as a one-item list and the list
    // request is turned into a request for a single map.
    @Override
    public BaseRequest<OfflineMap> load(@NonNull String idOrSlug) {
        return RequestFactory.createSingleResultRequest(loadOfflineMaps(CollectionUtils.wrap(idOrSlug)));
    }

    // Saves a new map to the local sync store and returns the stored version, or null when the map
    // is not syncable, its related object's local id does not map to exactly one backend id, or
    // the sync engine returns no JSON. The server is not contacted here; createObjectOnServer
    // uploads the stored record in a later sync round.
    @Nullable
    @Override
    protected OfflineMap createBlocking(@NonNull OfflineMap offlineMap) {
        if (!SyncUtils.isSyncable(offlineMap)) {
            return null;
        }

        OfflineMap modifiedOfflineMap;

        // Only a valid related object with a local id is translated; one that already has a
        // backend id, or a missing related object, is stored unchanged.
        if (offlineMap.getRelatedObject() != null && offlineMap.getRelatedObject().isValid() && SyncUtils.isLocalId(offlineMap.getRelatedObject().getId())) {
            List<String> relatedOoiIds = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
            // Zero or several backend ids both abort the save, so a related object that has not
            // reached the server yet blocks creating a map that references it.
            if (relatedOoiIds == null || relatedOoiIds.size() != 1) {
                return null;
            } else {
                // localId is cleared because the id field now holds the backend id, leaving the
                // related object identified only by that backend id.
                RelatedOoi relatedOoi = offlineMap.getRelatedObject().newBuilder()
                    .set("localId", null)
                    .id(relatedOoiIds.get(0))
                    .build();
                modifiedOfflineMap = offlineMap.newBuilder().relatedObject(relatedOoi).build();
            }
        } else {
            modifiedOfflineMap = offlineMap;
        }

        // Existing meta and timestamp objects are extended through their builders so their other
        // fields survive; each is created fresh when absent.
        Meta.Builder metaBuilder = (modifiedOfflineMap.getMeta() != null ? modifiedOfflineMap.getMeta().newBuilder() : Meta.builder());
        Timestamp.Builder timestampBuilder = (modifiedOfflineMap.getMeta() != null && modifiedOfflineMap.getMeta().getTimestamp() != null ? modifiedOfflineMap.getMeta().getTimestamp().newBuilder() : Timestamp.builder());
        String timestamp = TimestampUtils.iso8601Timestamp();
        // createdAt and lastModifiedAt get the same ISO 8601 string, and that string is also
        // passed to the sync engine's create call, so record and engine carry one modification
        // time.
        timestampBuilder.createdAt(timestamp).lastModifiedAt(timestamp);

        modifiedOfflineMap = modifiedOfflineMap.newBuilder().meta(metaBuilder.timestamp(timestampBuilder.build()).build()).build();

        ObjectNode json = getDbJson().asJson(modifiedOfflineMap);
        // The same JSON goes into both object arguments, and the engine's returned JSON is parsed
        // back so the caller receives what the engine returned rather than its own input.
        json = getSyncEngine().create(null, json, json, timestamp);
        if (json != null) {
            modifiedOfflineMap = getDbJson().fromJson(json, OfflineMap.class);
        } else {
            modifiedOfflineMap = null;
        }

        // refreshCachedIds runs before the create broadcast; a failed create skips both.
        if (modifiedOfflineMap != null) {
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(modifiedOfflineMap), SyncUtils.getBackendId(modifiedOfflineMap));
        }

        return modifiedOfflineMap;
    }

    // Stores local edits to an existing map with the same related-object translation and null
    // returns as createBlocking. Only lastModifiedAt is renewed, so createdAt keeps its first
    // value, and the engine addresses the record by its local id. It sends an update broadcast
    // and, unlike createBlocking, does not call refreshCachedIds.
    @Nullable
    @Override
    protected OfflineMap updateBlocking(@NonNull OfflineMap offlineMap) {
        if (!SyncUtils.isSyncable(offlineMap)) {
            return null;
        }

        OfflineMap modifiedOfflineMap;

        if (offlineMap.getRelatedObject() != null && offlineMap.getRelatedObject().isValid() && SyncUtils.isLocalId(offlineMap.getRelatedObject().getId())) {
            List<String> relatedOoiIds = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
            if (relatedOoiIds == null || relatedOoiIds.size() != 1) {
                return null;
            } else {
                RelatedOoi relatedOoi = offlineMap.getRelatedObject().newBuilder()
                    .set("localId", null)
                    .id(relatedOoiIds.get(0))
                    .build();
                modifiedOfflineMap = offlineMap.newBuilder().relatedObject(relatedOoi).build();
            }
        } else {
            modifiedOfflineMap = offlineMap;
        }

        Meta.Builder metaBuilder = (modifiedOfflineMap.getMeta() != null ? modifiedOfflineMap.getMeta().newBuilder() : Meta.builder());
        Timestamp.Builder timestampBuilder = (modifiedOfflineMap.getMeta() != null && modifiedOfflineMap.getMeta().getTimestamp() != null ? modifiedOfflineMap.getMeta().getTimestamp().newBuilder() : Timestamp.builder());
        String timestamp = TimestampUtils.iso8601Timestamp();
        timestampBuilder.lastModifiedAt(timestamp);

        modifiedOfflineMap = modifiedOfflineMap.newBuilder().meta(metaBuilder.timestamp(timestampBuilder.build()).build()).build();

        ObjectNode json = getDbJson().asJson(modifiedOfflineMap);
        json = getSyncEngine().update(SyncUtils.getLocalId(modifiedOfflineMap), json, json);
        if (json != null) {
            modifiedOfflineMap = getDbJson().fromJson(json, OfflineMap.class);
        } else {
            modifiedOfflineMap = null;
        }

        if (modifiedOfflineMap != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(modifiedOfflineMap), SyncUtils.getBackendId(modifiedOfflineMap));
        }

        return modifiedOfflineMap;
    }

    // Deletes the map through the superclass and, when the map references an object, chains a
    // deletion of that object's offline copy. The related id is read from the deletion's result
    // rather than the argument, and the chain ends with that result whatever the object deletion
    // returns.
    @Override
    public BaseRequest<OfflineMap> delete(@NonNull final OfflineMap offlineMap) {
        BaseRequest<OfflineMap> mapRequest = super.delete(offlineMap);

        // Without a related object, or when the superclass gives no request, the plain deletion
        // request is returned as is.
        if (offlineMap == null || offlineMap.getRelatedObject() == null || mapRequest == null) {
            return mapRequest;
        }

        return new ChainedOptionalRequest<OfflineMap, OfflineMap>(mapRequest) {
            @Override
            public BaseRequest<OfflineMap> with(OfflineMap result) {
                String ooiId = (result != null && result.getRelatedObject() != null ? result.getRelatedObject().getId() : null);

                if (ooiId != null) {
                    RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
                    // The offline repository deletes the stored object by this id; the to()
                    // override ignores the returned id list so the caller still gets the deleted
                    // map.
                    return new TransformOptionalRequest<List<String>, OfflineMap>(
                        repositoryManager.getOffline().deleteByIds(
                            CollectionUtils.wrap(ooiId))) {
                        @Override
                        public OfflineMap to(List<String> from) {
                            return result;
                        }
                    };
                } else {
                    // A result with no related object id passes through unchanged.
                    return new ResultRequest<>(result);
                }
            }
        };
    }

    // Deletes maps by id and, through a request chain, the offline copies of the objects those
    // maps reference. The ids are matched to local ids, the matching maps are loaded, their
    // related object ids are collected and sent to the offline repository, and the last step
    // returns mapRequest, so the caller gets the id list of the superclass deletion, not that of
    // the object deletion.
    @Override
    public BaseRequest<List<String>> deleteByIds(@NonNull Collection<String> ids) {
        BaseRequest<List<String>> mapRequest = super.deleteByIds(ids);

        // findMatchingLocalIdsBlocking runs as a blocking job, and its local ids drive the load of
        // the maps whose related objects are then deleted.
        BaseRequest<List<String>> localIdRequest = getOA().util().block(() -> findMatchingLocalIdsBlocking(ids));

        ChainedOptionalRequest<List<String>, List<OfflineMap>> loadOfflineMapsRequest = new ChainedOptionalRequest<List<String>, List<OfflineMap>>(localIdRequest) {
            @Override
            public BaseRequest<List<OfflineMap>> with(List<String> result) {
                return loadOfflineMaps(result);
            }
        };

        ChainedOptionalRequest<List<OfflineMap>, List<String>> deleteOoiRequest = new ChainedOptionalRequest<List<OfflineMap>, List<String>>(loadOfflineMapsRequest) {
            @Override
            public BaseRequest<List<String>> with(List<OfflineMap> result) {
                // Maps without a related object add nothing and a null load result gives an empty
                // list; the offline repository is still asked to delete that list, even when it is
                // empty.
                List<String> ids = new ArrayList<>();
                if (result != null) {
                    for (OfflineMap offlineMap : result) {
                        if (offlineMap.getRelatedObject() != null) {
                            ids.add(offlineMap.getRelatedObject().getId());
                        }
                    }
                }

                RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

                return repositoryManager.getOffline().deleteByIds(ids);
            }
        };

        return new ChainedOptionalRequest<List<String>, List<String>>(deleteOoiRequest) {
            @NonNull
            @Override
            public BaseRequest<List<String>> with(List<String> result) {
                return mapRequest;
            }
        };
    }

    // Deletes every offline map that references one of the given object ids. The reverse index is
    // built from all stored maps and each object id is looked up in it; ids no map references are
    // skipped. Two object ids of the same map add its id twice, and with no matches deleteByIds
    // receives an empty list.
    @NonNull
    public BaseRequest<List<String>> deleteByRelatedObjectIds(@NonNull final List<String> relatedObjectIds) {
        return new ChainedRequest<OfflineIdCollection, List<String>>(loadOfflineIdCollection()) {
            public BaseRequest<List<String>> with(@NonNull OfflineIdCollection offlineIdCollection) {
                List<String> relatedOois = new ArrayList<>();

                for (String relatedObjectId : relatedObjectIds) {
                    String mapId = offlineIdCollection.getMapId(relatedObjectId);

                    if (mapId != null) {
                        relatedOois.add(mapId);
                    }
                }

                return deleteByIds(relatedOois);
            }
        };
    }

    /** @exclude */
    private List<OfflineMap> from(List<SyncDatabaseObject> offlineMaps) {
        // Parses stored JSON records into maps with the shared validating mapper; entries that
        // convert to null are removed, so the result may be shorter than the input but keeps its
        // order.
        List<OfflineMap> result = new ArrayList<>();

        for (SyncDatabaseObject offlineMap : offlineMaps) {
            ObjectNode offlineMapJson = offlineMap.getJson();
            OfflineMap parsedMap = ObjectMappers.getSharedValidatingMapper().convertValue(offlineMapJson, OfflineMap.class);
            result.add(parsedMap);
        }

        CollectionUtils.removeNulls(result);
        return result;
    }

    /** @exclude */
    private BaseRequest<List<OfflineMap>> loadOfflineMaps(@Nullable List<String> localIds) {
        // Runs as a blocking job. A null list loads every local id known to the sync engine, while
        // a non-null list, even an empty one, is used as given.
        return getOA().util().block(() -> {
            List<String> localIdsToLoad = (localIds == null ? getSyncEngine().loadLocalIds() : localIds);

            List<SyncDatabaseObject> offlineMaps = getSyncEngine().loadJsonsByLocalIds(localIdsToLoad, false);

            return from(offlineMaps);
        });
    }

    /** @exclude */
    public BaseRequest<OfflineMap> findOfflineMapForOoi(@NonNull final String ooiId) {
        // Looks the object id up in the index built from all stored maps, so both local and
        // backend ids of the object work; with no match the request completes with a null map
        // instead of failing.
        return new ChainedRequest<OfflineIdCollection, OfflineMap>(loadOfflineIdCollection()) {
            @NonNull
            @Override
            public BaseRequest<OfflineMap> with(@NonNull OfflineIdCollection offlineIdCollection) {
                String mapId = offlineIdCollection.getMapId(ooiId);

                if (mapId == null) {
                    return new ResultRequest<>((OfflineMap)null);
                }

                return RequestFactory.createSingleResultRequest(loadOfflineMaps(CollectionUtils.wrap(mapId)));
            }
        };
    }

    /** @exclude */
    public BaseRequest<List<OfflineMap>> loadOfflineMaps() {
        // Loads every stored offline map.
        return loadOfflineMaps(null);
    }

    /** @exclude */
    public BaseRequest<OfflineIdCollection> loadOfflineIdCollection(@NonNull List<OfflineMap> offlineMaps) {
        // Builds the object-to-map index for the given maps. For each map with a related object it
        // collects the related id, its backend id when the id is local and maps to exactly one,
        // and every local id that maps back to that backend id. Example: map M1 references local
        // id L1, L1 maps to backend B1, and B1 maps back to {L1, L2}; the index then holds L1, B1
        // and L2, each pointing to M1.
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        return getOA().util().block(() -> {
            Map<String, Set<String>> mapIdOoiIdsMapping = new HashMap<>();
            for (OfflineMap offlineMap : offlineMaps) {
                Set<String> relatedOois = new HashSet<>();
                if (offlineMap.getRelatedObject() != null) {
                    String relatedOoiId = offlineMap.getRelatedObject().getId();
                    relatedOois.add(relatedOoiId);

                    // A local id that does not map to exactly one backend id keeps only itself in
                    // the set, and the backend-to-local lookup below is skipped.
                    if (SyncUtils.isLocalId(relatedOoiId)) {
                        List<String> backendIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(relatedOoiId));

                        if (backendIds != null && backendIds.size() == 1) {
                            relatedOoiId = backendIds.get(0);
                            relatedOois.add(relatedOoiId);
                        } else {
                            relatedOoiId = null;
                        }
                    }

                    // Going back from the backend id gathers the local ids of other records of the
                    // same object, so a lookup by any of them finds this map.
                    if (relatedOoiId != null) {
                        Map<String, Set<String>> mapRelatedOoiLocalIdsMapping = repositoryManager.mapBackendIdsToLocalIds(CollectionUtils.wrap(relatedOoiId));
                        Set<String> localIds = mapRelatedOoiLocalIdsMapping.get(relatedOoiId);
                        if (localIds != null) {
                            relatedOois.addAll(localIds);
                        }
                    }

                    // removeNulls clears a null related id or null local ids before the set is
                    // stored.
                    CollectionUtils.removeNulls(relatedOois);
                    mapIdOoiIdsMapping.put(offlineMap.getId(), relatedOois);
                }
            }

            // When two maps reference the same object id, the entry written later in the HashMap's
            // iteration order wins, so that id resolves to only one of the maps.
            Map<String, String> offlineOoiReverseMapping = new HashMap<>();
            for (Map.Entry<String, Set<String>> offlineMapEntry : mapIdOoiIdsMapping.entrySet()) {
                for (String relatedOoiId : offlineMapEntry.getValue()) {
                    offlineOoiReverseMapping.put(relatedOoiId, offlineMapEntry.getKey());
                }
            }

            return new OfflineIdCollection(offlineOoiReverseMapping);
        });
    }

    /** @exclude */
    private BaseRequest<OfflineIdCollection> loadOfflineIdCollection() {
        // Chains a load of all stored maps into the public overload, giving an index over the
        // whole store.
        return new ChainedRequest<List<OfflineMap>, OfflineIdCollection>(loadOfflineMaps()) {
            @Override
            public BaseRequest<OfflineIdCollection> with(@NonNull List<OfflineMap> offlineMaps) {
                return loadOfflineIdCollection(offlineMaps);
            }
        };
    }

    /** @exclude */
    public synchronized void addHitForMap(@NonNull final String mapId) {
        // The method is synchronized, so the contains check and the add act as one step and
        // concurrent calls for the same map queue at most one hit per sync round.
        if (mCachedHitForMapIds.contains(mapId)) {
            return;
        }

        // The id is marked before the asynchronous queue write runs, so a repeat call in the same
        // round returns early even if that write has not finished.
        mCachedHitForMapIds.add(mapId);

        // add to fifo queue, the hits are reported in handleQueue
        getOA().util().block(() -> {
            ObjectNode jsonWrapper = ObjectMappers.getSharedMapper().createObjectNode();
            jsonWrapper.put("id", mapId);

            // Each entry is a JSON object holding only the map id under "id", queued under
            // QUEUE_KEY_MAP_ROYALTIES_HITS with the AFTER tag; handleQueue reads that key as its
            // table name and the "id" field of each entry.
            getSyncEngine().addObjectsToQueue(CollectionUtils.wrap(
                new FifoQueueObject(
                    QUEUE_KEY_MAP_ROYALTIES_HITS,
                    SyncEngineQueueStore.Tag.AFTER,
                    jsonWrapper
                )
            ));
        }).async(null);
    }

    @Override
    protected void syncDidStart(int token, SyncTrigger syncTrigger) {
        // Clearing before the superclass hook starts a fresh round in which each map may again
        // queue one hit.
        mCachedHitForMapIds.clear();
        super.syncDidStart(token, syncTrigger);
    }

    @Override
    protected void syncDidFinish(int token, SyncTrigger syncTrigger, @Nullable SyncError error) {
        // TileSync itself decides whether tile loading is due; when it is not, no maps are loaded
        // and the method goes straight on to the superclass hook.
        TileSync mapSkylineBoundingBoxSync = new TileSync(getOA().getContext());
        if (mapSkylineBoundingBoxSync.isSyncDue()) {
            List<OfflineMap> maps = loadOfflineMaps().sync();
            // With no stored maps, nothing is synced and markSyncTime is not called.
            if (maps != null && !maps.isEmpty()) {
                for (OfflineMap map : maps) {
                    // Every bounding box of every map is added by its north-east and south-west
                    // corners, latitude before longitude, before the single sync call.
                    for (BoundingBox mapBounds : map.getBoundingBoxes()) {
                        mapSkylineBoundingBoxSync.addTilesForBounds(
                            mapBounds.getNorthEast().getLatitude(),
                            mapBounds.getNorthEast().getLongitude(),
                            mapBounds.getSouthWest().getLatitude(),
                            mapBounds.getSouthWest().getLongitude()
                        );
                    }
                }

                getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": SyncQueue skyline map bounds: load skyline data...");
                boolean success = false;
                try {
                    // An IllegalStateException from the sync is logged and leaves success false,
                    // the same as a reported failure.
                    success = mapSkylineBoundingBoxSync.sync();
                } catch (@NonNull final IllegalStateException e) {
                    // log and continue
                    getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": IllegalStateException while waiting for skylineOfflineLoading.saveForOffline()");
                }

                // markSyncTime runs in both branches, so a failed tile load is recorded as an
                // attempt just like a successful one.
                if (success) {
                    getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": SyncQueue skyline map bounds: finished loading skyline data, success!");
                    mapSkylineBoundingBoxSync.markSyncTime();
                } else {
                    getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": SyncQueue skyline map bounds: finished loading skyline data, error!");
                    mapSkylineBoundingBoxSync.markSyncTime();
                }
            }
        }

        // The superclass hook runs after the tile work and is reached whether tile loading
        // succeeded or not.
        super.syncDidFinish(token, syncTrigger, error);
    }

    // Asks the server for all offline map ids with their last modification times. A missing
    // timestamp is replaced by the literal "missing_timestamp", so every ResultIdObject carries a
    // non-null value. Errors give NOT_LOGGED_IN when the server reports it and NETWORK_ERROR for
    // every other failure, including a null result.
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadOfflineMapIds().sync();
        if (result != null && result.getData() != null) {
            IdListAnswer idListAnswer = result.getData();

            List<ResultIdObject> resultIds = new ArrayList<>();
            for (IdObject idObject : idListAnswer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }

                resultIds.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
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

    // Downloads the full maps for the given ids and converts each to database JSON, used for both
    // object arguments of ResultObject with the meta lastModifiedAt as its time. Errors map the
    // same way as in fetchAllIds.
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> objectIds) {
        CommunityResult<List<OfflineMap>> result = getOA().communityX().synchronization().loadOfflineMaps(objectIds).sync();
        if (result != null && result.getData() != null) {
            List<ResultObject> results = new ArrayList<>();
            for (OfflineMap offlineMap : result.getData()) {
                ObjectNode json = getDbJson().asJson(offlineMap);
                results.add(new ResultObject(offlineMap.getId(), json, json, SyncUtils.getMetaLastModifiedAt(offlineMap)));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + results.size() + " ids (ids = " + Arrays.toString(objectIds.toArray()) + ")");
            return new SyncData<>(results, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer():  error NOT_LOGGED_IN (ids = " + Arrays.toString(objectIds.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            // not logged in is checked earlier, so must be an network error here
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer():  error NETWORK_ERROR (ids = " + Arrays.toString(objectIds.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // Only data that is exactly true counts as deleted; false, null data or a null result fall
    // through, and every case other than NOT_LOGGED_IN gives NETWORK_ERROR.
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String objectId, @Nullable ObjectNode objectToDelete) {
        CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteOfflineMap(objectId).sync();
        if (result != null && result.getData() != null && result.getData()) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): successfully deleted");
            return new SyncData<>(new DeleteResultObject(objectId, null), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            // not logged in is checked earlier, so must be an network error here
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // Uploads a stored map. The related object's id is translated to a backend id, its type is
    // looked up when stored as OTHER, the local id moves into meta externalInfo, and the localId
    // field is cleared before the JSON is posted. An invalid map or an unresolvable related object
    // returns CONTINUE_WITH_OBJECT_ERROR.
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode objectToCreate, @Nullable String fallbackLastModifiedAt) {
        OfflineMap offlineMap = getDbJson().fromJson(objectToCreate, OfflineMap.class);
        if (!SyncUtils.isSyncable(offlineMap)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): offlineMap is not valid: " + objectToCreate.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        RelatedOoi relatedOoi = null;
        // Unlike createBlocking, the id mapping runs for any non-null related id, not only for
        // local ones.
        if (offlineMap.getRelatedObject() != null && offlineMap.getRelatedObject().getId() != null) {
            List<String> relatedOoiIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
            if (relatedOoiIds == null || relatedOoiIds.size() != 1) {
                // related ooi is not uploaded yet, do not continue now
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): related ooi is not synced yet - skipping offline maps upload");
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            relatedOoi = offlineMap.getRelatedObject().newBuilder()
                .id(relatedOoiIds.get(0))
                .set("localId", null)
                .build();

            // check if related object has Type.OTHER, if so load snippet to get its type
            if (relatedOoi.getType() == OoiType.OTHER) {
                // The snippet is loaded by backend id and only its type is copied onto the related
                // object; all other related fields stay as stored.
                OoiSnippet ooiSnippet = getOA().contents().loadOoiSnippet(relatedOoi.getId()).sync();
                if (ooiSnippet == null) {
                    // loading snippet to fix the relatedObject type failed, do not continue now
                    getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): related ooi has type other - failed to load th snippet to fix the type");
                    return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
                } else {
                    // add type to relatedOoi
                    relatedOoi = relatedOoi.newBuilder().type(ooiSnippet.getType()).build();
                }
            }
        }

        // add localId to Meta externalInfo
        Meta.Builder metaBuilder = (offlineMap.getMeta() != null ? offlineMap.getMeta().newBuilder() : Meta.builder());
        // The local id is read here, before localId is cleared below, so the server copy still
        // carries it in externalInfo.
        metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(offlineMap)).build());
        Meta metaWithLocalId = metaBuilder.build();

        OfflineMap serverOfflineMap = offlineMap.newBuilder()
            .set("localId", null)
            .relatedObject(relatedOoi)
            .meta(metaWithLocalId)
            .build();
        ObjectNode serverOfflineMapJson = getDbJson().asJson(serverOfflineMap);

        // create offlineMap on server
        CommunityResult<Boolean> result = getOA().communityX().synchronization().createOfflineMap(serverOfflineMapJson).sync();
        // On success the uploaded JSON fills both object arguments of the ResultObject under the
        // map's id, and the time falls back to fallbackLastModifiedAt when the map's meta has
        // none.
        if (result != null && result.getData() != null && result.getData()) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): successfully created");

            String lastModifiedAt = SyncUtils.getMetaLastModifiedAt(serverOfflineMap);
            return new SyncData<>(new ResultObject(serverOfflineMap.getId(), serverOfflineMapJson, serverOfflineMapJson, (lastModifiedAt != null ? lastModifiedAt : fallbackLastModifiedAt)), null);
        }

        // A NOT_LOGGED_IN error maps to NOT_LOGGED_IN and any other server error to UNKNOWN_ERROR;
        // a null result, or one with neither true data nor an error, stays NETWORK_ERROR.
        SyncError syncError = SyncError.NETWORK_ERROR;
        if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                // something went wrong, but we dont know what error it was
                syncError = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + syncError.name());
        } else {
            // network error
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): createObjectOnServer(): network error: " + syncError.name());
        }
        return new SyncData<>(null, syncError);
    }

    // Uploads local edits with the same id translation, externalInfo handling and error mapping as
    // createObjectOnServer, but leaves a related object of type OTHER as it is. The id mapping
    // runs whenever a related object is present, without the null id check used on create.
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String objectId, @NonNull ObjectNode objectToUpdate, @NonNull List<SyncPatch> syncPatches, @Nullable String fallbackLastModifiedAt) {
        OfflineMap offlineMap = getDbJson().fromJson(objectToUpdate, OfflineMap.class);
        if (!SyncUtils.isSyncable(offlineMap)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): offlineMap is not valid: " + objectToUpdate.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        RelatedOoi relatedOoi = null;
        if (offlineMap.getRelatedObject() != null) {
            List<String> relatedOoiIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
            if (relatedOoiIds == null || relatedOoiIds.size() != 1) {
                // related ooi is not uploaded yet, do not continue now
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): related ooi is not synced yet - skipping offline map upload");
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            relatedOoi = offlineMap.getRelatedObject().newBuilder()
                .id(relatedOoiIds.get(0))
                .set("localId", null)
                .build();
        }

        // add localId to Meta externalInfo
        Meta.Builder metaBuilder = (offlineMap.getMeta() != null ? offlineMap.getMeta().newBuilder() : Meta.builder());
        metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(offlineMap)).build());
        Meta metaWithLocalId = metaBuilder.build();

        OfflineMap serverOfflineMap = offlineMap.newBuilder()
            .set("localId", null)
            .relatedObject(relatedOoi)
            .meta(metaWithLocalId)
            .build();
        ObjectNode serverOfflineMapJson = getDbJson().asJson(serverOfflineMap);

        // the update is posted to the server through createOfflineMap
        CommunityResult<Boolean> result = getOA().communityX().synchronization().createOfflineMap(serverOfflineMapJson).sync();
        // Success returns the uploaded JSON under the map's id with the meta time or, when that is
        // missing, fallbackLastModifiedAt.
        if (result != null && result.getData() != null && result.getData()) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): successfully updated");

            String lastModifiedAt = SyncUtils.getMetaLastModifiedAt(serverOfflineMap);
            return new SyncData<>(new ResultObject(serverOfflineMap.getId(), serverOfflineMapJson, serverOfflineMapJson, (lastModifiedAt != null ? lastModifiedAt : fallbackLastModifiedAt)), null);
        }

        // Failures are logged at debug level here, whereas createObjectOnServer logs them as
        // errors; the returned SyncError values match.
        SyncError syncError = SyncError.NETWORK_ERROR;
        if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                // something went wrong, but we dont know what error it was
                syncError = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): session error: " + syncError.name());
        } else {
            // network error
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): network error: " + syncError.name());
        }
        return new SyncData<>(null, syncError);
    }

    // Processes the usage hits queued by addHitForMap. Queued map ids are deduplicated, mapped to
    // backend ids, filtered to the royalty candidates of the project's map configuration and sent
    // in one request. null means handled or nothing to send; QUEUE_FAILED_CONTINUE_SYNC is
    // returned when the configuration or the hit request fails.
    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String tableName, @NonNull List<ObjectNode> jsonArray) {
        if (QUEUE_KEY_MAP_ROYALTIES_HITS.equals(tableName)) {
            // Example: entries {id:L1}, {id:L1} and {id:L2} collapse to {L1, L2}; null entries and
            // entries without an "id" field are skipped.
            Set<String> localIds = new HashSet<>();
            for (ObjectNode json : jsonArray) {
                if (json == null) {
                    continue;
                }
                String localId = json.path("id").asText(null);
                if (localId != null) {
                    localIds.add(localId);
                }
            }

            if (localIds.isEmpty()) {
                return null;
            }

            // convert the queued ids to backend ids
            Map<String, String> mapIds = getSyncEngine().mapLocalIdsToBackendIds(new ArrayList<>(localIds));
            // Continuing the example: if L1 maps to B1 and the lookup gives null for L2,
            // removeNulls leaves {B1}, so a map without a backend id produces no hit.
            Set<String> backendIds = new HashSet<>(mapIds.values());
            CollectionUtils.removeNulls(backendIds);

            // check which of the maps are allowed to generate royalties
            MapConfiguration mapConfiguration = getOA().projectX().mapConfiguration().sync();
            if (mapConfiguration == null) {
                return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
            }

            // Only ids in both sets are reported: with backend ids {B1, B2} and candidates {B1,
            // B3}, only B1 is sent.
            Set<String> mapIdsToHit = CollectionUtils.intersection(backendIds, mapConfiguration.getMapRoyaltyCandidates());

            if (mapIdsToHit.isEmpty()) {
                return null;
            }

            // Only data that is exactly true counts as success; any other outcome returns
            // QUEUE_FAILED_CONTINUE_SYNC.
            CommunityResult<Boolean> apiResult = getOA().platformDataX().mapRoyaltiesHit(mapIdsToHit).sync();
            if (apiResult != null && apiResult.getData() != null && apiResult.getData()) {
                return null;
            } else {
                // continue sync
                return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
            }
        }

        // Queues under any other table name are treated as handled.
        return null;
    }

    @Override
    protected boolean syncShouldStart(@NonNull SyncTrigger syncTrigger) {
        // sync is always allowed
        return true;
    }

    // Reports no image support for this repository; image files for offline maps are stored
    // through RelatedOois in the offline repository.
    @Override
    protected boolean supportsImages() {
        return false;
    }

    /**
     * Methods for accessing related ooi objects within an {@link OfflineMap}.
     */
    public class RelatedOois {

        /**
         * Resolves an object id to a backend id in up to three steps: a non-local id is returned
         * as is, a local id is looked up in the repositories, and if that does not give exactly
         * one id the owning repository is synced and the lookup repeated. Only the first step runs
         * without a blocking job.
         */
        private BaseRequest<String> ensureBackendId(@NonNull String ooiId) {
            if (!SyncUtils.isLocalId(ooiId)) {
                return new ResultRequest<>(ooiId);
            }

            return getOA().util().block(() -> {
                // try getting the backend id from the ooi table
                RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
                List<String> backendIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(ooiId));

                if (backendIds != null && backendIds.size() == 1) {
                    // found => finished
                    return backendIds.get(0);
                } else {
                    // not found next step, request sync and try mapping again
                    return requestSyncAndMapId(ooiId);
                }
            });
        }

        // blocking call, waits up to 30 seconds for the sync of the id's repository
        private String requestSyncAndMapId(@NonNull String localId) {
            // Filled from the sync callback, so it is a synchronized list; the final read also
            // holds its lock.
            List<String> backendIds = Collections.synchronizedList(new ArrayList<String>());

            // The owning repository type is derived from the local id; when none is found, no sync
            // is requested and the method returns null.
            Type repositoryType = Type.fromId(localId);
            if (repositoryType != null) {
                final CountDownLatch latch = new CountDownLatch(1);
                // The callback repeats the lookup and always releases the latch, whether or not it
                // found an id.
                RepositorySyncUtils.awaitSync(RepositoryManager.instance(getOA().getContext()), repositoryType, aVoid -> {
                    // then try fetching the backend id again
                    RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
                    List<String> repositoryBackendIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));
                    if (repositoryBackendIds != null) {
                        backendIds.addAll(repositoryBackendIds);
                    }
                    latch.countDown();

                    return null;
                });

                try {
                    // The wait is capped at 30 seconds, and the result does not show whether the
                    // latch was released or the wait timed out. On timeout or interrupt,
                    // backendIds may still be empty, so the method returns null.
                    latch.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }

            synchronized (backendIds) {
                // Exactly one id is required; none or several give null.
                return backendIds.size() == 1 ? backendIds.get(0) : null;
            }
        }

        /**
         * Replaces the offline copy of the ooi with the given id by a freshly loaded one.
         *
         * @param objectId the ooi id of the object to download
         * @return a {@link com.zendelix.sdk.BaseRequest} that contains the downloaded object or `null` if the download failed
         */
        @NonNull
        public BaseRequest<OoiDetailed> download(@NonNull final String objectId) {
            // Refreshes the offline copy of an object: the id is resolved to a backend id, the
            // existing copy is deleted, the full object is loaded by backend id and then stored in
            // the offline repository. A null create request is replaced by a request yielding
            // null, so the chain always ends in a request.
            return new ChainedRequest<String, OoiDetailed>(ensureBackendId(objectId)) {
                @Override
                public BaseRequest<OoiDetailed> with(@NonNull final String backendId) {
                    final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();
                    // The delete uses objectId as given, which may be a local id, while the load
                    // below uses the resolved backend id.
                    BaseRequest<List<String>> deleteRequest = offlineRepository.deleteByIds(CollectionUtils.wrap(objectId));
                    // As an optional chain step, the load follows the delete even when the delete
                    // result is null.
                    ChainedOptionalRequest<List<String>, OoiDetailed> loadRequest = new ChainedOptionalRequest<List<String>, OoiDetailed>(deleteRequest) {
                        @Override
                        public BaseRequest<OoiDetailed> with(List<String> deleted) {
                            return getOA().contents().loadOoi(backendId);
                        }
                    };
                    return new ChainedRequest<OoiDetailed, OoiDetailed>(loadRequest) {
                        @Override
                        public BaseRequest<OoiDetailed> with(@NonNull OoiDetailed detailedOoi) {
                            BaseRequest<OoiDetailed> createRequest = offlineRepository.create(detailedOoi);
                            return (createRequest == null ? new ResultRequest<OoiDetailed>((OoiDetailed) null) : createRequest);
                        }
                    };
                }
            };
        }

        /**
         * Deletes the offline copy of the ooi with the given id.
         *
         * @param objectId the ooi id of the object to delete
         * @return a {@link com.zendelix.sdk.BaseRequest} that contains the deleted object id
         */
        @NonNull
        public BaseRequest<List<String>> delete(@NonNull final String objectId) {
            // Only the offline copy is removed; the offline map record itself is left as it is.
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();
            return offlineRepository.deleteByIds(CollectionUtils.wrap(objectId));
        }

        /**
         * Stores the contents of the given {@link InputStream} for the ooi with the given id
         * under the given blob name.
         *
         * @param objectId the ooi id of the object
         * @param blobName the blob name
         * @param blob     the {@link ObjectNode} of the blob
         * @param image    the {@link InputStream} with the blob data
         * @return a {@link com.zendelix.sdk.BaseRequest} that contains `true` when it was successfully saved to offline data store
         * or `false` otherwise.
         */
        @NonNull
        public BaseRequest<Boolean> storeBlob(@NonNull final String objectId, @NonNull final String blobName,
                                              @NonNull final ObjectNode blob, @Nullable final InputStream image) {
            // Passes the arguments straight to the offline repository, which stores the stream
            // under the given object id and blob name.
            return RepositoryManager.instance(getOA().getContext()).getOffline().createBlob(objectId, blobName, blob, image);
        }

        /**
         * Downloads and creates a persistent image file for use in an offline map.
         *
         * @param ooiId       the ooi id that will be used as a reference for the Image with the persistent image uri
         * @param image       the Image that will be used for downloading the actual Image contents
         * @param maxSideSize the maximum expected pixel sidesize of the image
         * @return a {@link com.zendelix.sdk.BaseRequest} that contains the downloaded {@link Image} with the persistent uri
         */
        @NonNull
        public BaseRequest<Image> downloadImage(@NonNull final String ooiId, @NonNull final Image image, final int maxSideSize) {
            // load image from url and store it offline
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();

            // Downloads the image to a file with Glide inside a blocking job, using the OAImage
            // built with maintainAspect(maxSideSize, maxSideSize), low priority and no
            // transformation. Integer.MIN_VALUE in override is Glide's marker for the original
            // size, so no further resize follows.
            BaseRequest<File> downloadRequest = getOA().util().block(() -> {
                // load image
                final FutureTarget<File> imageDownload = OAGlide.with(getOA().getContext())
                    .download(OAImage.builder(image).maintainAspect(maxSideSize, maxSideSize).build())
                    .priority(Priority.LOW)
                    .dontTransform()
                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .submit();

                File imageFile = null;
                try {
                    // get() blocks until the download ends; an interruption or download failure is
                    // printed and leaves imageFile null.
                    imageFile = imageDownload.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }

                return imageFile;
            });

            // The stored Image takes a file URI from the downloaded file but keeps the original
            // id, point, title, relations, meta, video info and texts; fields not copied stay as
            // newImage built them.
            return new ChainedRequest<File, Image>(downloadRequest) {
                @Override
                public BaseRequest<Image> with(@NonNull File imageFile) {
                    // store file to offline data store
                    Uri persistentImageUri = Uri.fromFile(imageFile);

                    // create Image with file uri (local asset) for usage in Offline repository
                    final Image newImage = offlineRepository.newImage(persistentImageUri.toString(), ooiId).newBuilder()
                        .id(image.getId()) // keep original id
                        .point(image.getPoint()) // keep point
                        .title(image.getTitle()) // keep title
                        .relations(image.getRelations()) // keep relations
                        .meta(image.getMeta()) // keep meta
                        .videoInfo(image.getVideoInfo()) // keep video info
                        .texts(image.getTexts()) // keep texts
                        .build();
                    BaseRequest<Image> imageRequest = offlineRepository.createImage(newImage);
                    // A null create request becomes a request yielding null, so callers always get
                    // a request back.
                    return (imageRequest != null ? imageRequest : new ResultRequest<Image>((Image) null));
                }
            };
        }

        /**
         * Downloads and creates a persistent audio file for use in an offline map.
         *
         * @param ooiId the ooi id that will be used as a reference for the Image with the persistent image audio file uri
         * @param image the Image that will be used for downloading the actual Image contents
         * @return a {@link com.zendelix.sdk.BaseRequest} that contains the downloaded {@link Image} with the persistent uri
         */
        @NonNull
        public BaseRequest<Image> downloadAudio(@NonNull final String ooiId, @NonNull final Image image) {
            // load audio file from url and store it offline
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();

            // The URL comes from the image's audio info and passes through UrlUtils.ensureHttpUrl
            // before the OkHttp request is built; an image without audio info throws here before
            // any request exists.
            BaseRequest<InputStream> downloadFileRequest = getOA().util().inputStream(
                new Request.Builder().url(UrlUtils.ensureHttpUrl(image.getAudioInfo().getAudioFile())).build());

            ChainedRequest<InputStream, File> storeFileRequest = new ChainedRequest<InputStream, File>(downloadFileRequest) {
                @Override
                public BaseRequest<File> with(@NonNull final InputStream inputStream) {
                    return getOA().util().block(() -> {
                        // The target is always audio/audioFile in the app cache directory, so
                        // every audio download writes to that one path; a write failure is printed
                        // and yields null.
                        final File directory = new File(getOA().getContext().getCacheDir(), "audio");
                        final File audioFile = new File(directory, "audioFile");

                        try {
                            StreamUtils.writeStreamToFile(inputStream, audioFile);
                            return audioFile;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    });
                }
            };

            // Unlike downloadImage, audio info is copied as well, so the stored Image keeps its
            // audio metadata next to the file URI.
            return new ChainedRequest<File, Image>(storeFileRequest) {
                @Override
                public BaseRequest<Image> with(@NonNull File audioFile) {
                    Uri persistentAudioFileUri = Uri.fromFile(audioFile);

                    // create Image with file uri (local asset) for usage in Offline repository
                    final Image newImage = offlineRepository.newImage(persistentAudioFileUri.toString(), ooiId).newBuilder()
                        .id(image.getId()) // keep original id
                        .point(image.getPoint()) // keep point
                        .title(image.getTitle()) // keep title
                        .relations(image.getRelations()) // keep relations
                        .meta(image.getMeta()) // keep meta
                        .videoInfo(image.getVideoInfo()) // keep video info
                        .audioInfo(image.getAudioInfo()) // keep audio info
                        .texts(image.getTexts()) // keep texts
                        .build();
                    BaseRequest<Image> imageRequest = offlineRepository.createImage(newImage);
                    return (imageRequest != null ? imageRequest : new ResultRequest<Image>((Image) null));
                }
            };
        }

        /**
         * Downloads and creates a persistent document file for use in an offline map.
         *
         * @param ooiId    the ooi id that will be used as a reference for the Document with the persistent the document file uri
         * @param document the Document that will be used for downloading the actual Document contents
         * @return a {@link com.zendelix.sdk.BaseRequest} that contains the downloaded {@link Document} with the persistent uri
         */
        @NonNull
        public BaseRequest<Document> downloadDocument(@NonNull final String ooiId, @NonNull final Document document) {
            // load document file from url and store it offline
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();

            // Follows the same three steps as downloadAudio: request the document URL, write the
            // stream to a cache file, then store a Document with a file URI through the offline
            // repository.
            BaseRequest<InputStream> downloadFileRequest = getOA().util().inputStream(
                new Request.Builder().url(UrlUtils.ensureHttpUrl(document.getUrl())).build());

            ChainedRequest<InputStream, File> storeFileRequest = new ChainedRequest<InputStream, File>(downloadFileRequest) {
                @Override
                public BaseRequest<File> with(@NonNull final InputStream inputStream) {
                    return getOA().util().block(() -> {
                        // The target is documents/Document.pdf in the app cache directory, the
                        // same path for every document; a write failure is printed and yields
                        // null.
                        final File directory = new File(getOA().getContext().getCacheDir(), "documents");
                        final File documentFile = new File(directory, "Document.pdf");

                        try {
                            StreamUtils.writeStreamToFile(inputStream, documentFile);
                            return documentFile;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    });
                }
            };

            // The file URI goes to newDocument while url keeps the original address, so the stored
            // Document holds both.
            return new ChainedRequest<File, Document>(storeFileRequest) {
                @Override
                public BaseRequest<Document> with(@NonNull File documentFile) {
                    Uri persistentDocumentFileUri = Uri.fromFile(documentFile);

                    // create Document with file uri (local asset) for usage in Offline repository
                    final Document newDocument = offlineRepository.newDocument(persistentDocumentFileUri.toString(), ooiId).newBuilder()
                        .id(document.getId()) // keep original id
                        .point(document.getPoint()) // keep point
                        .title(document.getTitle()) // keep title
                        .url(document.getUrl()) // keep url
                        .meta(document.getMeta()) // keep meta
                        .texts(document.getTexts()) // keep texts
                        .build();
                    BaseRequest<Document> imageRequest = offlineRepository.createDocument(newDocument);
                    return (imageRequest != null ? imageRequest : new ResultRequest<Document>((Document) null));
                }
            };
        }

        /**
         * Download navigation data for an offline map.
         *
         * @param objectId        the ooi id of the object
         * @param navigationQuery the {@link NavigationQuery} with additional parameters
         * @return a {@link com.zendelix.sdk.BaseRequest} that contains `true` when it was successfully saved to offline data store
         * or `false` otherwise.
         */
        @NonNull
        public BaseRequest<Boolean> downloadNavigationBlob(@NonNull final String objectId,
                                                           @NonNull final NavigationQuery navigationQuery) {

            // Loads navigation GeoJSON for the object's backend id with the given query, turns it
            // into an in-memory stream and stores it as the blob "navigation", together with a
            // small JSON object of the query's sources, profile and speed.
            ChainedRequest<String, GeoJsonFeatureCollection> downloadNavigationRequest = new ChainedRequest<String, GeoJsonFeatureCollection>(ensureBackendId(objectId)) {
                @NonNull
                @Override
                public BaseRequest<GeoJsonFeatureCollection> with(@NonNull String backendId) {
                    // The maxStale value and UPDATE policy are handed unchanged to
                    // loadNavigationGeoJson, which decides how cached data is used.
                    return getOA().navigation().loadNavigationGeoJson(backendId, navigationQuery, CachingOptions.builder().maxStale(-1).policy(CachingOptions.Policy.UPDATE).build());
                }
            };

            // One shared validating mapper serves both the serialisation and the blob metadata
            // object below.
            final ObjectMapper objectMapper = ObjectMappers.getSharedValidatingMapper();
            ChainedRequest<GeoJsonFeatureCollection, InputStream> convertToStreamRequest = new ChainedRequest<GeoJsonFeatureCollection, InputStream>(downloadNavigationRequest) {
                @NonNull
                @Override
                public BaseRequest<InputStream> with(@NonNull GeoJsonFeatureCollection geoJson) {
                    return getOA().util().block(() -> {
                        try {
                            // The whole collection is serialised into a byte array held in memory;
                            // a JsonProcessingException gives a null stream without logging.
                            return new ByteArrayInputStream(objectMapper.writeValueAsBytes(geoJson));
                        } catch (JsonProcessingException e) {
                            return null;
                        }
                    });
                }
            };

            return new ChainedRequest<InputStream, Boolean>(convertToStreamRequest) {
                @Override
                public BaseRequest<Boolean> with(@NonNull InputStream inputStream) {
                    // store navigation to offline data store
                    ObjectNode blob = objectMapper.createObjectNode();
                    // putPOJO keeps the sources object as given for later serialisation, while
                    // profile and speed are written as plain JSON values.
                    blob.putPOJO("sources", navigationQuery.getSources());
                    blob.put("profile", navigationQuery.getProfile());
                    blob.put("speed", navigationQuery.getSpeed());

                    // The blob is stored under the id the caller passed, which may be local, while
                    // the navigation data was loaded by backend id.
                    return RepositoryManager.instance(getOA().getContext()).getOffline().createBlob(objectId, "navigation", blob, inputStream);
                }
            };
        }
    }

    /**
     * Returns a new {@link OfflineMapsRepository.RelatedOois} instance.
     *
     * @return an instance of {@link OfflineMapsRepository.RelatedOois}
     */
    @NonNull
    public RelatedOois relatedOois() {
        // Each call creates a new RelatedOois; it has no fields of its own and works through this
        // repository's getOA().
        return new RelatedOois();
    }

}
