package com.zendelix.navigation

import android.app.Application
import android.location.Location
import com.zendelix.datacollector.LocationHolder
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.showcase.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteMatcherTest {

    /** A straight route of about 1.1 km going north along 12° east. */
    private val route: GeoJson = ObjectMappers.getSharedMapper().readValue(
        """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},
           "geometry":{"type":"LineString","coordinates":[[12.0,47.0,500],[12.0,47.005,500],[12.0,47.01,500]]}}]}""",
        GeoJson::class.java
    )

    private fun location(latitude: Double, longitude: Double) = Location("gps").apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
    }

    @Test
    fun aLocationOnTheLineMatchesAndOneFarAwayDoesNot() {
        val matcher = RouteMatcher(route)

        val onRoute = matcher.match(location(47.004, 12.0))!!
        assertTrue(onRoute.onRoute)
        assertEquals(0f, onRoute.distanceToRoute, 1f)
        assertEquals(47.004, onRoute.matchedLocation.latitude, 1e-4)

        val offRoute = matcher.match(location(47.004, 12.02))!!
        assertFalse(offRoute.onRoute)
        assertTrue(offRoute.wasEverOnRouteBefore)
        assertEquals(1500f, offRoute.distanceToRoute, 100f)
    }

    /**
     * Going roughly south along a route that goes roughly south is the right direction, though the route's bearing
     * (about -176°) and the travel bearing (178°) lie on either side of ±180°.
     */
    @Test
    fun goingSouthAlongARouteGoingSouthIsNotTheWrongDirection() {
        val southRoute: GeoJson = ObjectMappers.getSharedMapper().readValue(
            """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},
               "geometry":{"type":"LineString","coordinates":[[12.0,47.01,500],[11.9995,47.005,500],[11.999,47.0,500]]}}]}""",
            GeoJson::class.java
        )
        val matcher = RouteMatcher(southRoute)
        for (latitude in listOf(47.008, 47.007)) {
            matcher.match(location(latitude, 12.0 - (47.01 - latitude) * 0.1).apply {
                bearing = 178f
                speed = 2f
            })
        }

        val match = matcher.locationMatch!!
        assertTrue(match.onRoute)
        assertEquals(null, match.wrongDirectionSinceMillis)
    }

    /**
     * The listeners of a route course manager hear only of a real change of the route: an empty route set again is
     * none (the recorder cleared its template on each such call, which set the empty route again, without end).
     */
    @Test
    fun onlyARealChangeOfTheRouteIsTold() {
        StartApp.newSingletons()
        val manager = RouteCourseManager(RuntimeEnvironment.getApplication(), false, false, LocationHolder())
        val told = mutableListOf<GeoJson?>()
        manager.registerListener(object : RouteCourseManager.Listener {
            override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
                told.add(newRoute)
            }

            override fun onRouteCourseUpdated(routeCourse: RouteCourse) {}
        })
        val matcher = RouteMatcher(route)

        manager.setRouteMatcher(null)
        manager.setRouteMatcher(matcher)
        manager.setRouteMatcher(null)
        manager.setRouteMatcher(null)

        assertEquals(listOf(matcher.route, null), told)
    }
}
