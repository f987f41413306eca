/*
 * Turns a number of object-to-feature maps into the single ordered feature set that is drawn, and
 * hit-tests taps against what is rendered. Each map's value is either a prebuilt feature list or
 * null, in which case loadFeatures asks MapOverlayFactory to create the overlays for that key. The
 * constructor freezes insertion-ordered copies of every map, and loadFeatures walks them in a
 * fixed order, skipping objects already covered by the main snippet map (and, for some kinds, by a
 * detailed object with the same id) so the same object is not drawn twice. queryAt projects a tap
 * to a screen box, queries the rendered features inside it and hands them, with the active
 * snippets and segment keys, to TapQueryResult.
 */
package com.zendelix.showcase.map.icon;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link FeatureSourceManager} that builds its features from the given
 * snippet, detailed and segment maps and hit-tests taps against the
 * rendered map features.
 */
class TapFeatureCollector extends FeatureSourceManager {

    /**
     * -1 disables the limit; otherwise only the first clusterLimit snippets that need overlays get
     * full snippet overlays and the rest get point markers.
     */
    private final int clusterLimit;

    // Hit-test box around the tapped point, hitRadius (15dp) on each side.
    private final RectF hitBox;
    /**
     * Converted from 15dp to pixels once, using the context given to the constructor.
     */
    private final float hitRadius;

    /**
     * In every map, a non-null list is used as is and a null value means the overlays are built in
     * loadFeatures.
     */
    private final Map<OoiSnippet, List<MapFeature>> snippetFeatures;
    private final Map<OoiDetailed, List<MapFeature>> detailedFeatures;
    private final Map<Segment, List<MapFeature>> segmentFeatures;

    private final Map<OoiSnippet, List<MapFeature>> extraSnippetFeatures;
    /**
     * Drawn with buddy beacon route overlays and left out of getActiveSnippets, so a tap can never
     * select one of these as a snippet.
     */
    private final Map<OoiSnippet, List<MapFeature>> pinnedSnippetFeatures;
    private final Map<OoiSnippet, List<MapFeature>> routeSnippetFeatures;
    private final Map<OoiSnippet, List<MapFeature>> tourSnippetFeatures;
    private final Map<WebcamSnippet, List<MapFeature>> webcamFeatures;
    private final Map<AvalancheReportSnippet, List<MapFeature>> avalancheFeatures;
    private final Map<ImageSnippet, List<MapFeature>> imageFeatures;
    private final Map<OoiSnippet, List<MapFeature>> eventSnippetFeatures;
    private final Map<OoiDetailed, List<MapFeature>> poiFeatures;
    private final Map<OoiDetailed, List<MapFeature>> trackFeatures;

    TapFeatureCollector(Context context,
                        int clusterLimit,
                        Map<OoiSnippet, List<MapFeature>> snippetFeatures,
                        Map<OoiDetailed, List<MapFeature>> detailedFeatures,
                        Map<Segment, List<MapFeature>> segmentFeatures,
                        Map<OoiSnippet, List<MapFeature>> extraSnippetFeatures,
                        Map<OoiSnippet, List<MapFeature>> pinnedSnippetFeatures,
                        Map<OoiSnippet, List<MapFeature>> routeSnippetFeatures,
                        Map<OoiSnippet, List<MapFeature>> tourSnippetFeatures,
                        Map<WebcamSnippet, List<MapFeature>> webcamFeatures,
                        Map<ImageSnippet, List<MapFeature>> imageFeatures,
                        Map<AvalancheReportSnippet, List<MapFeature>> avalancheFeatures,
                        Map<OoiSnippet, List<MapFeature>> eventSnippetFeatures,
                        Map<OoiDetailed, List<MapFeature>> poiFeatures,
                        Map<OoiDetailed, List<MapFeature>> trackFeatures,
                        TapFeatureCollector previousManager) {
        super(previousManager);

        this.clusterLimit = clusterLimit;
        // Reused and overwritten by every queryAt call rather than allocated per tap.
        this.hitBox = new RectF();
        this.hitRadius = DisplayUtils.dpToPx(context, 15f);

        // Each LinkedHashMap copy keeps the caller's order and stops later changes to the caller's
        // maps from showing here; the lists inside are the caller's own lists, not copies.
        this.snippetFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(snippetFeatures));
        this.detailedFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(detailedFeatures));
        this.segmentFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(segmentFeatures));
        this.extraSnippetFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(extraSnippetFeatures));
        this.pinnedSnippetFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(pinnedSnippetFeatures));
        this.routeSnippetFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(routeSnippetFeatures));
        this.tourSnippetFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(tourSnippetFeatures));
        this.webcamFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(webcamFeatures));
        this.avalancheFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(avalancheFeatures));
        this.imageFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(imageFeatures));
        this.eventSnippetFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(eventSnippetFeatures));
        this.poiFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(poiFeatures));
        this.trackFeatures = Collections.unmodifiableMap(new LinkedHashMap<>(trackFeatures));
    }

    /**
     * Sections run in a fixed order and the result is a LinkedHashSet, so this order is the
     * insertion order, and since MapFeature equality is id plus layer, a later feature with the
     * same id and layer as an earlier one is dropped.
     */
    @Override
    protected Set<MapFeature> loadFeatures(@NonNull final Context context) {
        Set<MapFeature> features = new LinkedHashSet<>();

        // Snippets

        List<MapFeature> snippetFeatureList = new ArrayList<>();

        // Counts only entries whose list is null, so prebuilt entries do not use up the cluster
        // limit.
        int counter = 0;

        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : snippetFeatures.entrySet()) {
            List<MapFeature> entryFeatureList = entry.getValue();

            if (entryFeatureList == null) {
                counter++;

                // With clusterLimit 2 and three entries that have no list, counter runs 1, 2, 3:
                // the first two get snippet overlays and the third gets point markers.
                if (clusterLimit == -1 || counter <= clusterLimit) {
                    entryFeatureList = MapOverlayFactory.createSnippetOverlays(context, entry.getKey());
                } else {
                    entryFeatureList = MapOverlayFactory.createPointMarkers(context, entry.getKey());
                }
            }

            // The factory result may itself be null, in which case the entry adds nothing.
            if (entryFeatureList != null) {
                snippetFeatureList.addAll(entryFeatureList);
            }
        }

        // Reverses across entries and within each entry: entries A with [a1, a2] and B with [b1]
        // end up as b1, a2, a1.
        Collections.reverse(snippetFeatureList);
        if (!snippetFeatureList.isEmpty()) {
            features.addAll(snippetFeatureList);
        }

        // Detailed

        for (Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedFeatures.entrySet()) {
            // Detailed objects are added without any check against the snippet map.
            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createDetailedOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Segments

        for (Map.Entry<Segment, List<MapFeature>> entry : segmentFeatures.entrySet()) {
            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createSegmentOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Route snippets

        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : routeSnippetFeatures.entrySet()) {
            // If we already have this from snippetFeatures we will skip this

            if (snippetFeatures.containsKey(entry.getKey())) {
                // containsKey uses the key's equals and hashCode, so only an equal snippet causes
                // a skip, not merely one with the same id.
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createSnippetOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Tour snippets
        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : tourSnippetFeatures.entrySet()) {
            // Unlike route and extra snippets, tour snippets are also skipped when a detailed
            // object has the same id.
            if (snippetFeatures.containsKey(entry.getKey()) || isInDetailedSet(entry.getKey())) {
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createSnippetOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Webcams
        for (Map.Entry<WebcamSnippet, List<MapFeature>> entry : webcamFeatures.entrySet()) {
            // Same two-way skip as tour snippets: by equality in the snippet map or by id among
            // detailed objects.
            if (snippetFeatures.containsKey(entry.getKey()) || isInDetailedSet(entry.getKey())) {
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createSnippetOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Extra snippets
        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : extraSnippetFeatures.entrySet()) {
            // If we already have this from snippetFeatures we will skip this

            if (snippetFeatures.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createSnippetOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Pinned snippets
        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : pinnedSnippetFeatures.entrySet()) {
            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                // Pinned snippets are never skipped and their overlays are built without the
                // context.
                entryFeatureList = MapOverlayFactory.createBuddyBeaconRouteOverlays(entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Avalanche reports
        for (Map.Entry<AvalancheReportSnippet, List<MapFeature>> entry : avalancheFeatures.entrySet()) {
            // Same two-way skip as tour snippets and webcams.
            if (snippetFeatures.containsKey(entry.getKey()) || isInDetailedSet(entry.getKey())) {
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createSnippetOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Image snippets
        for (Map.Entry<ImageSnippet, List<MapFeature>> entry : imageFeatures.entrySet()) {
            // If we already have this from snippetFeatures we will skip this

            if (snippetFeatures.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createSnippetOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Event snippets
        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : eventSnippetFeatures.entrySet()) {
            // If we already have this from snippetFeatures we will skip this

            if (snippetFeatures.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createSnippetOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Poi
        for (Map.Entry<OoiDetailed, List<MapFeature>> entry : poiFeatures.entrySet()) {
            // If we already have this from snippetFeatures we will skip this

            if (snippetFeatures.containsKey(entry.getKey())) {
                // The key is an OoiDetailed looked up in a map keyed by OoiSnippet, so a skip
                // happens only when equals treats the two as equal.
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createDetailedOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Track
        for (Map.Entry<OoiDetailed, List<MapFeature>> entry : trackFeatures.entrySet()) {
            // If we already have this from snippetFeatures we will skip this

            if (snippetFeatures.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> entryFeatureList = entry.getValue();
            if (entryFeatureList == null) {
                entryFeatureList = MapOverlayFactory.createDetailedOverlays(context, entry.getKey());
            }

            if (entryFeatureList != null) {
                features.addAll(entryFeatureList);
            }
        }

        // Region overlays are built again on every load and always come last in the set.
        List<MapFeature> regionsFeatures = MapOverlayFactory.buildProjectRegionOverlays(context);
        if (regionsFeatures != null) {
            features.addAll(regionsFeatures);
        }

        return features;
    }

    /**
     * Matches by id, not by equality; a null snippet or a snippet with a null id always gives
     * false, and every call scans all detailed keys.
     */
    private boolean isInDetailedSet(@Nullable final OoiSnippet snippet) {
        String snippetId = snippet != null ? snippet.getId() : null;

        if (snippetId == null) {
            return false;
        }

        for (OoiDetailed detailed : detailedFeatures.keySet()) {
            if (snippetId.equals(detailed.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first snippet with that id, searched in getActiveSnippets order, or null if none
     * matches. Every snippet in the active maps must have a non-null id, because getId() is
     * dereferenced.
     */
    OoiSnippet findSnippetById(String id) {
        for (OoiSnippet snippet : getActiveSnippets()) {
            // A null argument never matches here, because equals(null) is false, so the method
            // then returns null.
            if (snippet.getId().equals(id)) {
                return snippet;
            }
        }

        return null;
    }

    // All keys of the hit-testable feature maps (pinned snippets and segments excluded)
    List<OoiSnippet> getActiveSnippets() {
        // The raw List lets keys of every map type go into one list; an object present in several
        // maps appears once per map, and this order (main, extra, route, tour, webcam, image,
        // avalanche, event, poi, track) is the order in which TapQueryResult tries id matches.
        List snippets = new ArrayList<>(snippetFeatures.keySet());
        snippets.addAll(extraSnippetFeatures.keySet());
        snippets.addAll(routeSnippetFeatures.keySet());
        snippets.addAll(tourSnippetFeatures.keySet());
        snippets.addAll(webcamFeatures.keySet());
        snippets.addAll(imageFeatures.keySet());
        snippets.addAll(avalancheFeatures.keySet());
        snippets.addAll(eventSnippetFeatures.keySet());
        snippets.addAll(poiFeatures.keySet());
        snippets.addAll(trackFeatures.keySet());
        return snippets;
    }

    /**
     * Builds a {@link TapQueryResult} for a tap at the given coordinate using
     * the currently-displayed features within a small hit radius.
     *
     * @param draggableOnly if true, features are only matched by id when
     *                      their {@code "draggable"} property is true.
     */
    TapQueryResult queryAt(MapboxMap mapboxMap, LatLng latLng, boolean draggableOnly) {
        // A tap at screen point (100, 200) with a hitRadius of 45px gives the box left 55, right
        // 145, top 155, bottom 245.
        PointF screenPoint = mapboxMap.getProjection().toScreenLocation(latLng);
        hitBox.left = screenPoint.x - hitRadius;
        hitBox.right = screenPoint.x + hitRadius;
        hitBox.top = screenPoint.y - hitRadius;
        hitBox.bottom = screenPoint.y + hitRadius;

        // Returns the rendered features across all layers whose shapes intersect the box.
        List<Feature> vectorFeatures = mapboxMap.queryRenderedFeatures(hitBox);
        // New snippet and segment lists are built on each call, so the result does not change when
        // this collector is replaced.
        return new TapQueryResult(getActiveSnippets(),
                new ArrayList<>(segmentFeatures.keySet()),
                latLng,
                vectorFeatures,
                draggableOnly);
    }
}
