/*
 * Migrates map regions into offline map repository entries once the region list arrives. onList
 * hands the regions to collectMigrationMaps inside a background block, which sorts each region
 * with OfflineUtils.resolveRegion. onMigrationFinished then deletes regions that resolved as
 * invalid and creates repository entries for new ones. migrateRegion, encodeRegionMetadata and
 * applyRegionMetadata then write the created map back into that region's metadata. One shared
 * AtomicInteger starts at the number of collected regions and each finished path lowers it by one;
 * the path that brings it to zero reports null to the listener and logs the elapsed time.
 */
package com.zendelix.showcase.offline;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.map.offline.BaseMapSelection;
import com.zendelix.showcase.map.offline.OfflineMapSelector;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

class MigrateRegionsCallback extends OfflineUtils.ListCallbackBase {

  final ResultListener listener;
  final OAX oax;
  final Context context;
  final OfflineMapSelector mapSelector;
  /**
   * Wall-clock milliseconds from when the listing began; each completion log subtracts it from the
   * current time.
   */
  final long startTime;

  MigrateRegionsCallback(final ResultListener listener, final OAX oax, final Context context,
                         final OfflineMapSelector mapSelector, final long startTime) {
    this.listener = listener;
    this.oax = oax;
    this.context = context;
    this.mapSelector = mapSelector;
    this.startTime = startTime;
  }

  @Override
  public void onList(OfflineRegion[] offlineRegions) {
    // A listing error arrives here as null through ListCallbackBase, so an error and an empty list
    // both finish at once with a null result.
    if (offlineRegions == null || offlineRegions.length == 0) {
      listener.onResult(null);
      return;
    }

    // Resolving reads and parses metadata for every region, so it runs inside block; async then
    // delivers the collected map to onMigrationFinished.
    oax.util().block(() -> collectMigrationMaps(offlineRegions, context, mapSelector))
        .async(migrationRegions -> onMigrationFinished(listener, startTime, context, mapSelector, oax, migrationRegions));
  }

  /**
   * The map keeps insertion order, so entries are handled in listing order. A NEW region with a
   * built map maps to that map. An INVALID region maps to null, which marks it for deletion even
   * when resolveRegion returned a map with it. UP_TO_DATE regions are left out, so regions
   * resolving NEW, UP_TO_DATE and INVALID give two entries.
   */
  private static Map collectMigrationMaps(final OfflineRegion[] offlineRegions, final Context context, final OfflineMapSelector mapSelector) {
    final Map<OfflineRegion, OfflineMap> migrationRegions = new LinkedHashMap<>();
    for (final OfflineRegion region : offlineRegions) {
      final Pair<OfflineUtils.RegionState, OfflineMap> resolved = OfflineUtils.resolveRegion(context, mapSelector, region);

      if (resolved.getFirst() == OfflineUtils.RegionState.NEW && resolved.getSecond() != null) {
        migrationRegions.put(region, resolved.getSecond());
      } else if (resolved.getFirst() == OfflineUtils.RegionState.INVALID) {
        migrationRegions.put(region, null);
      }
    }
    return migrationRegions;
  }

  private void onMigrationFinished(ResultListener listener, long startTime, Context context, OfflineMapSelector mapSelector, OAX oax, Map migrationRegions) {
    // With nothing to migrate the listener is told right away, because no callback exists that
    // could lower the counter to zero.
    if (migrationRegions.isEmpty()) {
      listener.onResult(null);

      DebugLog.logDebug(OfflineUtils.class.getName(),
          "Migrating offline regions took " + (System.currentTimeMillis() - startTime));
      return;
    }

    final OfflineMapsRepository repository =
        RepositoryManager.instance(context).getOfflineMaps();

    final Iterator<Map.Entry<OfflineRegion, OfflineMap>> iterator =
        migrationRegions.entrySet().iterator();

    // Starts at the entry count, and each path shown here decrements it once per entry. With three
    // entries, the third completion sees zero and reports.
    final AtomicInteger numberOfMaps = new AtomicInteger(migrationRegions.size());

    while (iterator.hasNext()) {
      final Map.Entry<OfflineRegion, OfflineMap> entry = iterator.next();

      final OfflineMap map = entry.getValue();

      // A null value marks an invalid region, so the region itself is deleted. Both success and
      // error count the entry as finished, so a failed delete still lets the count reach zero.
      if (map == null) {
        final AtomicInteger waitingCount = numberOfMaps;

        entry.getKey().delete(new OfflineRegion.OfflineRegionDeleteCallback() {
          @Override
          public void onDelete() {
            final int numberOfMapsCount = waitingCount.decrementAndGet();

            if (numberOfMapsCount == 0) {
              listener.onResult(null);

              DebugLog.logDebug(OfflineUtils.class.getName(),
                  "Migrating offline regions took " + (System.currentTimeMillis() - startTime));
            }
          }

          @Override
          public void onError(String error) {
            final int numberOfMapsCount = waitingCount.decrementAndGet();

            if (numberOfMapsCount == 0) {
              listener.onResult(null);

              DebugLog.logDebug(OfflineUtils.class.getName(),
                  "Migrating offline regions took " + (System.currentTimeMillis() - startTime));
            }
          }
        });

        continue;
      }

      // Creating the repository entry may yield no request; that entry is then counted as done and
      // its region is left as it is.
      BaseRequest<OfflineMap> request = repository.create(map);
      if (request == null) {
        final int numberOfMapsCount = numberOfMaps.decrementAndGet();

        if (numberOfMapsCount == 0) {
          listener.onResult(null);

          DebugLog.logDebug(OfflineUtils.class.getName(),
              "Migrating offline regions took " + (System.currentTimeMillis() - startTime));
        }

        continue;
      }

      // The listener receives the created map and carries the shared counter, this entry and the
      // repository on to migrateRegion.
      request.async(new MigrationResultListener(this, numberOfMaps, listener, startTime, mapSelector, context, oax, entry, repository));
    }
  }

  /** Handles one created repository entry of onMigrationFinished (called by MigrationResultListener). */
  static void migrateRegion(MigrateRegionsCallback owner, AtomicInteger numberOfMaps, ResultListener listener, long startTime, OfflineMapSelector mapSelector, Context context, OAX oax, Map.Entry entry, OfflineMapsRepository repository, OfflineMap updatedMap) {
        // The created map and its config are needed to look up the base map selection; without
        // them the entry is only counted as done.
        if (updatedMap != null && updatedMap.getMapConfig() != null) {
          BaseMapSelection selection = mapSelector.createOfflineMapByName(
              context, updatedMap.getMapConfig().getName(), updatedMap.getMapConfig().getStyle()
          );

          // When the selector knows neither this base map nor its style, the region keeps its old
          // metadata and only the count moves.
          if (selection == null) {
            final int numberOfMapsCount = numberOfMaps.decrementAndGet();

            if (numberOfMapsCount == 0) {
              listener.onResult(null);

              DebugLog.logDebug(OfflineUtils.class.getName(),
                  "Migrating offline regions took " + (System.currentTimeMillis() - startTime));
            }

            return;
          }

          // JSON encoding runs in a background block. The bytes, or null on failure, are then
          // passed to applyRegionMetadata on the owning instance.
          oax.util().block(() -> encodeRegionMetadata(updatedMap, selection)).async(encoded -> {
            owner.applyRegionMetadata(numberOfMaps, listener, startTime, entry, repository, updatedMap, encoded);
          });
        } else {
          final int numberOfMapsCount = numberOfMaps.decrementAndGet();

          if (numberOfMapsCount == 0) {
            listener.onResult(null);

            DebugLog.logDebug(OfflineUtils.class.getName(),
                "Migrating offline regions took " + (System.currentTimeMillis() - startTime));
          }
        }
  }

  /**
   * Builds the metadata that resolveRegion and checkRasterMapChanges read back: offline_map holds
   * the map object, sources the tile source descriptions and sources_regex the tile URL patterns.
   * Returns null when serialization fails, so the caller counts the entry as done.
   */
  private static byte[] encodeRegionMetadata(final OfflineMap updatedMap, final BaseMapSelection selection) {
    // Prepare metadata for given offline map
    final ObjectMapper sharedValidatingMapper =
        ObjectMappers.getSharedValidatingMapper();

    final ObjectNode objectNode =
        sharedValidatingMapper.createObjectNode()
            .putPOJO("offline_map", updatedMap)
            .putPOJO("sources", selection.getTileSources())
            .putPOJO("sources_regex", selection.getTileUrls());

    byte[] encoded;
    try {
      encoded = sharedValidatingMapper.writeValueAsBytes(objectNode);
    } catch (JsonProcessingException e) {
      e.printStackTrace();

      encoded = null;
    }

    return encoded;
  }

  /**
   * A null encoding means serialization failed; the region is left unchanged and the entry still
   * counts toward completion.
   */
  private void applyRegionMetadata(AtomicInteger numberOfMaps, ResultListener listener, long startTime, Map.Entry entry, OfflineMapsRepository repository, OfflineMap updatedMap, byte[] encoded) {
    if (encoded == null) {
      final int numberOfMapsCount = numberOfMaps.decrementAndGet();

      if (numberOfMapsCount == 0) {
        listener.onResult(null);

        DebugLog.logDebug(OfflineUtils.class.getName(),
            "Migrating offline regions took "
                + (System.currentTimeMillis() - startTime));
      }

      return;
    }

    ((OfflineRegion) entry.getKey())
        .updateMetadata(encoded, new OfflineRegion.OfflineRegionUpdateMetadataCallback() {
          @Override
          public void onUpdate(byte[] bytes) {
            final int numberOfMapsCount = numberOfMaps.decrementAndGet();

            if (numberOfMapsCount == 0) {
              listener.onResult(null);

              DebugLog.logDebug(OfflineUtils.class.getName(),
                  "Migrating offline regions took "
                      + (System.currentTimeMillis() - startTime));
            }
          }

          // If the region cannot store the new metadata, the repository entry created for it is
          // deleted again without waiting for the result, and the entry still counts as finished.
          @Override
          public void onError(String error) {
            BaseRequest<OfflineMap> deleteRequest = repository.delete(updatedMap);
            if (deleteRequest != null) {
              deleteRequest.async(null);
            }

            final int numberOfMapsCount = numberOfMaps.decrementAndGet();

            if (numberOfMapsCount == 0) {
              listener.onResult(null);

              DebugLog.logDebug(OfflineUtils.class.getName(),
                  "Migrating offline regions took "
                      + (System.currentTimeMillis() - startTime));
            }
          }
        });
  }
}
