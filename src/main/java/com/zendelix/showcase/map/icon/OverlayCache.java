/*
 * Keeps the objects shown on the map (snippets, detailed objects, segments and several snippet
 * categories, each mapped to its list of MapFeature) and turns them into a TapFeatureCollector
 * layer. Changes are staged in a Builder, which snapshots the ids present when it is made and
 * collects additions, exclusions and a revision. The Builder is committed by applyAsync on the
 * main thread. The commit, applyBuilder, runs under the lock from getLock(): it drops excluded
 * ids, adds only keys not yet present, and passes a freshly built collector to setPending when
 * content or revision changed. The map-facing methods take the same lock and work on whatever
 * getCurrentLayer returns, doing nothing or answering null when there is none.
 */
package com.zendelix.showcase.map.icon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.map.offline.BaseMapSelection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache for {@link OoiSnippet}s and other objects shown on the map.
 */
public class OverlayCache extends StyleLoader {

    /**
     * Each cache map is a synchronized LinkedHashMap, so iteration follows insertion order. A
     * value may be null when an object was added through a put overload without features.
     */
    private final Map<OoiSnippet, List<MapFeature>> snippets = Collections.synchronizedMap(new LinkedHashMap<OoiSnippet, List<MapFeature>>());
    private final Map<OoiDetailed, List<MapFeature>> detailedOois = Collections.synchronizedMap(new LinkedHashMap<OoiDetailed, List<MapFeature>>());
    private final Map<Segment, List<MapFeature>> segments = Collections.synchronizedMap(new LinkedHashMap<Segment, List<MapFeature>>());

    /**
     * One map per object category, each filled only by its matching Builder put method and emptied
     * only through its matching exclusion set.
     */
    private final Map<OoiSnippet, List<MapFeature>> eventSnippets = Collections.synchronizedMap(new LinkedHashMap<OoiSnippet, List<MapFeature>>());
    private final Map<OoiSnippet, List<MapFeature>> tourSnippets = Collections.synchronizedMap(new LinkedHashMap<OoiSnippet, List<MapFeature>>());
    private final Map<OoiSnippet, List<MapFeature>> poiSnippets = Collections.synchronizedMap(new LinkedHashMap<OoiSnippet, List<MapFeature>>());
    private final Map<OoiSnippet, List<MapFeature>> hotelSnippets = Collections.synchronizedMap(new LinkedHashMap<OoiSnippet, List<MapFeature>>());
    private final Map<WebcamSnippet, List<MapFeature>> webcamSnippets = Collections.synchronizedMap(new LinkedHashMap<WebcamSnippet, List<MapFeature>>());
    private final Map<AvalancheReportSnippet, List<MapFeature>> avalancheSnippets = Collections.synchronizedMap(new LinkedHashMap<AvalancheReportSnippet, List<MapFeature>>());
    private final Map<ImageSnippet, List<MapFeature>> imageSnippets = Collections.synchronizedMap(new LinkedHashMap<ImageSnippet, List<MapFeature>>());
    private final Map<OoiSnippet, List<MapFeature>> otherSnippets = Collections.synchronizedMap(new LinkedHashMap<OoiSnippet, List<MapFeature>>());

    /**
     * Detailed objects added through Builder.putExtra and removed through the Builder's excluded
     * extra ids.
     */
    private final Map<OoiDetailed, List<MapFeature>> extraSnippets = Collections.synchronizedMap(new LinkedHashMap<OoiDetailed, List<MapFeature>>());

    /**
     * Detailed objects added through Builder.putRoute and removed through the Builder's excluded
     * route ids.
     */
    private final Map<OoiDetailed, List<MapFeature>> detailedRoutes = Collections.synchronizedMap(new LinkedHashMap<OoiDetailed, List<MapFeature>>());

    /**
     * Starts at -1, so a first Builder that sets any other revision forces a commit even when it
     * adds nothing.
     */
    private int mRevision = -1;

    /**
     * The feature source the base class asks for is built from the cache maps as they are at the
     * moment of the call.
     */
    @Override
    protected FeatureSourceManager loadFeatures(Context context) {
        return createLayer(context);
    }

    /**
     * Creates a new {@link TapFeatureCollector} with the current state of the hash maps.
     *
     * @param context The {@link Context}.
     * @return The new {@link TapFeatureCollector}.
     */
    protected TapFeatureCollector createLayer(Context context) {
        // Hands over the live cache maps themselves, not copies made here, plus the current layer
        // cast to TapFeatureCollector (or null). Arguments are positional, and the image map comes
        // before the avalanche map here, unlike the field order.
        return new TapFeatureCollector(
                context,
                mRevision,
                snippets,
                detailedOois,
                segments,
                eventSnippets,
                tourSnippets,
                poiSnippets,
                hotelSnippets,
                webcamSnippets,
                imageSnippets,
                avalancheSnippets,
                otherSnippets,
                extraSnippets,
                detailedRoutes,
                (TapFeatureCollector) getCurrentLayer());
    }

    /**
     * Creates a {@link Builder} for this instance.
     *
     * @return The {@link Builder}.
     */
    public Builder newBuilder() {
        // The Builder snapshots the cache's ids and revision at this moment, so exclusions it
        // computes later refer to that snapshot.
        return new Builder(this);
    }

    /**
     * Applies the changes in the given {@link Builder}.
     */
    private void applyBuilder(Context context, Builder builder) {
        // Holds the shared lock for the whole commit, so the readers below never see a
        // half-applied Builder.
        synchronized (getLock()) {

            final long startTime = System.currentTimeMillis();

            // Collects whether any step altered a map; only then, or on a revision change, is a
            // new layer built.
            boolean changed = false;

            // Removals run before additions, so excluding an id and putting an equal object in the
            // same Builder replaces the cached entry instead of keeping the old one.
            changed |= removeById(this.snippets, builder.excludedSnippetIds);
            changed |= removeById(this.detailedOois, builder.excludedDetailedIds);
            changed |= removeById(this.segments, builder.excludedSegmentIds);
            changed |= removeById(this.eventSnippets, builder.excludedEventIds);
            changed |= removeById(this.tourSnippets, builder.excludedTourIds);
            changed |= removeById(this.poiSnippets, builder.excludedPoiIds);
            changed |= removeById(this.hotelSnippets, builder.excludedHotelIds);
            changed |= removeById(this.webcamSnippets, builder.excludedWebcamIds);
            changed |= removeById(this.avalancheSnippets, builder.excludedAvalancheIds);
            changed |= removeById(this.imageSnippets, builder.excludedImageIds);
            changed |= removeById(this.otherSnippets, builder.excludedOtherIds);
            changed |= removeById(this.extraSnippets, builder.excludedExtraIds);
            changed |= removeById(this.detailedRoutes, builder.excludedRouteIds);

            // An entry is added only if no equal key is cached. An object already present keeps
            // its old key and feature list unless the same Builder also excluded its id.
            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : builder.snippets.entrySet()) {
                if (!this.snippets.containsKey(entry.getKey())) {
                    this.snippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<OoiDetailed, List<MapFeature>> entry : builder.detailedOois.entrySet()) {
                if (!this.detailedOois.containsKey(entry.getKey())) {
                    this.detailedOois.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<Segment, List<MapFeature>> entry : builder.segments.entrySet()) {
                if (!this.segments.containsKey(entry.getKey())) {
                    this.segments.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            // Each category is merged the same way; the loop order does not matter because every
            // loop writes to its own map.
            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : builder.poiSnippets.entrySet()) {
                if (!this.poiSnippets.containsKey(entry.getKey())) {
                    this.poiSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : builder.hotelSnippets.entrySet()) {
                if (!this.hotelSnippets.containsKey(entry.getKey())) {
                    this.hotelSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<WebcamSnippet, List<MapFeature>> entry : builder.webcamSnippets.entrySet()) {
                if (!this.webcamSnippets.containsKey(entry.getKey())) {
                    this.webcamSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : builder.eventSnippets.entrySet()) {
                if (!this.eventSnippets.containsKey(entry.getKey())) {
                    this.eventSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : builder.tourSnippets.entrySet()) {
                if (!this.tourSnippets.containsKey(entry.getKey())) {
                    this.tourSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<AvalancheReportSnippet, List<MapFeature>> entry : builder.avalancheSnippets.entrySet()) {
                if (!this.avalancheSnippets.containsKey(entry.getKey())) {
                    this.avalancheSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<ImageSnippet, List<MapFeature>> entry : builder.imageSnippets.entrySet()) {
                if (!this.imageSnippets.containsKey(entry.getKey())) {
                    this.imageSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : builder.otherSnippets.entrySet()) {
                if (!this.otherSnippets.containsKey(entry.getKey())) {
                    this.otherSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<OoiDetailed, List<MapFeature>> entry : builder.extraSnippets.entrySet()) {
                if (!this.extraSnippets.containsKey(entry.getKey())) {
                    this.extraSnippets.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            for (Map.Entry<OoiDetailed, List<MapFeature>> entry : builder.detailedRoutes.entrySet()) {
                if (!this.detailedRoutes.containsKey(entry.getKey())) {
                    this.detailedRoutes.put(entry.getKey(), entry.getValue());
                    changed = true;
                }
            }

            // A changed revision always triggers a commit
            changed |= mRevision != builder.mRevision;
            // Adopts the Builder's revision. A Builder that never called setRevision carries the
            // revision it copied, so it does not count as a change on its own.
            mRevision = builder.mRevision;

            // Example: a Builder with no puts or exclusions, made while the cache is at revision
            // -1, yields changed false and no new layer. The same Builder after setRevision(3)
            // yields a new pending layer with unchanged content.
            if (changed) {
                setPending(createLayer(context));
            }

            // Logs how long the commit took in milliseconds, measured from before the removals.
            DebugLog.logDebug(getClass().getName(), "apply() took " + (System.currentTimeMillis() - startTime));

        }
    }

    @Override
    public void applyToMap(Fragment fragment, BaseMapSelection baseMapSelection, MapboxMap mapboxMap,
                           LoadMode loadMode) {

        // Draws only the layer that is current now; a layer still pending from setPending is not
        // drawn here.
        synchronized (getLock()) {
            TapFeatureCollector collector = (TapFeatureCollector) getCurrentLayer();
            // A collector that is not yet prepared is skipped silently rather than drawn
            // half-built.
            if (collector != null && collector.isPrepared()) {
                collector.applyToMap(fragment, baseMapSelection, mapboxMap, loadMode);
            }
        }
    }

    public List<OoiSnippet> getSnippets() {
        synchronized (getLock()) {
            TapFeatureCollector collector = (TapFeatureCollector) getCurrentLayer();
            // Returns null, not an empty list, when no layer exists yet. The list comes from the
            // current layer, so it lags behind an applied Builder until that layer becomes
            // current.
            return collector != null ? collector.getActiveSnippets() : null;
        }
    }

    public OoiSnippet findSnippet(String id) {

        synchronized (getLock()) {
            TapFeatureCollector collector = (TapFeatureCollector) getCurrentLayer();

            // Looks the id up in the current layer, not in the cache maps, and returns null when
            // there is no layer.
            return collector != null ? collector.findSnippetById(id) : null;
        }

    }

    public TapQueryResult findAtPosition(MapboxMap mapboxMap, LatLng location) {
        // Defaults skipMapObjects to false.
        return findAtPosition(mapboxMap, location, false);
    }

    public TapQueryResult findAtPosition(MapboxMap mapboxMap, LatLng location, boolean skipMapObjects) {
        synchronized (getLock()) {
            TapFeatureCollector collector = (TapFeatureCollector) getCurrentLayer();

            // Delegates the hit test at the given position to the current layer, or returns null
            // if there is none.
            return collector != null ? collector.queryAt(mapboxMap, location, skipMapObjects) : null;
        }
    }

    // Helpers

    private static <IdentifiableType extends Identifiable> boolean removeById(Map<IdentifiableType, ?> map, Set<String> identifiers) {
        // Removes every key whose getId() is in identifiers and reports whether at least one was
        // removed. An empty identifiers set removes nothing and returns false.
        boolean removed = false;
        // Uses an explicit iterator because removing through iter.remove is the only way to delete
        // keys while walking the key set without a ConcurrentModificationException.
        for (Iterator<IdentifiableType> iter = map.keySet().iterator(); iter.hasNext(); ) {
            Identifiable identifiable = iter.next();
            if (identifiers.contains(identifiable.getId())) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Stages changes for one OverlayCache without touching it. Nothing reaches the cache until
     * applyAsync runs.
     */
    public static class Builder {

        /**
         * The cache this Builder reads its snapshot from and commits into.
         */
        private final OverlayCache mTarget;

        /**
         * Ids of the keys in each cache map when the Builder was made; the keep-only exclude
         * methods subtract from these.
         */
        private final Set<String> snippetIds;
        private final Set<String> detailedIds;
        private final Set<String> segmentIds;

        private final Set<String> eventIds;
        private final Set<String> tourIds;
        private final Set<String> poiIds;
        private final Set<String> hotelIds;
        private final Set<String> webcamIds;
        private final Set<String> avalancheIds;
        private final Set<String> imageIds;
        private final Set<String> otherIds;
        private final Set<String> extraIds;
        private final Set<String> routeIds;

        /**
         * Objects to add, kept in the order they were put; applyBuilder merges them into the
         * matching cache maps.
         */
        private final Map<OoiSnippet, List<MapFeature>> snippets;
        private final Map<OoiDetailed, List<MapFeature>> detailedOois;
        private final Map<Segment, List<MapFeature>> segments;

        private final Map<OoiSnippet, List<MapFeature>> eventSnippets;
        private final Map<OoiSnippet, List<MapFeature>> tourSnippets;
        private final Map<OoiSnippet, List<MapFeature>> poiSnippets;
        private final Map<OoiSnippet, List<MapFeature>> hotelSnippets;
        private final Map<WebcamSnippet, List<MapFeature>> webcamSnippets;
        private final Map<AvalancheReportSnippet, List<MapFeature>> avalancheSnippets;
        private final Map<ImageSnippet, List<MapFeature>> imageSnippets;
        private final Map<OoiSnippet, List<MapFeature>> otherSnippets;
        private final Map<OoiDetailed, List<MapFeature>> extraSnippets;
        private final Map<OoiDetailed, List<MapFeature>> detailedRoutes;

        /**
         * Ids to remove from the matching cache maps at commit time; LinkedHashSet drops
         * duplicates.
         */
        private final Set<String> excludedSnippetIds;
        private final Set<String> excludedDetailedIds;
        private final Set<String> excludedEventIds;
        private final Set<String> excludedTourIds;
        private final Set<String> excludedSegmentIds;
        private final Set<String> excludedPoiIds;
        private final Set<String> excludedHotelIds;
        private final Set<String> excludedWebcamIds;
        private final Set<String> excludedAvalancheIds;
        private final Set<String> excludedImageIds;
        private final Set<String> excludedOtherIds;
        private final Set<String> excludedExtraIds;
        private final Set<String> excludedRouteIds;

        /**
         * The revision sent to the cache on commit; it starts as the cache's own.
         */
        private int mRevision;

        /**
         * Package-private, so Builders come from newBuilder() or copy().
         */
        Builder(OverlayCache target) {
            mTarget = target;

            // Ids are read from the cache maps at construction time; objects added to the cache
            // afterwards are unknown to this Builder's keep-only methods.
            snippetIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.snippets.keySet()));
            detailedIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.detailedOois.keySet()));
            segmentIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.segments.keySet()));

            eventIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.eventSnippets.keySet()));
            tourIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.tourSnippets.keySet()));
            poiIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.poiSnippets.keySet()));
            hotelIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.hotelSnippets.keySet()));
            webcamIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.webcamSnippets.keySet()));
            avalancheIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.avalancheSnippets.keySet()));
            imageIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.imageSnippets.keySet()));
            otherIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.otherSnippets.keySet()));
            extraIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.extraSnippets.keySet()));
            routeIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(target.detailedRoutes.keySet()));

            // Additions start empty, so a fresh Builder changes nothing unless put or exclude
            // methods are called.
            snippets = new LinkedHashMap<>();
            detailedOois = new LinkedHashMap<>();
            segments = new LinkedHashMap<>();

            eventSnippets = new LinkedHashMap<>();
            tourSnippets = new LinkedHashMap<>();
            poiSnippets = new LinkedHashMap<>();
            hotelSnippets = new LinkedHashMap<>();
            webcamSnippets = new LinkedHashMap<>();
            avalancheSnippets = new LinkedHashMap<>();
            imageSnippets = new LinkedHashMap<>();
            otherSnippets = new LinkedHashMap<>();
            extraSnippets = new LinkedHashMap<>();
            detailedRoutes = new LinkedHashMap<>();

            // Exclusions also start empty; excluding nothing leaves every cached object in place.
            excludedSnippetIds = new LinkedHashSet<>();
            excludedDetailedIds = new LinkedHashSet<>();
            excludedEventIds = new LinkedHashSet<>();
            excludedTourIds = new LinkedHashSet<>();
            excludedSegmentIds = new LinkedHashSet<>();
            excludedPoiIds = new LinkedHashSet<>();
            excludedHotelIds = new LinkedHashSet<>();
            excludedWebcamIds = new LinkedHashSet<>();
            excludedAvalancheIds = new LinkedHashSet<>();
            excludedImageIds = new LinkedHashSet<>();
            excludedOtherIds = new LinkedHashSet<>();
            excludedExtraIds = new LinkedHashSet<>();
            excludedRouteIds = new LinkedHashSet<>();

            // Copying the cache's revision means a Builder without setRevision does not force a
            // commit on its own.
            mRevision = target.mRevision;
        }

        /**
         * Returns this for chaining. A value different from the cache's revision makes
         * applyBuilder build a new layer.
         */
        public Builder setRevision(int revision) {
            mRevision = revision;
            return this;
        }

        /**
         * A new builder on the same cache, at this builder's revision.
         */
        public Builder copy() {
            // Takes a fresh snapshot of the cache and keeps only the revision; puts and exclusions
            // staged on this Builder are not carried over.
            return new Builder(mTarget).setRevision(mRevision);
        }

        /**
         * Passing no ids means keep none, so every snapshotted snippet, detailed and segment id is
         * excluded. The other categories are left as they are.
         */
        public Builder reset() {
            excludeSnippetIds(new String[0]);
            excludeDetailedIds();
            excludeSegmentIds();
            return this;
        }

        /**
         * Keeps only the given ids: every snapshotted id not in ids is excluded. Example: snapshot
         * {a, b, c} and ids {b} give {a, c} to exclude, so after the commit only b remains. Ids
         * that were not in the snapshot are ignored.
         */
        public Builder excludeSnippetIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(snippetIds);
            copy.removeAll(ids);
            excludedSnippetIds.addAll(copy);
            return this;
        }

        /**
         * A null or empty array becomes an empty set, which excludes every snapshotted snippet id.
         * A fresh HashSet is built, so the caller's array is never altered.
         */
        public Builder excludeSnippetIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeSnippetIds(idSet);
        }

        /**
         * Same keep-only rule as for snippets, applied to the detailed-object snapshot.
         */
        public Builder excludeDetailedIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(detailedIds);
            copy.removeAll(ids);
            excludedDetailedIds.addAll(copy);
            return this;
        }

        public Builder excludeDetailedIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeDetailedIds(idSet);
        }

        /**
         * Same keep-only rule, applied to the segment snapshot.
         */
        public Builder excludeSegmentIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(segmentIds);
            copy.removeAll(ids);
            excludedSegmentIds.addAll(copy);
            return this;
        }

        public Builder excludeSegmentIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeSegmentIds(idSet);
        }

        /**
         * Same keep-only rule, applied to the POI snapshot; an empty collection excludes all of
         * them.
         */
        public Builder excludePoiIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(poiIds);
            copy.removeAll(ids);
            excludedPoiIds.addAll(copy);
            return this;
        }

        public Builder excludePoiIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludePoiIds(idSet);
        }

        public Builder excludeHotelIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(hotelIds);
            copy.removeAll(ids);
            excludedHotelIds.addAll(copy);
            return this;
        }

        public Builder excludeHotelIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeHotelIds(idSet);
        }

        public Builder excludeWebcamIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(webcamIds);
            copy.removeAll(ids);
            excludedWebcamIds.addAll(copy);
            return this;
        }

        public Builder excludeWebcamIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeWebcamIds(idSet);
        }

        /**
         * Same keep-only rule, applied to the event snapshot.
         */
        public Builder excludeEventIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(eventIds);
            copy.removeAll(ids);
            excludedEventIds.addAll(copy);
            return this;
        }

        public Builder excludeEventIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeEventIds(idSet);
        }

        public Builder excludeAvalancheIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(avalancheIds);
            copy.removeAll(ids);
            excludedAvalancheIds.addAll(copy);
            return this;
        }

        public Builder excludeAvalancheIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeAvalancheIds(idSet);
        }

        public Builder excludeImageIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(imageIds);
            copy.removeAll(ids);
            excludedImageIds.addAll(copy);
            return this;
        }

        public Builder excludeImageIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeImageIds(idSet);
        }

        public Builder excludeOtherIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(otherIds);
            copy.removeAll(ids);
            excludedOtherIds.addAll(copy);
            return this;
        }

        public Builder excludeOtherIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeOtherIds(idSet);
        }

        public Builder excludeExtraIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(extraIds);
            copy.removeAll(ids);
            excludedExtraIds.addAll(copy);
            return this;
        }

        public Builder excludeExtraIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeExtraIds(idSet);
        }

        /**
         * Same keep-only rule, applied to the route snapshot.
         */
        public Builder excludeRouteIds(Collection<String> ids) {
            CollectionUtils.removeNulls(ids);
            Set<String> copy = new HashSet<>(routeIds);
            copy.removeAll(ids);
            excludedRouteIds.addAll(copy);
            return this;
        }

        public Builder excludeRouteIds(String... ids) {
            Collection<String> idSet = (ids != null && ids.length > 0) ? new HashSet<>(Arrays.asList(ids)) : new HashSet<String>();
            return excludeRouteIds(idSet);
        }

        /**
         * Removing before putting moves the object to the end of the insertion order and stores
         * this key instance. A plain put on an equal key would keep the old key object and its
         * position.
         */
        public Builder putSnippet(OoiSnippet o, List<MapFeature> features) {
            snippets.remove(o);
            snippets.put(o, features);
            return this;
        }

        /**
         * Stages the snippet with a null feature list.
         */
        public Builder putSnippet(OoiSnippet o) {
            return putSnippet(o, null);
        }

        /**
         * Each snippet is staged with null features in list order; a null list throws.
         */
        public Builder putSnippets(List<OoiSnippet> ooiSnippets) {
            for (OoiSnippet snippet : ooiSnippets) {
                putSnippet(snippet);
            }
            return this;
        }

        /**
         * Reads the id from o, so o must not be null; the object is removed by id at commit, not
         * by equality.
         */
        public Builder excludeSnippet(OoiSnippet o) {
            return excludeSnippetId(o.getId());
        }

        /**
         * A null id is ignored. Unlike excludeSnippetIds, this excludes just this one id and does
         * not need it to be in the snapshot.
         */
        public Builder excludeSnippetId(String id) {
            if (id != null) {
                excludedSnippetIds.add(id);
            }
            return this;
        }

        /**
         * Remove-then-put, as in putSnippet, for detailed objects.
         */
        public Builder putDetailed(OoiDetailed o, List<MapFeature> features) {
            detailedOois.remove(o);
            detailedOois.put(o, features);
            return this;
        }

        public Builder putDetailed(OoiDetailed o) {
            return putDetailed(o, null);
        }

        /**
         * Adds one id to the detailed exclusions; null is ignored.
         */
        public Builder excludeDetailedId(String id) {
            if (id != null) {
                excludedDetailedIds.add(id);
            }
            return this;
        }

        /**
         * A segment equal to one already cached is not replaced on commit unless its id is also
         * excluded.
         */
        public Builder putSegment(Segment segment, List<MapFeature> features) {
            segments.remove(segment);
            segments.put(segment, features);
            return this;
        }

        public Builder putEvent(OoiSnippet o, List<MapFeature> features) {
            eventSnippets.remove(o);
            eventSnippets.put(o, features);
            return this;
        }

        public Builder putTour(OoiSnippet o, List<MapFeature> features) {
            tourSnippets.remove(o);
            tourSnippets.put(o, features);
            return this;
        }

        public Builder putTour(OoiSnippet o) {
            return putTour(o, null);
        }

        /**
         * o must not be null because its id is read here.
         */
        public Builder excludeTour(OoiSnippet o) {
            return excludeTourId(o.getId());
        }

        /**
         * Adds one tour id to the exclusions; null is ignored.
         */
        public Builder excludeTourId(String id) {
            if (id != null) {
                excludedTourIds.add(id);
            }
            return this;
        }

        public Builder putPoi(OoiSnippet o, List<MapFeature> features) {
            poiSnippets.remove(o);
            poiSnippets.put(o, features);
            return this;
        }

        public Builder putWebcam(WebcamSnippet o, List<MapFeature> features) {
            webcamSnippets.remove(o);
            webcamSnippets.put(o, features);
            return this;
        }

        public Builder putHotel(OoiSnippet o, List<MapFeature> features) {
            hotelSnippets.remove(o);
            hotelSnippets.put(o, features);
            return this;
        }

        public Builder putAvalanche(AvalancheReportSnippet o, List<MapFeature> features) {
            avalancheSnippets.remove(o);
            avalancheSnippets.put(o, features);
            return this;
        }

        public Builder putImage(ImageSnippet o, List<MapFeature> features) {
            imageSnippets.remove(o);
            imageSnippets.put(o, features);
            return this;
        }

        public Builder putOther(OoiSnippet o, List<MapFeature> features) {
            otherSnippets.remove(o);
            otherSnippets.put(o, features);
            return this;
        }

        /**
         * Extras are keyed by detailed objects, and a null feature list is stored as given.
         */
        public Builder putExtra(OoiDetailed o, List<MapFeature> features) {
            extraSnippets.remove(o);
            extraSnippets.put(o, features);
            return this;
        }

        public Builder putRoute(OoiDetailed o, List<MapFeature> features) {
            detailedRoutes.remove(o);
            detailedRoutes.put(o, features);
            return this;
        }

        /**
         * Applies the changes of this builder to the parent {@link OverlayCache} on the main thread.
         *
         * @param context A valid {@link Context}.
         * @param caller  A string identifying the caller (for logging).
         */
        public void applyAsync(final Context context, final String caller) {
            // Times only this Builder's commit, including the wait for the lock, and logs it
            // together with the caller string.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final long startTime = System.currentTimeMillis();
                    // The commit reads this Builder's maps and sets directly, so changing the
                    // Builder after applyAsync but before the posted run would alter what gets
                    // applied.
                    mTarget.applyBuilder(context, Builder.this);
                    DebugLog.logDebug(getClass().getName(), "mTarget.apply() called from " + caller
                            + " took " + (System.currentTimeMillis() - startTime));
                }
            };
            // On the main thread the commit runs at once, so the cache is updated before
            // applyAsync returns.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run();
            } else {
                // From any other thread the commit is queued on the main looper and applyAsync
                // returns at once, before the cache has changed.
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        }

    }

}
