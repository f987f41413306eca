/*
 * Decides which single object a tap selected, from the rendered features found under it. The
 * constructor first collapses all features carrying an id into one representative, then walks the
 * features in order: the first id that equals a snippet id or a segment key wins, and otherwise
 * the first cluster feature selects the snippets nearest the tap, up to its point count. All work
 * happens during construction; afterwards at most one of matched snippet, matched segment and
 * cluster snippets is set, and the matched feature is set in each of those cases.
 */
package com.zendelix.showcase.map.icon;

import android.location.Location;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Result of a tap hit-test performed against the currently rendered
 * features. Identifies which {@link OoiSnippet},
 * {@link Segment} or cluster members the tap matched and exposes the
 * underlying Mapbox feature.
 *
 * @see TapFeatureCollector
 */
public class TapQueryResult {

    /**
     * Written only by selectMatch, and each stays null when nothing of its kind matched.
     */
    private OoiSnippet matchedSnippet;
    private Segment matchedSegment;
    private List<OoiSnippet> clusterSnippets;
    private Feature matchedFeature;

    private final List<OoiSnippet> snippets;
    private final List<Segment> segments;
    private final LatLng center;
    private final List<Feature> features;
    private final boolean draggableOnly;

    TapQueryResult(List<OoiSnippet> snippets, List<Segment> segments, LatLng center, List<Feature> features, boolean draggableOnly) {
        this.snippets = snippets;
        this.segments = segments;
        this.center = center;
        // Must be assigned before selectMatch runs, which iterates this list.
        this.features = pickRepresentativeFeatures(features);
        this.draggableOnly = draggableOnly;

        // Runs last because it reads snippets, segments, center, features and draggableOnly.
        selectMatch();
    }

    // Of several features with an id, keep only one: the first, or a later point
    // feature if the first one has another geometry type
    private List<Feature> pickRepresentativeFeatures(List<Feature> vectorFeatures) {
        // Example: a line with id x, a point with id y, a point with id z and a feature with no id
        // give [no-id feature, point z], because each later point overrides the previous choice;
        // when the first feature with an id is itself a point, it is kept.
        List<Feature> single = new ArrayList<>();
        List<Feature> withId = new ArrayList<>();

        for (Feature f : vectorFeatures) {
            // A feature whose id property exists but is null counts as a feature without an id.
            if (f.hasProperty("id") && f.getStringProperty("id") != null) {
                withId.add(f);
            } else {
                single.add(f);
            }
        }

        if (withId.size() > 1) {
            Feature firstFeature = withId.remove(0);

            String firstType = null;

            if (firstFeature.geometry() != null) {
                firstType = firstFeature.geometry().type();
            }

            Feature selected = firstFeature;

            for (Feature f : withId) {
                String geometryType = null;

                if (f.geometry() != null) {
                    geometryType = f.geometry().type();
                }

                if (geometryType != null && !geometryType.equals(firstType) && GeoJson.Type.POINT.mRawValue.equals(geometryType)) {
                    selected = f;
                }
            }

            single.add(selected);
        } else {
            single.addAll(withId);
        }

        return single;
    }

    /**
     * Features without an id come first in the list, so they are tried before the single
     * representative; the first feature that matches ends the search.
     */
    private void selectMatch() {
        for (Feature f : features) {
            String id = null;

            // Prefer exact id match
            if (f.hasProperty("id")) {
                id = f.getStringProperty("id");
                // With draggableOnly, a feature whose draggable property is missing or false is
                // never matched by id, though it can still match as a cluster.
                if (id != null && (!draggableOnly || (f.hasProperty("draggable") && f.getBooleanProperty("draggable")))) {
                    // Snippets are tried before segments, so a snippet wins over a segment whose
                    // key is the same string.
                    for (OoiSnippet s : snippets) {
                        if (id.equals(s.getId())) {
                            matchedSnippet = s;
                            matchedFeature = f;

                            return;
                        }
                    }

                    for (Segment seg : segments) {
                        if (id.equals(MapOverlayFactory.segmentKey(seg))) {
                            matchedSegment = seg;
                            matchedFeature = f;

                            return;
                        }
                    }
                }
            }

            // Cluster: select nearest snippets up to point_count
            if (f.hasProperty("cluster") && f.getBooleanProperty("cluster")) {
                // A cluster without point_count is treated as 0 and ignored, and the loop moves on
                // to the next feature.
                int pointCount = f.hasProperty("point_count") ? f.getNumberProperty("point_count").intValue() : 0;

                if (pointCount > 0) {
                    // One-element output buffer for Location.distanceBetween, shared by every
                    // comparison in the sort.
                    float[] distances = new float[1];
                    List<OoiSnippet> withPoints = new ArrayList<>(snippets);
                    Iterator<OoiSnippet> iterator = withPoints.iterator();
                    // Skip snippets without a position
                    while (iterator.hasNext()) {
                        OoiSnippet snip = iterator.next();
                        if (snip == null || snip.getPoint() == null)
                            iterator.remove();
                    }

                    // Sorts nearest first by the distance in meters from the tapped coordinate,
                    // recomputing both distances on each comparison.
                    Collections.sort(withPoints, (o1, o2) -> compareByDistance(distances, o1, o2));

                    // Keeps at most pointCount snippets: with pointCount 5 and three positioned
                    // snippets all three are kept, and with pointCount 2 only the nearest two; the
                    // new ArrayList detaches the result from withPoints.
                    this.clusterSnippets = new ArrayList<>(withPoints.subList(0, pointCount > withPoints.size() ? withPoints.size() : pointCount));
                    this.matchedFeature = f;

                    return;
                }
            }
        }
    }

    /**
     * d1 is read from the buffer before the second call overwrites it; the result is negative when
     * o1 is nearer to the center.
     */
    private int compareByDistance(final float[] distances, final OoiSnippet o1, final OoiSnippet o2) {
        Location.distanceBetween(center.getLatitude(), center.getLongitude(), o1.getPoint().getLatitude(), o1.getPoint().getLongitude(), distances);
        float d1 = distances[0];
        Location.distanceBetween(center.getLatitude(), center.getLongitude(), o2.getPoint().getLatitude(), o2.getPoint().getLongitude(), distances);
        return Float.compare(d1, distances[0]);
    }

    /**
     * True when neither an id match nor a cluster match was found, since every match path sets
     * matchedFeature.
     */
    public boolean hasNoFeature() {
        return matchedFeature == null;
    }

    public OoiSnippet getMatchedSnippet() {
        return matchedSnippet;
    }

    public Segment getMatchedSegment() {
        return matchedSegment;
    }

    /**
     * Null unless a cluster feature was matched.
     */
    public List<OoiSnippet> getClusterSnippets() {
        return clusterSnippets;
    }

    public Feature getMatchedFeature() {
        return matchedFeature;
    }
}
