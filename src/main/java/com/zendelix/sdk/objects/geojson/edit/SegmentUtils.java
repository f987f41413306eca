/*
 * Reduces a list of segments to a single start point, one merged feature collection or one
 * bounding box, leaving the per-segment work to Segment and GeoJsonUtils; each method accepts a
 * null list.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for lists of segments
 */
public class SegmentUtils {

    /**
     * Takes the point of the first segment only, which is its meta point or else its main route's
     * point; a null or empty list gives null.
     */
    public static ApiLocation getPoint(List<Segment> segments) {
        if (segments == null || segments.size() <= 0) {
            return null;
        }

        return segments.get(0).getPoint();
    }

    public static GeoJsonFeatureCollection asGeoJson(List<Segment> segments) {
        List<GeoJsonFeatureCollection> segmentGeoJsons = new ArrayList<>();
        // A null list leaves the list empty, so merge still gets called.
        if (segments != null) {
            for (Segment segment : segments) {
                segmentGeoJsons.add(segment.asGeoJson());
            }
        }
        return GeoJsonUtils.merge(segmentGeoJsons);
    }

    public static BoundingBox getBbox(List<Segment> segments) {
        List<ApiLocation> points = new ArrayList<>();
        if (segments != null) {
            for (Segment segment : segments) {
                BoundingBox bbox = segment.getBbox();
                // Segments with no bounding box or an invalid one add no corners.
                if (bbox == null || !bbox.isValid()) {
                    continue;
                }

                points.add(bbox.getNorthEast());
                points.add(bbox.getSouthWest());
            }
        }

        // Rebuilds the box from every kept corner, e.g. two valid segments give four points; null
        // when no segment contributed any.
        return points.isEmpty() ? null : BoundingBox.builder().points(points).build();
    }

}
