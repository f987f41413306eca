package com.zendelix.skyline.misc;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

public class CoordinateUtil {

    /**
     * Returns the point between the given start and end point.
     *
     * @param start    First point
     * @param end      Second point
     * @param relation Relation between start and end. 0 = start, 1 = end, 0.5 = middle of start and end point.
     * @return The new point
     */
    public static Location getPointBetween(Location start, Location end, double relation) {
        final double startLat = start.getLatitude();
        final double startLon = start.getLongitude();

        final double endLat = end.getLatitude();
        final double endLon = end.getLongitude();

        // Linear interpolation of degrees; it ignores curvature and breaks across the 180 degree
        // meridian. Relation is not clamped, so values outside 0 to 1 extrapolate.
        final double latDiff = (startLat * (1 - relation)) + (endLat * relation);
        final double lonDiff = (startLon * (1 - relation)) + (endLon * relation);

        final Location point = new Location("virtualeye");
        point.setLatitude(latDiff);
        point.setLongitude(lonDiff);

        return point;
    }


    /**
     * Checks if the given coordinate is valid
     *
     * @param coordinate Don't pass null pls
     * @return Returns true when the coordinate is within the supported area, false otherwise
     */
    public static boolean isValid(Location coordinate) {
        // Only range checks; NaN coordinates pass, and a null argument throws.
        if ((coordinate.getLongitude() < -180) || (coordinate.getLongitude() > 180)) {
            return false;
        }

        if ((coordinate.getLatitude() < -90) || (coordinate.getLatitude() > 90)) {
            return false;
        }

        return true;
    }


    /**
     * Checks if the given coordinate is accurate enough for building position for virtual eye frames.
     *
     * @param coordinate  Location to be checked
     * @param checkforAge Whether to accept locations up to 90 seconds old (otherwise up to 30 seconds)
     * @return true when within limits, false otherwise
     */
    public static boolean isAccurateForVirtualEye(Location coordinate, boolean checkforAge) {
        final long ageInSeconds = checkforAge ? 90 : 30; // Maximum accepted location age
        final long ageLimitNanos = ageInSeconds * 1000 * 1000 * 1000;

        // Before API 17 there is no elapsed-time stamp, so age is not checked at all; accuracy
        // must be under 200 meters either way.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || ((SystemClock.elapsedRealtimeNanos() - coordinate.getElapsedRealtimeNanos()) < ageLimitNanos)) {
            return (coordinate.getAccuracy() < 200);
        } else {
            return false;
        }
    }


    /**
     * Gets a position in the direction from start to end and in the given distance from
     * start point. Spherical coordinates are treated correct!
     * Example: Getting a point 10 meters away from a given start point in the direction of the end point.
     *
     * @param start    The start point of the projection
     * @param end      The end of the line segment that defines the projection direction
     * @param distance The distance from the start point
     * @return The point in the given distance from the starting point in the direction of the end point
     */
    public static Location getPointInDirection(Location start, Location end, double distance) {
        return getPointInDirectionRadians(start, Math.toRadians(start.bearingTo(end)), distance);
    }


    /**
     * Gets a position in the given direction and in the given distance from
     * start point. Any direction perfectly works. Spherical coordinates are treated correct!
     *
     * @param start       The start point of the projection
     * @param direction   The direction in radians where the returned point should be in relation to the starting point.
     * @param distance    The distance from the start point.
     * @return The point in the given distance from the starting point in the given direction
     */
    public static Location getPointInDirectionRadians(Location start, double direction, double distance) {
        final double earthRadiusInMeters = 6371000;

        final double latitudeInRadians = Math.toRadians(start.getLatitude());
        final double longitudeInRadians = Math.toRadians(start.getLongitude());
        final double sinStartLatitude = Math.sin(latitudeInRadians);

        final double angularDistance = distance / earthRadiusInMeters;

        final double lat = Math.asin(sinStartLatitude * Math.cos(angularDistance) +
                Math.cos(latitudeInRadians) * Math.sin(angularDistance) * Math.cos(direction));
        // The resulting longitude is not normalized and may exceed ±180 degrees near the
        // antimeridian.
        final double lon = longitudeInRadians + Math.atan2(Math.sin(direction) * Math.sin(angularDistance) * Math.cos(latitudeInRadians),
                Math.cos(angularDistance) - Math.sin(latitudeInRadians) * Math.sin(lat));

        final Location point = new Location("virtualeye");
        point.setLatitude(Math.toDegrees(lat));
        point.setLongitude(Math.toDegrees(lon));

        return point;
    }


    /**
     * Call this function to get a projected point which is on the line segment from start to end and which has the smallest distance to the given point.
     * (Spherical coordinates are correctly taken into account!)
     *
     * @param point Point outside the line segment
     * @param start Line segment start
     * @param end   Line segment end
     * @return The distance of the projected point along the line segment in meters (distance from start)
     */
    public static double distanceAlongLineSegment(Location point, Location start, Location end) {
        // Distance between start and end
        final double distanceInMeters = start.distanceTo(end);

        // Distance of start to point
        final double distanceAngular = start.distanceTo(point) / 6371000.0; // EARTH_RADIUS

        // Angle at start
        double startAngle = Math.toRadians(start.bearingTo(point)) -
                Math.toRadians(start.bearingTo(end));

        // normalize radius to find the smallest angle from intersection to point
        startAngle = Math.abs(startAngle);
        // Folds the bearing difference into 0 to π.
        if (startAngle > Math.PI)
            startAngle = Math.PI * 2 - startAngle;

        // A point behind the start projects before the segment, so 0 is returned.
        if (startAngle > Math.PI / 2) {
            return 0;
        }

        // Distance of the projected point (down the big circle)
        final double crossTri = Math.asin(Math.sin(distanceAngular) * Math.sin(startAngle)) * 6371000.0; // EARTH_RADIUS

        // Distance from start point to the projected point on great circle
        double triAngle = Math.acos(Math.cos(distanceAngular) / Math.cos(crossTri / 6371000.0));  // EARTH_RADIUS
        triAngle *= 6371000.0;  // EARTH_RADIUS

        // Clamped to the segment length so the result stays on the segment.
        if (triAngle > distanceInMeters) {
            return distanceInMeters;
        }

        return triAngle;
    }
}
