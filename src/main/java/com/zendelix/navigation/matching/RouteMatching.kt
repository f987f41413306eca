package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.navigation.asLocation
import com.zendelix.navigation.copy
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.getTrueNorthBearing
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object RouteMatching {

  /**
   * The distance for [matchLocation] the search is calculated depending on the speed and the horizontal accuracy.
   */
  internal fun distanceToMatchOnRoute(location: Location): Float {
    // Base 30 m, scaled up by both factors to at most 120 m. Example: 9 m/s and 25 m accuracy give
    // 30 * 2 * 2 = 120 m; 2 m/s and 5 m give 30 m.
    var distance = 30F // The base distance
    if (location.hasSpeed()) {
      // Max [1..2] depending on the speed
      distance *= min(2F, kotlin.math.max(1F, location.speed / 3F))
    }
    if (location.hasAccuracy()) {
      // Max [1..2] depending on the horizontal accuracy
      distance *= min(2F, kotlin.math.max(1F, location.accuracy / 10F))
    }
    return distance
  }

  /**
   * Match the given location to the provided route.
   *
   * @param featureCollection the route
   * @param rawLocation the raw, unmatched location
   * @param previousMatch the optional previously matched location
   * @return the new match result
   */
  fun matchLocation(featureCollection: GeoJsonFeatureCollection, rawLocation: Location, previousMatch: LocationMatch? = null): LocationMatch {

    // Once the route was matched the 1st time, allow `onRoute = false` matches
    val wasEverOnRouteBefore = previousMatch?.onRoute == true || previousMatch?.wasEverOnRouteBefore == true

    val wasOnRouteBefore = previousMatch?.onRoute == true
    val wrongDirectionBefore = previousMatch?.wrongDirection == true

    val matchCandidates = mutableListOf<MatchCandidate>()

    val previousFeatureIndex = previousMatch?.featureIndex
    val previousLocationIndex = previousMatch?.locationIndex

    if (previousMatch != null && previousMatch.isMatch && previousFeatureIndex != null && previousLocationIndex != null) {

      // Limits the search around the previous match to at least 50 m of route length, or 5 seconds
      // of travel at the current speed if that is longer.
      val traverseDistance = max(50.0, if (rawLocation.hasSpeed()) {
        // No more than 5 times the current speed along the route
        rawLocation.speed * 5.0
      } else {
        0.0
      })

      // Iterate forwards
      var totalDistance = 0.0
      for (i in previousFeatureIndex until featureCollection.features.size) {
        val feature = featureCollection.features.getOrNull(i) ?: break
        val plumbLocation = calculatePlumb(feature, rawLocation)
        if (plumbLocation != null) {
          matchCandidates.add(MatchCandidate(i, plumbLocation))

          // On the previous feature only the part from the previous location index onwards counts
          // toward the distance traveled forward.
          val featureLength = if (i == previousFeatureIndex) {
            // Partial length first
            GeoJsonUtils.length(
              LineString.builder()
                .coordinates(feature.joinedCoordinates().subList(previousLocationIndex, feature.joinedCoordinates().size))
                .build()
            )
          } else {
            // Add whole feature
            GeoJsonUtils.length(feature)
          }

          totalDistance += featureLength

          if (totalDistance > traverseDistance) {
            break
          }
        }
      }

      // Iterate backwards
      totalDistance = 0.0
      // Starts again at the previous feature so the part before the previous location index counts
      // toward the backward distance. That feature's candidate was already added by the forward
      // pass, so it is not added again.
      for (i in previousFeatureIndex downTo 0) {
        val feature = featureCollection.features.getOrNull(i) ?: break
        val plumbLocation = calculatePlumb(feature, rawLocation)
        val featureLength = if (plumbLocation != null) {
          if (i == previousFeatureIndex) {
            // Add only the relevant part
            val reverseSubList = feature.joinedCoordinates().subList(0, previousLocationIndex)
            GeoJsonUtils.length(
              LineString.builder().coordinates(reverseSubList).build()
            )
          } else {
            // Add the whole feature
            matchCandidates.add(MatchCandidate(i, plumbLocation))
            GeoJsonUtils.length(feature)
          }
        } else {
          0.0
        }

        totalDistance += featureLength

        if (totalDistance > traverseDistance) {
          break
        }
      }
    } else {
      // No last match to reference, go through the whole collection until we find something
      for (i in featureCollection.features.indices) {
        val feature = featureCollection.features[i]
        val plumbLocation = calculatePlumb(feature, rawLocation)
        if (plumbLocation != null) {
          matchCandidates.add(MatchCandidate(i, plumbLocation))
        }
      }
    }

    if (matchCandidates.isEmpty()) {
      return LocationMatch(
        featureIndex = null,
        locationIndex = null,
        distanceToRoute = 0F,
        rawLocation = rawLocation,
        matchedLocation = rawLocation,
        wasEverOnRouteBefore = wasEverOnRouteBefore,
        previousMatchWasOnRoute = wasOnRouteBefore,
        previousMatchWasWrongDirection = wrongDirectionBefore,
      )
    }

    // Calculate the best match: The nearest point, weighed by the feature index distance if:
    //
    // 1) It's the first match before we are already on route: Use a "plain" distance based match
    // 2) OR: The distance is <= distanceToMatchOnRoute
    matchCandidates.sortWith { c1, c2 ->
      if (previousMatch?.featureIndex != null || !wasEverOnRouteBefore) {
        // Without a previous feature index the weighting is measured from feature 0.
        val refFeatureIndex = previousMatch?.featureIndex ?: 0

        val c1isOnRoute = c1.plumbLocation.distance <= distanceToMatchOnRoute(c1.plumbLocation.location)
        val c2isOnRoute = c2.plumbLocation.distance <= distanceToMatchOnRoute(c2.plumbLocation.location)

        // When both candidates are within matching distance, the distance is weighted by how far
        // the feature index is from the reference, capped at 10, plus 1 extra for backward
        // features. Example: a candidate 2 features back at 8 m scores 8 * (1 + 3/4) = 14 m.
        if (c1isOnRoute && c2isOnRoute) {
          // Prefer one of the matches if on route, might differ when that route's parts are really close to each other
          val c1FeatureIndexDistance = min(10F, kotlin.math.abs(c1.featureIndex.toFloat() - refFeatureIndex.toFloat()))
            .let { if (c1.featureIndex < refFeatureIndex) it + 1F else it /* otherwise prefer forward matches */ }

          val c2FeatureIndexDistance = min(10F, kotlin.math.abs(c2.featureIndex.toFloat() - refFeatureIndex.toFloat()))
            .let { if (c2.featureIndex < refFeatureIndex) it + 1F else it /* otherwise prefer forward matches */ }

          return@sortWith (c1.plumbLocation.distance * (1F + c1FeatureIndexDistance / 4F)).compareTo(c2.plumbLocation.distance * (1F + c2FeatureIndexDistance / 4F))
        } else if (c1isOnRoute) {
          // c1 is preferred
          return@sortWith -1
        } else if (c2isOnRoute) {
          // c2 is preferred
          return@sortWith 1
        }
      }

      // Otherwise simply use distance
      c1.plumbLocation.distance.compareTo(c2.plumbLocation.distance)
    }

    val bestMatch = matchCandidates.first()
    val bestMatchLocation = bestMatch.plumbLocation.location

    var match = LocationMatch(
      featureIndex = bestMatch.featureIndex,
      locationIndex = bestMatch.plumbLocation.index,
      distanceToRoute = bestMatch.plumbLocation.distance,
      rawLocation = rawLocation,
      matchedLocation = bestMatchLocation,
      wasEverOnRouteBefore = wasEverOnRouteBefore,
      previousMatchWasOnRoute = wasOnRouteBefore,
      previousMatchWasWrongDirection = wrongDirectionBefore,
    )

    val now = System.currentTimeMillis()

    // Note: No need to set onRoute, the getter calculates it dynamically
    if (match.isMatch) {
      // Without any previous on/off route time, the start is backdated by 5 seconds
      val onRouteSinceMillis = previousMatch?.onRouteSinceMillis
        ?: if (previousMatch?.offRouteSinceMillis == null) now - 5000L else now
      // The off-route start is kept only while the match still does not count as on route with the
      // new on-route time; otherwise it is cleared.
      val offRouteSinceMillis = if (!match.copy(onRouteSinceMillis = onRouteSinceMillis).onRoute && previousMatch != null) {
        previousMatch.offRouteSinceMillis
      } else {
        null
      }
      match = match.copy(
        onRouteSinceMillis = onRouteSinceMillis,
        offRouteSinceMillis = offRouteSinceMillis
      )
    } else {
      // A non-match keeps the earliest off-route time, so the off-route duration keeps growing
      // across consecutive misses.
      match = match.copy(
        onRouteSinceMillis = null,
        offRouteSinceMillis = previousMatch?.offRouteSinceMillis ?: now
      )
    }

    match = match.copy(
      wrongDirectionSinceMillis = calculateWrongDirectionSinceMillis(featureCollection, match, previousMatch)
    )

    // Now add the route waypoints between the previous and the current matched location
    val extraLocationFeatures = mutableListOf<GeoJsonFeature>()

    val currentFeatureIndex = match.featureIndex
    val currentLocationIndex = match.locationIndex

    if (
      // No need to show the way back to the previous match if the current location is not a match itself
      match.isMatch
      && previousMatch != null
      && previousMatch.isMatch
      && previousFeatureIndex != null
      && currentFeatureIndex != null
      && previousLocationIndex != null
      && currentLocationIndex != null
    ) {
      val currentFeature = featureCollection.features[currentFeatureIndex]
      val previousFeature = featureCollection.features[previousFeatureIndex]

      val waypointsBetweenPreviousAndCurrentMatch = if (previousFeatureIndex == currentFeatureIndex) {
        // Same feature => simply cut
        if (previousLocationIndex < currentLocationIndex) {
          // The end bounds are exclusive, so the coordinates of both matched segments' start
          // points are left out and only the points passed in between remain.
          currentFeature.joinedCoordinates().subList(previousLocationIndex + 1, currentLocationIndex)
        } else {
          // We went backwards in the same feature, i.e. making a u-turn
          emptyList()
        }
      } else if (previousFeatureIndex < currentFeatureIndex) {
        // Different features => complex calculation
        val previousSubFeatureWaypoints = previousFeature.joinedCoordinates().subList(previousLocationIndex + 1, previousFeature.joinedCoordinates().size)

        val fullFeaturesBetween = featureCollection.features.subList(previousFeatureIndex + 1, currentFeatureIndex)
        val fullFeaturesBetweenCoordinates = GeoJsonFeatureCollection.builder().features(fullFeaturesBetween).build().joinedCoordinates()

        val currentSubFeatureWaypoints = currentFeature.joinedCoordinates().subList(0, currentLocationIndex)

        previousSubFeatureWaypoints + fullFeaturesBetweenCoordinates + currentSubFeatureWaypoints
      } else {
        // Going backwards
        emptyList()
      }

      // Filter waypoints by distance to current and previous location
      val interpolationLineDistanceFilter = distanceToMatchOnRoute(match.location) * 1.5F
      val filteredWaypointsBetweenPreviousAndCurrentMatch = waypointsBetweenPreviousAndCurrentMatch
        .filter {
          val waypoint = it.asLocation()
          waypoint.distanceTo(match.location) <= interpolationLineDistanceFilter
            || waypoint.distanceTo(previousMatch.location) <= interpolationLineDistanceFilter
        }

      if (filteredWaypointsBetweenPreviousAndCurrentMatch.size > 1) {
        // When the relevant part is > 1 waypoints => draw this line
        LineString.builder()
          .coordinates(filteredWaypointsBetweenPreviousAndCurrentMatch)
          .build()
          .asFeature()
          .also { extraLocationFeatures.add(it) }

      } else if (filteredWaypointsBetweenPreviousAndCurrentMatch.size == 1) {
        // When the relevant part is 1 waypoint => draw this point
        val linePoint = filteredWaypointsBetweenPreviousAndCurrentMatch.first()
        Point.builder()
          .coordinates(linePoint)
          .build()
          .asFeature()
          .also { extraLocationFeatures.add(it) }
      }
    }

    if (extraLocationFeatures.isNotEmpty()) {
      match = match.copy(
        skippedFeatures = extraLocationFeatures
      )
    }

    return match
  }

  fun calculatePlumb(feature: GeoJsonFeature, rawLocation: Location): PlumbLocation? {
    val waypoints = feature.joinedCoordinates().map {
      rawLocation.copy(
        latitude = it.latitude,
        longitude = it.longitude,
        altitude = it.altitude
      )
    }
    return calculatePlumb(waypoints, rawLocation)
  }

  /**
   * Helper method to convert [ApiLocation]s into android [Location]s and call [calculatePlumb].
   *
   * @param locations the locations for the line, i.e. feature
   * @param rawLocation the location to do the calculation on
   * @return the plumb location
   */
  fun calculatePlumb(locations: List<ApiLocation>, rawLocation: ApiLocation): PlumbLocation? {
    return calculatePlumb(
      locations.map { it.asLocation() },
      rawLocation.asLocation()
    )
  }

  /**
   * Calculates the location on the given feature's line (lines, polygon coordinates) that is
   * nearest to the given location.
   *
   * @param locations the locations for the line, i.e. feature
   * @param rawLocation the location to do the calculation on
   * @return the plumb location
   */
  fun calculatePlumb(locations: List<Location>, rawLocation: Location): PlumbLocation? {
    var minDistance = Float.MAX_VALUE
    var plumbLocation: Location? = null
    var plumbLocationIndex = 0

    if (locations.size > 1) {
      // Every segment is checked, and the closest foot point wins. The index is the segment's
      // start coordinate; a tie keeps the earlier segment.
      for (i in 0 until locations.size - 1) {
        val l = calculatePlumb(rawLocation, locations[i], locations[i + 1])
        val relatedDistance = rawLocation.distanceTo(l)
        if (relatedDistance < minDistance) {
          minDistance = relatedDistance
          plumbLocation = l
          plumbLocationIndex = i
        }
      }
    } else if (locations.size == 1) {
      // A single coordinate is matched directly, with index 0.
      plumbLocation = locations[0]
      minDistance = rawLocation.distanceTo(plumbLocation)
    }

    if (plumbLocation != null) {
      return PlumbLocation(plumbLocationIndex, minDistance, plumbLocation)
    }

    // An empty coordinate list yields null, and such a feature gives no candidate.
    return null
  }

  /**
   * Calculates the location on the given line (a-b) that is nearest to the given location q.
   *
   * @param rawLocation the location q
   * @param lineStart the location a
   * @param lineEnd the location b
   * @return the location on a-b closest to q
   */
  private fun calculatePlumb(rawLocation: Location, lineStart: Location, lineEnd: Location): Location {
    // Projection factor r of the raw point onto segment a-b, in degrees scaled by 1e6 and treated
    // as planar x/y: 0 is at a, 1 is at b. Latitude and longitude are not weighted against each
    // other, so away from the equator the foot point drifts slightly from the true metric nearest
    // point. With a zero-length segment the divisor is 0, which is why the guard below returns
    // before r is used.
    val r = ((rawLocation.latitude * 1e6 - lineStart.latitude * 1e6) * (lineEnd.latitude * 1e6 - lineStart.latitude * 1e6)
      + (rawLocation.longitude * 1e6 - lineStart.longitude * 1e6) * (lineEnd.longitude * 1e6 - lineStart.longitude * 1e6)) /
      ((lineStart.latitude * 1e6 - lineEnd.latitude * 1e6).pow(2.0) + (lineStart.longitude * 1e6 - lineEnd.longitude * 1e6).pow(2.0))

    // Degenerate segments (identical or under 1 m apart) collapse to their start point so r is
    // never applied after a division by zero.
    if ((lineStart.latitude * 1e6 - lineEnd.latitude * 1e6).pow(2.0) + (lineStart.longitude * 1e6 - lineEnd.longitude * 1e6).pow(2.0) == 0.0
      || lineStart.distanceTo(lineEnd) < 1f
    ) {
      return lineStart
    }

    // r outside [0..1] means the perpendicular foot lies beyond the segment, so it is clamped to
    // the nearer end point.
    return if (r < 0) {
      lineStart
    } else if (r > 1) {
      lineEnd
    } else {
      // Copying rawLocation keeps its time, speed, bearing and accuracy on the matched point; only
      // the position is interpolated. For r = 0.25 the result is a quarter of the way from a to b.
      Location(rawLocation).apply {
        latitude = lineStart.latitude + (lineEnd.latitude - lineStart.latitude) * r
        longitude = lineStart.longitude + (lineEnd.longitude - lineStart.longitude) * r
        altitude = lineStart.altitude + (lineEnd.altitude - lineStart.altitude) * r
      }
    }
  }

  /**
   * Calculates when a wrong direction occurs.
   *
   * @param newMatch the current match
   * @param previousMatch the previous match
   * @return the epoch time or null if never
   */
  private fun calculateWrongDirectionSinceMillis(
    featureCollection: GeoJsonFeatureCollection,
    newMatch: LocationMatch,
    previousMatch: LocationMatch?
  ): Long? {

    // Direction is judged only when both this and the previous match are on route, so leaving the
    // route resets the wrong-direction timer.
    if (previousMatch == null || !newMatch.onRoute || !previousMatch.onRoute) {
      return null
    }

    if (!newMatch.matchedLocation.hasBearing()) {
      // Bearing is out of the question
      return null
    }

    // Below 1 m/s the bearing is too noisy to judge, so no wrong direction is reported while
    // standing still or crawling.
    if (!newMatch.matchedLocation.hasSpeed() || newMatch.matchedLocation.speed < 1.0) {
      // Bearing check is only valid if we are actually "moving"
      return null
    }

    // Compare the bearing towards the next route location with the current bearing
    val nextLocation = findNextLocation(featureCollection, newMatch)
    if (nextLocation == null) {
      return null
    }

    // A difference above 135 degrees between the route's direction and the travel bearing counts
    // as wrong direction. The first wrong-direction time is kept from the previous match so the
    // duration keeps growing while the state lasts.
    return if (kotlin.math.abs(trueNorthBearing((newMatch.matchedLocation.bearingTo(nextLocation.asLocation()).toInt() - newMatch.matchedLocation.getTrueNorthBearing().toInt()).toFloat())) > NavigationUtils.MIN_ANGLE_TO_BE_CONSIDERED_WRONG_DIRECTION) {
      // Wrong direction, grab the `since` value from the past match if possible, or set a new one now
      previousMatch.wrongDirectionSinceMillis ?: System.currentTimeMillis()
    } else {
      // Looks ok to me
      null
    }
  }

  /**
   * Determine next route location, used to obtain direction flow of the route.
   *
   * @param currentMatch a good candidate containing the [Location] of route matched to.
   *
   * @return the determined next route location or null
   */
  private fun findNextLocation(featureCollection: GeoJsonFeatureCollection, currentMatch: LocationMatch): ApiLocation? {
    val currentLocationIndex = currentMatch.locationIndex ?: return null
    val currentFeatureIndex = currentMatch.featureIndex ?: return null

    // Converts the per-feature index into an index over all joined coordinates. Example: features
    // with 4 and 6 coordinates and a match at feature 1, index 2 gives 4 + 2 = 6.
    val currentLocationIndexTotal = if (currentFeatureIndex > 0) {
      // Sum up the location indices: Current feature coordinate indices + all the previous coordinate counts
      currentLocationIndex + (0 until currentFeatureIndex).sumOf { featureCollection.features[it].joinedCoordinates().size }
    } else {
      // Simple add-up
      currentLocationIndex
    }

    val allLocations = featureCollection.joinedCoordinates()
    // Number of route coordinates after the current one. Zero or less means the match is at the
    // last coordinate and there is no direction to compare against.
    val traveledDistance = allLocations.size - currentLocationIndexTotal - 1

    if (traveledDistance <= 0) {
      return null
    }

    // Coordinates equal to the matched position are skipped, since bearingTo a point at distance 0
    // gives no usable direction.
    return allLocations.takeLast(traveledDistance).firstOrNull {
      it.asLocation().distanceTo(currentMatch.matchedLocation) > 0
    }
  }

  /**
   * Normalizes any bearing into the range -180..180. Example: 270 becomes -90 and -200 becomes
   * 160.
   */
  fun trueNorthBearing(bearing: Float): Float {
    var bearing = bearing
    while (bearing < -180.0f) bearing += 360.0f
    while (bearing > 180.0f) bearing -= 360.0f
    return bearing
  }

  private class MatchCandidate(
    val featureIndex: Int,
    val plumbLocation: PlumbLocation
  )

  class PlumbLocation(
    val index: Int,
    val distance: Float,
    val location: Location
  )

}
