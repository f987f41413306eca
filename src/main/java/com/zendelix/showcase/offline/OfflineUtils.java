/*
 * Keeps offline map regions in line with the offline map repository and the currently available
 * base maps. refreshOfflineMaps runs two passes in order. First, migrateOfflineRegions (through
 * MigrateRegionsCallback) turns regions in the flat-field metadata format into repository entries
 * and deletes unresolvable ones. Then checkRasterMapChanges deletes regions whose stored tile
 * sources no longer match their base map and posts a notification. The deletion helpers find
 * regions by id or by map, then either ask SaveOfflineService to cancel an active download or
 * delete the region and remove this device from the map's device set.
 */
package com.zendelix.showcase.offline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.map.offline.MapLayerPreferences;
import com.zendelix.showcase.map.offline.OfflineMapSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public class OfflineUtils {

  /**
   * Set before the first pass and cleared only in the final callback of the second pass. A call
   * made in between returns without ever calling its listener.
   */
  private static boolean migrationRunning = false;

  public static void refreshOfflineMaps(
    final Context context,
    final OfflineMapSelector mapSelector,
    final int oldVersionCode,
    final int newVersionCode,
    final ResultListener<Void> listener
  ) {
    if (migrationRunning) {
      return;
    }

    migrationRunning = true;

    // The raster check starts only after migration reports, so it sees regions that already carry
    // offline_map metadata.
    migrateOfflineRegions(
      context,
      mapSelector,
      ignored -> {
        checkRasterMapChanges(context, mapSelector, oldVersionCode, newVersionCode, ignored2 -> {
          migrationRunning = false;

          listener.onResult(null);
        });
      }
    );
  }

  private static void migrateOfflineRegions(
    final Context context,
    final OfflineMapSelector mapSelector,
    final ResultListener<Void> listener
  ) {
    // Captured before listing, so the logged duration includes the listing itself.
    final long startTime = System.currentTimeMillis();

    final OAX oax = new OAX(context);

    OfflineManager.getInstance(context).listOfflineRegions(
      new MigrateRegionsCallback(listener, oax, context, mapSelector, startTime)
    );
  }

  /**
   * Outcome of resolveRegion. NEW is a flat-format region with a freshly built map; INVALID is a
   * region that cannot be resolved; UP_TO_DATE is a region already holding an offline_map whose
   * base map is known.
   */
  enum RegionState {
    NEW,
    INVALID,
    UP_TO_DATE
  }

  /**
   * Handles two metadata formats. Regions with an offline_map object are checked against the
   * selector; otherwise the flat base_map_identifier, base_map_variant_identifier, title and
   * ooi_id fields are read. Null or unparsable metadata gives INVALID.
   */
  static Pair<RegionState, OfflineMap> resolveRegion(
    final Context context,
    final OfflineMapSelector mapSelector,
    final OfflineRegion region
  ) {
    final JsonNode tree = readRegionMetadata(region);

    if (tree == null) {
      return new Pair<>(RegionState.INVALID, null);
    }

    final JsonNode newOfflineMap = tree.path("offline_map");
    if (!tree.path("offline_map").isMissingNode()) {
      final OfflineMap offlineMap =
        ObjectMappers.getSharedValidatingMapper().convertValue(newOfflineMap, OfflineMap.class);

      // A parsed map whose base map and style are unknown is INVALID but still returned;
      // MigrateRegionsCallback ignores that map and deletes the region either way.
      if (offlineMap != null && offlineMap.getMapConfig() != null) {
        BaseMapSelection selection = mapSelector.createOfflineMapByName(
          context, offlineMap.getMapConfig().getName(), offlineMap.getMapConfig().getStyle()
        );

        if (selection == null) {
          return new Pair<>(RegionState.INVALID, offlineMap);
        }

        return new Pair<>(RegionState.UP_TO_DATE, offlineMap);
      }

      return new Pair<>(RegionState.INVALID, null);
    } else {
      // textValue is null for a missing or non-text field, so missing identifiers reach
      // createOfflineMapByName as null.
      final String baseMapIdentifier = tree.path("base_map_identifier").textValue();
      final String baseMapVariant =
        tree.path("base_map_variant_identifier").textValue();

      final BaseMapSelection baseMapSelection = mapSelector.createOfflineMapByName(
        context, baseMapIdentifier, BaseMapStyle.Name.from(baseMapVariant)
      );

      if (baseMapSelection == null) {
        return new Pair<>(RegionState.INVALID, null);
      }

      final String title = tree.path("title").textValue();
      final String ooiId = tree.path("ooi_id").textValue();
      // The region's own bounds become the single bounding box. No zoom override is passed, so the
      // base map's max zoom is used. An ooi_id becomes a related object of type OTHER.
      final Bundle mapBundle = buildMapBundle(
        baseMapSelection,
        title,
        BoundingBoxConverter.toBoundingBox(region.getDefinition().getBounds()),
        null,
        ooiId != null ? RelatedOoi.builder().id(ooiId).type(OoiType.OTHER).build() : null
      );

      final OfflineMapsRepository repository =
        RepositoryManager.instance(context).getOfflineMaps();

      // The object built here is later passed to repository.create by MigrateRegionsCallback.
      final OfflineMap offlineMap = repository.newItem(mapBundle);

      // This device's id is added to the map's device set; DeviceUnregisterCallback removes it
      // again when the region is deleted.
      final Set<String> devices = offlineMap.getDevices();
      devices.add(new OAX(context).util().uniqueDeviceId());

      return new Pair<>(
        RegionState.NEW,
        offlineMap.newBuilder().devices(devices).build()
      );
    }
  }

  private static void checkRasterMapChanges(
    final Context context,
    final OfflineMapSelector mapSelector,
    final int oldVersionCode,
    final int newVersionCode,
    final ResultListener<Void> listener
  ) {
    final OAX oax = new OAX(context);

    // Reset map selection when the app version changed
    if (oldVersionCode != newVersionCode) {
      final MapLayerPreferences mapLayerPreferences =
        MapLayerPreferences.getInstance(context);

      mapLayerPreferences.clearSelection();

      // Clear cached and offline data
      if (newVersionCode <= 0
        && !context.getResources().getBoolean(R.bool.destination_app__enabled)
        && !context.getResources().getBoolean(R.bool.dms__enabled)) {

        // Reached only when the version changed, the new version code is zero or below and both
        // the destination app and dms flags are off. In that case the cache and every region are
        // dropped, and the check ends.
        oax.clearCache();

        deleteAllOfflineRegions(context);

        listener.onResult(null);

        return;
      }
    }

    // The same condition without a version change also ends the check early, leaving every region
    // untouched.
    if (newVersionCode <= 0
      && !context.getResources().getBoolean(R.bool.destination_app__enabled)
      && !context.getResources().getBoolean(R.bool.dms__enabled)) {

      listener.onResult(null);

      return;
    }

    final long startTime = System.currentTimeMillis();

    // A listing error reaches onList as null and ends the check with a null result.
    OfflineManager.getInstance(context).listOfflineRegions(new ListCallbackBase() {
      @Override
      public void onList(OfflineRegion[] offlineRegions) {
        if (offlineRegions == null || offlineRegions.length == 0) {
          listener.onResult(null);

          return;
        }

        // Metadata parsing and repository updates run in a background block, which returns the ids
        // of regions to delete.
        oax.util().block(() -> {
          final OfflineMapsRepository repository =
            RepositoryManager.instance(context).getOfflineMaps();

          final List<String> changedRegions = new ArrayList<>();

          for (OfflineRegion region : offlineRegions) {
            final JsonNode tree = readRegionMetadata(region);

            if (tree == null) {
              continue;
            }

            final ObjectMapper sharedValidatingMapper =
              ObjectMappers.getSharedValidatingMapper();

            final JsonNode offlineMapNode = tree.path("offline_map");
            final JsonNode sourcesNode = tree.path("sources");
            final JsonNode sourcesRegexNode = tree.path("sources_regex");
            // Only regions holding an offline_map object and both source arrays are checked; any
            // other region is skipped here and left in place.
            if (!offlineMapNode.isObject() || !sourcesNode.isArray() || !sourcesRegexNode.isArray()) {
              continue;
            }

            final OfflineMap map =
              sharedValidatingMapper.convertValue(offlineMapNode, OfflineMap.class);
            if (map == null || map.getMapConfig() == null) {
              continue;
            }

            // Stored entries are compared as sets, so order and duplicates in the stored arrays do
            // not matter.
            Set<ObjectNode> regionSources = new HashSet<>();
            for (JsonNode jsonNode : sourcesNode) {
              if (jsonNode.isObject()) {
                regionSources.add((ObjectNode) jsonNode);
              }
            }

            final Set<String> regionSourcesRegex = new HashSet<>();
            for (JsonNode jsonNode : sourcesRegexNode) {
              if (jsonNode.isTextual()) {
                regionSourcesRegex.add(jsonNode.textValue());
              }
            }

            BaseMapSelection baseMapSelection = mapSelector.createOfflineMapByName(
              context, map.getMapConfig().getName(), map.getMapConfig().getStyle()
            );

            if (baseMapSelection == null) {
              continue;
            }

            // The selection's tile sources are converted to ObjectNodes with the shared mapper, so
            // they compare against the nodes parsed from metadata.
            List<ObjectNode> tileSources = ObjectMappers.getSharedMapper().convertValue(
              baseMapSelection.getTileSources(), new TypeReference<List<ObjectNode>>() {
              }
            );

            // A region counts as unchanged if either the stored sources or the stored URL patterns
            // equal the current ones; it is collected only when both differ. For example, the same
            // URLs with a changed source description keep the region.
            if (regionSources.equals(new HashSet<>(tileSources))
              || regionSourcesRegex.equals(baseMapSelection.getTileUrls())) {
              // Entries still match, skip update
              continue;
            }

            // Ids are kept as strings because deleteOfflineRegions matches them against
            // Long.toString of each region id.
            changedRegions.add(Long.toString(region.getID()));

            // Sync the offline map's source names with the base map
            final Set<String> names = new HashSet<>();
            for (BaseMap.Source source : baseMapSelection.getBaseMap().getSources()) {
              names.add(source.mRawValue);
            }

            // Separately, the repository map's source names are realigned with the base map's
            // current source list. The update is fired without waiting for its result.
            final Set<String> offlineMapNames = new HashSet<>(map.getMapConfig().getSources());
            if (!names.equals(offlineMapNames)) {
              final OfflineMap updatedMap = map.newBuilder()
                .mapConfig(
                  map.getMapConfig().newBuilder()
                    .sources(new ArrayList<>(names))
                    .build()
                )
                .build();

              BaseRequest<OfflineMap> updateRequest = repository.update(updatedMap);
              if (updateRequest != null) {
                updateRequest.async(null);
              }
            }
          }

          return changedRegions;
        }).async(changedRegions -> {
          DebugLog.logDebug("OfflineUtils",
            "Checking for changed raster maps took "
              + (System.currentTimeMillis() - startTime));

          // Changed regions are deleted, and the user gets a notification that opens the offline
          // maps screen.
          if (!changedRegions.isEmpty()) {
            deleteOfflineRegions(context, changedRegions);

            final NotificationCompat.Builder builder =
              new NotificationCompat.Builder(
                context,
                context.getString(R.string.notification_channel_alerts_id))
                .setSmallIcon(R.drawable.ic_ooi_default);
            builder.setContentTitle(context.getString(R.string.alert_offline_map_update_title));
            builder.setContentText(context.getString(R.string.alert_offline_map_update));
            builder.setStyle(new NotificationCompat.BigTextStyle()
              .bigText(context.getString(R.string.alert_offline_map_update)));

            Intent baseIntent =
              IntentFactory.createOfflineMapsIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The same number 11 serves as request code and notification id, so a later alert
            // replaces an earlier one, and FLAG_UPDATE_CURRENT refreshes the intent.
            PendingIntent pendingIntent =
              PendingIntent.getActivity(context, 11, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            builder.setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(11, builder.build());
          }

          // Reported whether or not anything changed; this call completes refreshOfflineMaps.
          listener.onResult(null);
        });
      }
    });
  }

  /**
   * A null id list means no filter in deleteOfflineRegions, so every listed region is deleted.
   */
  private static void deleteAllOfflineRegions(final Context context) {
    deleteOfflineRegions(context, null);
  }

  /**
   * Deletes the regions whose stored offline_map has the same id as the given map. Regions without
   * readable offline_map metadata never match.
   */
  public static void deleteRegionsForMap(
    final Context context,
    final OfflineMap map
  ) {
    if (map == null) {
      return;
    }

    OfflineManager.getInstance(context).listOfflineRegions(new ListCallbackBase() {
      @Override
      public void onList(OfflineRegion[] offlineRegions) {
        if (offlineRegions == null || offlineRegions.length == 0) {
          return;
        }

        final OAX oax = new OAX(context);

        oax.util().block(() -> {
          // Delete region or any active download for removed maps
          final List<Pair<OfflineRegion, String>> userDeletions = new ArrayList<>();

          for (OfflineRegion region : offlineRegions) {
            final JsonNode tree = readRegionMetadata(region);

            final JsonNode offlineMap = tree != null
              ? tree.path("offline_map")
              : null;

            final OfflineMap localMap = offlineMap != null && offlineMap.isObject()
              ? ObjectMappers.getSharedValidatingMapper()
              .convertValue(
                offlineMap,
                OfflineMap.class
              )
              : null;

            if (localMap != null && localMap.getId().equals(map.getId())) {
              userDeletions.add(new Pair<>(region, localMap.getId()));
            }
          }

          deleteRegions(context, userDeletions);
        }).async(null);
      }
    });
  }

  /**
   * Null ids means delete every region; an empty list means delete none and returns before
   * listing. Each region whose id string is in the list is deleted. Its map id is taken from
   * metadata when present, so this device can be unregistered from that map.
   */
  public static void deleteOfflineRegions(final Context context, final List<String> ids) {
    if (ids != null && ids.isEmpty()) {
      return;
    }

    OfflineManager.getInstance(context).listOfflineRegions(new ListCallbackBase() {
      @Override
      public void onList(OfflineRegion[] offlineRegions) {
        if (offlineRegions == null || offlineRegions.length == 0) {
          return;
        }

        final OAX oax = new OAX(context);

        oax.util().block(() -> {
          // Delete region or any active download for removed maps
          final List<Pair<OfflineRegion, String>> userDeletions = new ArrayList<>();

          for (OfflineRegion region : offlineRegions) {
            final String id = Long.toString(region.getID());
            if (ids != null && !ids.contains(id)) {
              continue;
            }

            final JsonNode tree = readRegionMetadata(region);

            final JsonNode offlineMap = tree != null
              ? tree.path("offline_map")
              : null;

            final OfflineMap localMap = offlineMap != null && offlineMap.isObject()
              ? ObjectMappers.getSharedValidatingMapper()
              .convertValue(
                offlineMap,
                OfflineMap.class
              )
              : null;

            userDeletions.add(new Pair<>(region, localMap != null ? localMap.getId() : null));
          }

          deleteRegions(context, userDeletions);
        }).async(null);
      }
    });
  }

  /**
   * The status of each region is queried first. If its download is active and SaveOfflineService
   * is running, the service is asked to cancel it (cancel_if_matching plus the region id) instead
   * of the region being deleted. Otherwise the region is deleted and its map's device entry
   * removed. A status error leaves that region untouched.
   */
  private static void deleteRegions(
    final Context context,
    final List<Pair<OfflineRegion, String>> deletions
  ) {
    for (Pair<OfflineRegion, String> regionIdPair : deletions) {
      final OfflineRegion region = regionIdPair.getFirst();
      final String mapId = regionIdPair.getSecond();

      region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
        @Override
        public void onStatus(OfflineRegionStatus status) {
          final boolean isActiveDownload = status.getDownloadState() == OfflineRegion.STATE_ACTIVE;

          if (!isActiveDownload || !SaveOfflineService.isRunning()) {
            // No running download to cancel, delete region directly
            region.delete(new DeviceUnregisterCallback(context, mapId));
          } else {
            Intent intent = new Intent(context, SaveOfflineService.class);
            intent.putExtra("cancel_if_matching", true);
            intent.putExtra("region_id", new long[]{region.getID()});

            context.startService(intent);
          }
        }

        @Override
        public void onError(String error) {
        }
      });
    }
  }

  /**
   * Turns a listing error into onList(null), so subclasses handle failure and an empty result on a
   * single path.
   */
  public static class ListCallbackBase implements OfflineManager.ListOfflineRegionsCallback {
    @Override
    public void onList(OfflineRegion[] offlineRegions) {

    }

    @Override
    public void onError(String error) {
      onList(null);
    }
  }

  public static class NoOpDeleteCallback implements OfflineRegion.OfflineRegionDeleteCallback {
    @Override
    public void onDelete() {

    }

    @Override
    public void onError(String error) {

    }
  }

  /**
   * After a region is deleted, loads the repository map by id and removes this device's unique id
   * from its device set. The map is saved only if the id was present. A null map id, a map that
   * fails to load or a delete error does nothing.
   */
  public static class DeviceUnregisterCallback implements OfflineRegion.OfflineRegionDeleteCallback {
    private final String mapId;

    private final OfflineMapsRepository offlineMaps;
    private final OAX oax;

    DeviceUnregisterCallback(
      final Context context,
      final String mapId
    ) {
      this.oax = new OAX(context);
      this.offlineMaps =
        RepositoryManager.instance(context).getOfflineMaps();

      this.mapId = mapId;
    }

    @Override
    public void onDelete() {
      if (mapId == null) {
        return;
      }

      // Unregister device on current map object
      offlineMaps.load(mapId).async(this::unregisterDevice);
    }

    private void unregisterDevice(OfflineMap offlineMap) {
      if (offlineMap == null) {
        return;
      }

      final Set<String> devices = offlineMap.getDevices();
      if (devices.remove(oax.util().uniqueDeviceId())) {
        offlineMaps.update(
          offlineMap.newBuilder()
            .devices(devices)
            .build()
        ).async(null);
      }
    }

    @Override
    public void onError(String error) {

    }
  }

  /**
   * Returns null when the region has no metadata or the metadata is not valid JSON; the parse
   * error is only printed.
   */
  public static JsonNode readRegionMetadata(OfflineRegion region) {
    final byte[] metadata = region.getMetadata();
    if (metadata == null) {
      return null;
    }

    JsonNode tree = null;
    try {
      tree = ObjectMappers.getSharedMapper().readTree(metadata);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return tree;
  }

  /**
   * Builds the Bundle that resolveRegion passes to repository.newItem: title, map type and name,
   * zoom range, source names, optional style and overlay names, one bounding box and an optional
   * related object. A non-null maxZoomLevel replaces the base map's max zoom, so passing 14 stores
   * 14 even when the base map allows 18.
   */
  static Bundle buildMapBundle(
    final BaseMapSelection map,
    final String title,
    final BoundingBox boundingBox,
    final Integer maxZoomLevel,
    final RelatedOoi relatedOoi
  ) {
    Bundle bundle = new Bundle();
    bundle.putString("title", title);
    bundle.putSerializable("map_type", map.getBaseMap().getMapType());
    bundle.putString("map_name", map.getBaseMap().getName());

    bundle.putInt("min_zoom", map.getBaseMap().getMinZoom());
    bundle.putInt(
      "max_zoom",
      maxZoomLevel != null
        ? maxZoomLevel
        : map.getBaseMap().getMaxZoom()
    );

    final List<BaseMap.Source> sources = map.getBaseMap().getSources();
    final String[] sourceNames = new String[sources.size()];

    for (int i = 0; i < sources.size(); i++) {
      sourceNames[i] = sources.get(i).mRawValue;
    }

    bundle.putStringArray("sources", sourceNames);
    if (map.getBaseMapStyle() != null) {
      bundle.putSerializable("style_name", map.getBaseMapStyle().getStyleName());
    }

    final List<BaseMapOverlay> overlays = map.getOverlays();
    if (overlays != null && !overlays.isEmpty()) {
      final String[] overlayNames = new String[overlays.size()];
      for (int i = 0; i < overlays.size(); i++) {
        overlayNames[i] = overlays.get(i).getOverlayName().mRawValue;
      }

      bundle.putStringArray("overlay_names", overlayNames);
    }

    final ArrayList<BoundingBoxWrapper> boundingBoxes = new ArrayList<>();
    boundingBoxes.add(new BoundingBoxWrapper(boundingBox));

    bundle.putParcelableArrayList("bounding_boxes", boundingBoxes);

    if (relatedOoi != null) {
      BundleUtils.put(bundle, "related_object", relatedOoi);
    }

    return bundle;
  }

  /**
   * Returns the current list in its own order, with each entry replaced by a new snippet of the
   * same id. New snippets whose id is absent from the current list are dropped, and among
   * duplicate ids in newSnippets the last one wins. Offline map snippets are first rewritten with
   * localOfflineMapId cleared and lastModifiedAt set to now; meta and timestamp builders are
   * created when absent.
   */
  public static List<OoiSnippet> mergeOfflineSnippets(
    final List<OoiSnippet> currentSnippets,
    final List<OoiSnippet> newSnippets
  ) {
    Map<String, OoiSnippet> newSnippetsMap = new HashMap<>();
    for (OoiSnippet next : newSnippets) {
      if (next.getType() == OoiType.OTHER) {
        OtherSnippet otherSnippet = (OtherSnippet) next;

        if (otherSnippet.getData() != null
          && otherSnippet.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {

          OfflineMapSnippetData snippetData =
            (OfflineMapSnippetData) otherSnippet.getData();

          final Meta.Builder metaBuilder =
            otherSnippet.getMeta() != null
              ? otherSnippet.getMeta().newBuilder()
              : Meta.builder();

          final Timestamp.Builder timestampBuilder =
            otherSnippet.getMeta() != null && otherSnippet.getMeta().getTimestamp() != null
              ? otherSnippet.getMeta().getTimestamp().newBuilder()
              : Timestamp.builder();

          final OtherSnippet updatedOtherSnippet =
            otherSnippet.newBuilder()
              .data(snippetData.newBuilder().localOfflineMapId(null).build())
              .meta(
                metaBuilder
                  .timestamp(
                    timestampBuilder
                      .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                      .build()
                  )
                  .build()
              )
              .build();

          newSnippetsMap.put(updatedOtherSnippet.getId(), updatedOtherSnippet);
          continue;
        }
      }

      newSnippetsMap.put(next.getId(), next);
    }

    List<OoiSnippet> mergedSnippets = new ArrayList<>();
    for (OoiSnippet next : currentSnippets) {
      OoiSnippet newSnippet = newSnippetsMap.get(next.getId());
      if (newSnippet != null) {
        next = newSnippet;
      }

      mergedSnippets.add(next);
    }

    return mergedSnippets;
  }

  public static boolean isDownloadComplete(OfflineRegionStatus status) {
    if (status.isComplete()) {
      // Download complete when region is marked as complete
      return true;
    }

    // Also complete when nearly all required map resources are available
    final double tileCompletion =
      (double) status.getCompletedResourceCount() / (double) status.getRequiredResourceCount();

    // The ratio is status.getCompletedResourceCount() divided by status.getRequiredResourceCount(). For example, 995 and 1000 give 0.995, which
    // counts as complete, while 994 does not. A zero divisor yields NaN (false) or Infinity (true)
    // rather than an exception.
    if (tileCompletion >= 0.995d) {
      return true;
    }

    return false;
  }
}
