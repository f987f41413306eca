/*
 * Builds the four arrows of an AR guide, spaced 12, 24, 48 and 84 m ahead along a route or
 * straight toward a target. Each arrow's start and end points are converted by VESphericalMaths
 * into spherical coordinates seen from the viewer, whose height is the terrain elevation plus 1.8
 * m. In route mode the distances are measured along the route from the nearest route point. In
 * both modes every arrow but the first gets a terrain line-of-sight test through HeightUtils
 * against a threshold from DebugSettings. Any arrow starting within 1 m of the destination is
 * hidden.
 */
package com.zendelix.skyline.main;

import android.location.Location;

import com.zendelix.cache.ElevationService;
import com.zendelix.cache.HeightUtils;
import com.zendelix.location3.GeoPoint;
import com.zendelix.location3.Route;
import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.main.opengl.Arrow;
import com.zendelix.skyline.misc.CoordinateUtil;
import com.zendelix.skyline.misc.NavigationUtil;

import java.util.ArrayList;
import java.util.Vector;

import org.rajawali3d.math.vector.Vector3;

public class VEArrowNavigation {

	// Distances at which the arrows are placed ahead of the current location (in m)
	private static double ARROW_DISTANCE_1 = 12.0;
	private static double ARROW_DISTANCE_2 = 24.0;
	private static double ARROW_DISTANCE_3 = 48.0;
	private static double ARROW_DISTANCE_4 = 84.0;

	// The height of the notional person holding the camera
	private static double PERSON_HEIGHT = 1.8;

	public static ArrayList<Arrow.ArrowData> calculateArrowsForRoute(Location currentLoc, int indexOfCurrentPointAlongRoute, Route trail) {

		// convert waypoints to "routePts" (Locations only)

		Vector<GeoPoint> routePointVector = trail.getPoints();

		ArrayList<Location> routePts = new ArrayList<>();
		for (GeoPoint rpt : routePointVector) {
			routePts.add(rpt.getLocation());
		}

		// An empty route yields null, not an empty list; callers must handle both.
		if (routePts.size() <= 0) {
			return null;
		}

		// Create an array list of Arrow.ArrowData objects to populate
		ArrayList<Arrow.ArrowData> arrowData = new ArrayList<>();

		// Find the nearest point actually on the route
		Location nearestPointOnTrail = NavigationUtil.getNearestPointOnRoute(indexOfCurrentPointAlongRoute, currentLoc, routePts);

		if (nearestPointOnTrail == null) {
			return arrowData;
		}

		// If the nearest route point is 84 m or more away, the viewer counts as off route.
		double FAR_OFF_ROUTE_THRESHOLD  = ARROW_DISTANCE_4;
		Location destinationPointOnTrail = null;
		if (nearestPointOnTrail.distanceTo(currentLoc) < FAR_OFF_ROUTE_THRESHOLD) {
			// We are on the route
			int countingIndex = indexOfCurrentPointAlongRoute;
			// Example: 30 m off route leaves 84 − 30 = 54 m to walk along the route when picking
			// the last arrow's end point.
			double distanceToConsume = FAR_OFF_ROUTE_THRESHOLD - nearestPointOnTrail.distanceTo(currentLoc);
			int countPoints = NavigationUtil.countPointsAlongRoute(countingIndex, nearestPointOnTrail, routePts, distanceToConsume);
			// Clamped to the last index so a short remaining route cannot overrun the list.
			destinationPointOnTrail = routePts.get(Math.min(indexOfCurrentPointAlongRoute + countPoints + 1, routePts.size() - 1));
		} else {
			// We are off trail - use the nearest point on trail to be our destination
			destinationPointOnTrail = nearestPointOnTrail;
		}

		int indexOfLastPointOnTrail = routePts.size() - 1;
		Location lastPointOnTrail = routePts.get(indexOfLastPointOnTrail);

		double indexDistance = NavigationUtil.getDistanceFromPointAlongRoute(indexOfCurrentPointAlongRoute, currentLoc, routePts);
		// Caps the first arrow at the distance to the current route point, so it never passes that
		// point.
		Location point1onTrail = NavigationUtil.getPointAlongRouteFromPosition(indexOfCurrentPointAlongRoute, currentLoc, routePts, Math.min(indexDistance, ARROW_DISTANCE_1));


		Location point2onTrail = NavigationUtil.getPointAlongRouteFromPosition(indexOfCurrentPointAlongRoute, currentLoc, routePts, ARROW_DISTANCE_2);
		Location point3onTrail = NavigationUtil.getPointAlongRouteFromPosition(indexOfCurrentPointAlongRoute, currentLoc, routePts, ARROW_DISTANCE_3);
		Location point4onTrail = NavigationUtil.getPointAlongRouteFromPosition(indexOfCurrentPointAlongRoute, currentLoc, routePts, ARROW_DISTANCE_4);

		double currentLocTerrainHeight = ElevationService.getInstance().getElevation(currentLoc, true);
		double currentLocHeight = currentLocTerrainHeight + PERSON_HEIGHT;

		// Aims 13 m from the viewer through point1, one metre beyond the first arrow's 12 m
		// spacing.
		Location directionPoint = CoordinateUtil.getPointInDirection(currentLoc, point1onTrail, ARROW_DISTANCE_1 + 1);

		// The nearest arrow skips the occlusion test and keeps the visibility ArrowData gives it
		// by default.
		arrowData.add(getArrowData(currentLoc, point1onTrail, directionPoint, directionPoint, lastPointOnTrail, currentLocHeight, false));

        arrowData.add(getArrowData(currentLoc, point2onTrail, point3onTrail, point3onTrail, lastPointOnTrail, currentLocHeight, true));

        arrowData.add(getArrowData(currentLoc, point3onTrail, point4onTrail, point4onTrail, lastPointOnTrail, currentLocHeight, true));

        arrowData.add(getArrowData(currentLoc, point4onTrail, destinationPointOnTrail, destinationPointOnTrail, lastPointOnTrail, currentLocHeight, true));

        return arrowData;
    }

	public static ArrayList<Arrow.ArrowData> calculateArrowsForTarget(Location currentLoc, Location targetPoint) {

		double totalDistanceBetween = currentLoc.distanceTo(targetPoint);

		// Each distance is capped at the target distance. Example: a target 30 m away gives points
		// at 12, 24, 30 and 30 m, and the arrows at 30 m are then hidden by the 1 m check in
		// getArrowData.
		Location directionPoint1 = CoordinateUtil.getPointInDirection(currentLoc, targetPoint, Math.min(ARROW_DISTANCE_1, totalDistanceBetween));
		Location directionPoint2 = CoordinateUtil.getPointInDirection(currentLoc, targetPoint, Math.min(ARROW_DISTANCE_2, totalDistanceBetween));
		Location directionPoint3 = CoordinateUtil.getPointInDirection(currentLoc, targetPoint, Math.min(ARROW_DISTANCE_3, totalDistanceBetween));
		Location directionPoint4 = CoordinateUtil.getPointInDirection(currentLoc, targetPoint, Math.min(ARROW_DISTANCE_4, totalDistanceBetween));

		// Create an array list of Arrow.ArrowData objects to populate
		ArrayList<Arrow.ArrowData> arrowData = new ArrayList<>();

		double currentLocTerrainHeight = ElevationService.getInstance().getElevation(currentLoc, true);
		double currentLocHeight = currentLocTerrainHeight + PERSON_HEIGHT;

		arrowData.add(getArrowData(currentLoc, directionPoint1, directionPoint2, directionPoint2, targetPoint, currentLocHeight, false));
		arrowData.add(getArrowData(currentLoc, directionPoint2, directionPoint3, directionPoint3, targetPoint, currentLocHeight, true));
		arrowData.add(getArrowData(currentLoc, directionPoint3, directionPoint4, directionPoint4, targetPoint, currentLocHeight, true));
		arrowData.add(getArrowData(currentLoc, directionPoint4, targetPoint, targetPoint, targetPoint, currentLocHeight, true));

		return arrowData;
	}

	private static Arrow.ArrowData getArrowData(Location currentLoc, Location startPoint, Location endPoint, Location nextPoint, Location destinationPoint, double currentLocHeight, boolean OcclusionCheck) {
		double startTerrainHeight = ElevationService.getInstance().getElevation(startPoint, true);
		// The end height comes from nextPoint while the end coordinates use endPoint; every caller
		// passes the same location for both.
		double endTerrainHeight = ElevationService.getInstance().getElevation(nextPoint, true);

		Vector3 sphericalCoordsStartPoint = VESphericalMaths.getSpherical(currentLoc, startPoint, currentLocHeight, startTerrainHeight);  // TODO: Is the currentLocHeight correct? It's measured (in metres) above sea level.
		Vector3 sphericalCoordsEndPoint =  VESphericalMaths.getSpherical(currentLoc, endPoint, currentLocHeight, endTerrainHeight);

		Arrow.ArrowData arrowData = new Arrow.ArrowData(startPoint, sphericalCoordsStartPoint, endPoint, sphericalCoordsEndPoint);

		if(OcclusionCheck) {

			double sourceHeight = currentLocHeight;
			double targetHeight = startTerrainHeight;

			// Example: start terrain 105 m and viewer at 101.8 m give 3.2, doubled to 6.4, plus 1
			// makes 7.4. A start below the viewer gives 0, and then 1 after the margin.
			double longestPossibleDistance= targetHeight- currentLocHeight;
			if(longestPossibleDistance<0) {
				longestPossibleDistance=0.0;
			}
			// Double the height difference so the search also covers going down as far as up
			longestPossibleDistance =2.0*longestPossibleDistance;
			// Add 1 metre of margin

			longestPossibleDistance++;
			double distanceToTarget = HeightUtils.solveDistance(
					currentLoc,
					sourceHeight,
					startPoint,
					targetHeight,
					longestPossibleDistance
					, Double.NaN, 1.2);

			int occlusionMeters = DebugSettings.getInstance().getVEOcclusionValue();
			// A NaN result is treated as unobstructed, so the arrow stays visible.
			if(Double.isNaN(distanceToTarget) || distanceToTarget <= occlusionMeters) {

				arrowData.visible=true;
			}
			else {
				arrowData.visible=false;
			}
		}

		// If this arrow's start point is right on top of the destination point, hide the arrow
		if (startPoint.distanceTo(destinationPoint) < 1.0f) {
			arrowData.visible = false;
		}
		return arrowData;
	}
}
