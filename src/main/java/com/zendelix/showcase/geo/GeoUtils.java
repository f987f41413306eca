/*
 * Static geometry helpers: region checks against the bounding box from the app state, box overlap
 * and width, an elevation profile over a track, and track densification by midpoint insertion.
 * buildElevationProfile walks a track once. It sums distances between neighbouring non-null points
 * with Location.distanceBetween, records the running distance at each selected point, tracks the
 * altitude extremes, and returns them in an ElevationProfile whose unset values stay NaN.
 * densifyTrack inserts midpoints into the caller's list in place. It repeats full passes while the
 * list is shorter than a minimum size, halving the spacing limit after each pass and stopping once
 * the limit falls below 5 metres.
 */
package com.zendelix.showcase.geo;

import android.content.Context;
import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.showcase.MapRegionConfig;
import com.zendelix.showcase.OAApplication;

import java.util.ArrayList;
import java.util.List;

public class GeoUtils
{
    /**
     * Returns false when the location is null or no region bounds are available. Only a known
     * location outside known bounds returns true.
     */
    public static boolean isOutsideRegion(final Context context, final ApiLocation location)
    {
        final MapRegionConfig appState = OAApplication.getAppState(context);
        final BoundingBox region = appState != null ? appState.getRegionBounds() : null;
        return location != null && region != null && !region.contains(location);
    }

    /**
     * Returns true only when both boxes are known and the box does not intersect the region at
     * all. A null box or missing region gives false.
     */
    public static boolean isBoxOutsideRegion(final Context context, final BoundingBox boundingBox)
    {
        final MapRegionConfig appState = OAApplication.getAppState(context);
        final BoundingBox region = appState != null ? appState.getRegionBounds() : null;
        return boundingBox != null && region != null && !region.intersects(boundingBox);
    }

    /**
     * Check whether the two boxes overlap.
     */
    public static boolean overlaps(final BoundingBox boxA, final BoundingBox boxB)
    {
        // If either box is null, the result is false.
        if (boxA == null || boxB == null) {
            return false;
        }

        // A box with an empty span is treated as a single point and overlaps when it lies inside
        // boxA, edges included. Example: the point (50, 12) passes all four checks against a box
        // from SW (49, 11) to NE (51, 13).
        if (boxB.isEmptySpan()) {
            // Treat the point based box as a location
            final ApiLocation child = boxB.getNorthEast();

            // 1. Check if point is inside of the parent box
            final ApiLocation parentNe = boxA.getNorthEast();
            final ApiLocation parentSw = boxA.getSouthWest();
            return child.getLatitude() <= parentNe.getLatitude() &&
                    child.getLongitude() <= parentNe.getLongitude() &&
                    child.getLatitude() >= parentSw.getLatitude() &&
                    child.getLongitude() >= parentSw.getLongitude();
        }

        // 2. Check if the two boxes intersect
        return null != boxA.intersect(boxB);
    }

    /**
     * Approximate width of the box in kilometres.
     */
    public static double getWidthInKm(BoundingBox b)
    {
        // Roughly 111 km per degree. The result is the longitude span times this value after the
        // cosine correction. Example: a 2-degree span at latitude 60 gives 2 * 55.5 = 111 km.
        final double KILOMETRES_IN_DEGREE = 111d;

        // The cosine is taken of the south-west latitude. Example: a value of 60 gives 111 * 0.5
        // = 55.5 km per degree.
        final double longitudeCorr = KILOMETRES_IN_DEGREE * Math.cos(b.getSouthWest().getLatitude() * Math.PI / 180d);

        // width in degrees * width in km of one degree
        return b.getLongitudeSpan() * longitudeCorr;
    }

    /**
     * Loops over the locations, calculates the total distance and marks entries
     * for selection purposes. Also collects min/max altitude of the locations.
     */
    public static ElevationProfile buildElevationProfile(final List<ApiLocation> trackLocations, final List<ApiLocation> selectedLocations)
    {
        // Loop over all locations, calculate the total length and mark points considered for the results.
        float[] distanceResults = new float[1];
        // The distances list exists only when a selection is given. Otherwise it stays null in the
        // profile.
        List<Double> distances = selectedLocations != null ? new ArrayList<>() : null;
        // The total stays NaN until the first segment is added, so an empty track or a
        // single-point track reports no total distance.
        double totalDistance = Double.NaN;

        double minAltitude = Double.NaN;
        double maxAltitude = Double.NaN;

        if (trackLocations != null) {
            int selectedCount = 0;
            for (int i = 0; i < trackLocations.size(); ++i) {
                ApiLocation location = trackLocations.get(i);
                if (location == null) {
                    continue;
                }

                // No distance is added across a null entry, whether it sits at the current index or
                // just before it.
                if (i > 0 && trackLocations.get(i - 1) != null) {
                    // Add new length to the total distance
                    double prevDistance = Double.isNaN(totalDistance) ? 0d : totalDistance;
                    ApiLocation prevLocation = trackLocations.get(i - 1);
                    Location.distanceBetween(prevLocation.getLatitude(), prevLocation.getLongitude(),
                            location.getLatitude(), location.getLongitude(), distanceResults);
                    totalDistance = prevDistance + distanceResults[0];
                }

                // Selected points are matched by reference and in order. Only the next unmatched
                // entry is compared, so the selection must follow track order, and an entry out of
                // order stops all later matches. Example: for track A, B, C spaced 100 m apart
                // with selection [A, C], distances are [0, 200].
                if (selectedLocations != null &&
                        selectedCount < selectedLocations.size() &&
                        selectedLocations.get(selectedCount) == location) {
                    distances.add(Double.isNaN(totalDistance) ? 0d : totalDistance);
                    selectedCount++;
                }

                // Only points that have an altitude count. The NaN start means the first such
                // point sets both the minimum and the maximum.
                if (location.hasAltitude()) {
                    final double currentAltitude = location.getAltitude();
                    if (Double.isNaN(minAltitude) || currentAltitude < minAltitude) {
                        minAltitude = currentAltitude;
                    }
                    if (Double.isNaN(maxAltitude) || currentAltitude > maxAltitude) {
                        maxAltitude = currentAltitude;
                    }
                }
            }
        }

        return ElevationProfile.create(minAltitude, maxAltitude, totalDistance, distances);
    }

    /**
     * Adds interpolated points into the given list.
     */
    public static List<ApiLocation> densifyTrack(final List<ApiLocation> locations, final int minimumCount, final int startDistanceMeters)
    {
        int distanceMeters = startDistanceMeters;
        // A start spacing of zero becomes 10 metres.
        if (distanceMeters == 0) {
            distanceMeters = 10;
        }

        // A list with fewer than two points has no segment to densify, so it is returned
        // unchanged. A null list throws here.
        if (locations.size() <= 1) {
            return locations;
        }

        float[] distanceResults = new float[1];
        // The size check runs only between passes, so a single pass can leave the list well above
        // minimumCount.
        while (locations.size() < minimumCount) {
            boolean tryAgain = false;
            int index = 0;
            ApiLocation interpolatedPoint = null;
            // After an insertion the scan goes on from the inserted point
            while (true) {
                if (index < locations.size()) {
                    if (index == 0) {
                        index++;
                        continue;
                    }

                    final ApiLocation location1 = locations.get(index);
                    final ApiLocation location2 = locations.get(index - 1);
                    Location.distanceBetween(location2.getLatitude(), location2.getLongitude(), location1.getLatitude(), location1.getLongitude(), distanceResults);
                    // Segments at or below the limit are skipped. Reaching the last segment this
                    // way sets tryAgain, which ends the pass once index runs past the end.
                    if (!(distanceResults[0] > distanceMeters)) {
                        tryAgain |= (index == locations.size() - 1);

                        interpolatedPoint = null;
                        index++;
                        continue;
                    }

                    // For a longer segment, the midpoint is inserted at index, between the two
                    // points. The same index is then compared again, so the segment is halved
                    // until each piece is within the limit.
                    interpolatedPoint = midpoint(location1, location2);
                }

                if (interpolatedPoint != null) {
                    locations.add(index, interpolatedPoint);
                }

                // The spacing is halved with integer division after each pass. Example: a start of
                // 0 becomes 10, passes run at 10 and at 5, and then 2 is below 5, so the list is
                // returned.
                if (tryAgain) {
                    // tightening
                    distanceMeters /= 2;
                    if (distanceMeters < 5) {
                        return locations;
                    }
                    break;
                }
            }
        }

        return locations;
    }

    private static ApiLocation midpoint(final ApiLocation a, final ApiLocation b)
    {
        // Average altitude
        double altitude = a.hasAltitude() ? a.getAltitude() : Double.NaN;
        // When both points have an altitude, the midpoint gets their mean. When only one has an
        // altitude, it gets that value. When neither has one, it gets NaN.
        if (a.hasAltitude() && b.hasAltitude()) {
            altitude = altitude + ((b.getAltitude() - a.getAltitude()) / 2d);
        }
        else if (a.hasAltitude() || b.hasAltitude()) {
            altitude = a.hasAltitude() ? a.getAltitude() : b.getAltitude();
        }

        // Midpoint location
        final LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(a.getLatitude(), a.getLongitude()))
                .include(new LatLng(b.getLatitude(), b.getLongitude()))
                .build();
        // The midpoint is the centre of the box spanned by the two points.
        final LatLng midLatLng = bounds.getCenter();

        return new ApiLocation(midLatLng.getLatitude(), midLatLng.getLongitude(), altitude);
    }

    /**
     * Holds the results of buildElevationProfile. NaN marks a value that could not be computed,
     * which the has methods report, and distances is null when no selection was given.
     */
    public static class ElevationProfile
    {
        private double minAltitude = Double.NaN;
        private double maxAltitude = Double.NaN;
        private double totalDistance = Double.NaN;

        private final List<Double> distances;

        private ElevationProfile(double minAltitude, double maxAltitude, double totalDistance, List<Double> distances)
        {
            this.minAltitude = minAltitude;
            this.maxAltitude = maxAltitude;
            this.totalDistance = totalDistance;
            this.distances = distances;
        }

        public static ElevationProfile create(double minAltitude, double maxAltitude, double totalDistance, List<Double> distances)
        {
            return new ElevationProfile(minAltitude, maxAltitude, totalDistance, distances);
        }

        public boolean hasMinAltitude()
        {
            return !Double.isNaN(minAltitude);
        }

        public double getMinAltitude()
        {
            return minAltitude;
        }

        public boolean hasMaxAltitude()
        {
            return !Double.isNaN(maxAltitude);
        }

        public double getMaxAltitude()
        {
            return maxAltitude;
        }

        public boolean hasTotalDistance()
        {
            return !Double.isNaN(totalDistance);
        }

        public double getTotalDistance()
        {
            return totalDistance;
        }

        public List<Double> getDistances()
        {
            return distances;
        }
    }
}
