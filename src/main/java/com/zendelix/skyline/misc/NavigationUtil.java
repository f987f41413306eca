package com.zendelix.skyline.misc;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class NavigationUtil {

    /**
     * Gets the nearest point on the current poly line segment for the given coordinate.
     *
     * @param currentSegmentIndex Index of the current poly line segment to determine the nearest point on
     * @param position            Current position
     * @param route               Route
     * @return Nearest point on the given segment. Might be the start or end point of the segment, too.
     */
    public static Location getNearestPointOnRoute(int currentSegmentIndex, Location position, List<Location> route) {
        // A null result means the index is past the route.
        if (currentSegmentIndex >= route.size()) {
            return null;
        }

        Location segmentLic = route.get(currentSegmentIndex);
        // On the last index both ends are the same point, giving a zero-length segment.
        currentSegmentIndex = Math.min(currentSegmentIndex + 1, route.size() - 1);

        if (currentSegmentIndex >= route.size()) {
            return null;
        }

        final Location segmentLec = route.get(currentSegmentIndex);

        // Get the nearest point on the line segment
        final Double segmentDistance = CoordinateUtil.distanceAlongLineSegment(position, segmentLic, segmentLec);
        if (segmentDistance <= 0) {
            return segmentLic;
        }

        final double segmentLength = segmentLic.distanceTo(segmentLec);
        // A projection at or beyond the segment end snaps to the end point.
        if (segmentLength <= segmentDistance) {
            return segmentLec;
        }

        // Return the nearest point on the line segment
        return CoordinateUtil.getPointInDirectionRadians(segmentLic, Math.toRadians(segmentLic.bearingTo(segmentLec)), segmentDistance);
    }


    /**
     * Get a point along the given route in the given distance to the given position.
     *
     * @param currentSegmentIndex Index of the current poly line segment for the given position
     * @param position            Position to be checked
     * @param route               Route
     * @param fromPositionInM     Distance from the position
     * @return Point along the route in the specified distance (if available) or the last point on the route in given direction
     */
    public static Location getPointAlongRouteFromPosition(int currentSegmentIndex, Location position, ArrayList<Location> route, double fromPositionInM) {
        // Unlike getNearestPointOnRoute, no bounds check is done, so an out-of-range index throws.
        final int nextIndex = currentSegmentIndex + 1 < route.size() ? currentSegmentIndex + 1 : currentSegmentIndex;
        final Location nextPoint = route.get(nextIndex);
        final double distanceInM = position.distanceTo(nextPoint);

        // if within next slot, use the line segment between position and next point
        if (distanceInM >= fromPositionInM) {
            return CoordinateUtil.getPointInDirectionRadians(position, Math.toRadians(position.bearingTo(nextPoint)), fromPositionInM);
        } else { // Otherwise go for the remaining distance from next point and following poly line segments
            final double remainingDistanceInM = fromPositionInM - distanceInM;
            return getPointAlongRouteFromPositionOnRoute(nextIndex, nextPoint, route, remainingDistanceInM);
        }
    }


    /**
     * Get a projected position along the provided route in side specified distance.
     * Note: This method does not take the given position into account any more.
     *
     * @param currentSegmentIndex Index of the current poly line segment for the given position. CALL TO THIS METHOD MUST MAKE SURE THAT USER POSITION IS ON THE GIVEN SEGMENT!
     * @param position            Position to be checked (e.g. last position next to the desired projected point). Usually last route node.
     * @param route               Route
     * @param fromPositionInM     Distance from the last position
     * @return Point along the route in the specified distance (if available) or the last point on the route in given direction
     */
    public static Location getPointAlongRouteFromPositionOnRoute(int currentSegmentIndex, Location position, ArrayList<Location> route, double fromPositionInM) {
        double remainingDistanceInM = fromPositionInM;
        Location currentPoint = position;
        Location projectedPoint = position;

        // Each step projects the full remaining distance along the current segment; overshoot is
        // kept only when that segment absorbs it.
        while (remainingDistanceInM > 0) {
            final Location nextPoint = route.get(currentSegmentIndex);
            ++currentSegmentIndex;
            final Location nextNextPoint = route.get(Math.min(currentSegmentIndex, route.size() - 1));

            final double segmentAngle = Math.toRadians(nextPoint.bearingTo(nextNextPoint));
            // Measured from the current point, which on the first pass may be off-route, not from
            // the segment start.
            final double segmentLenghInM = currentPoint.distanceTo(nextNextPoint);
            projectedPoint = CoordinateUtil.getPointInDirectionRadians(currentPoint, segmentAngle, remainingDistanceInM);
            remainingDistanceInM -= segmentLenghInM;

            // Reached end of route?
            if (currentSegmentIndex >= route.size()) {
                // Return last point on the route if we're near the end of route (but still too far away).
                return nextNextPoint;
            }

            currentPoint = nextNextPoint;
        }

        // Return just found point on a line segment
        return projectedPoint;
    }


    /**
     * Get the length of the route between the point along the provided route and it's end.
     *
     * @param currentSegmentIndex Index of the current poly line segment for the given position
     * @param position            Position to be checked
     * @param route               Route
     * @return Length of the route between the provided position and it's end.
     */
    public static double getDistanceFromPointAlongRoute(int currentSegmentIndex, Location position, ArrayList<Location> route) {
        final Location positionStartCoord = route.get(currentSegmentIndex);
        final Location positionEndCoord = route.get(Math.min(currentSegmentIndex + 1, route.size() - 1));

        // Find nearest point on route
        final Location nearestPoint = getNearestPointOnRoute(currentSegmentIndex, position, route);

        if (nearestPoint == null) {
            return Double.NaN;
        }

        // The off-route gap to the nearest point is counted as part of the distance.
        double remainingDistance = position.distanceTo(nearestPoint);
        // Remaining part of the current segment is its length minus the distance already covered
        // along it.
        remainingDistance += positionStartCoord.distanceTo(positionEndCoord) - CoordinateUtil.distanceAlongLineSegment(position, positionStartCoord, positionEndCoord);

        // Adds the full length of every later segment up to the last node.
        for (int index = currentSegmentIndex + 1; index < route.size() - 1; ++index) {
            final Location start = route.get(index);
            final Location end = route.get(index + 1);

            remainingDistance += start.distanceTo(end);
        }

        return remainingDistance;
    }


    /**
     * @param currentSegmentIndex Current segment index
     * @param position            Current position
     * @param route               Route
     * @param distanceInMeters    Distance in meters
     * @return Calculates the amount of polyline way points that should be advanced from the start point for the given distance
     */
    public static int countPointsAlongRoute(int currentSegmentIndex, Location position, ArrayList<Location> route, double distanceInMeters) {
        int counter = 0;
        double remainingDistanceInM = distanceInMeters;

        // A distance of zero or less skips the loop and returns -1 after the final decrement.
        while (remainingDistanceInM > 0) {
            // Check the remaining route distance for the next step
            ++currentSegmentIndex;
            final Location nextPoint = route.get(Math.min(currentSegmentIndex, route.size() - 1));

            final double segmentLengthInM = position.distanceTo(nextPoint);
            remainingDistanceInM -= segmentLengthInM;

            // Reached end of route?
            if (currentSegmentIndex >= route.size()) {
                // Hitting the route end returns the count without the final decrement.
                return counter;
            }

            ++counter;
            position = nextPoint;
        }

        // Removes the step that crossed the distance, so only fully covered points are counted.
        --counter;

        return counter;
    }
}
