package com.zendelix.skyline.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.math.vector.Vector3;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Where a place lands in the scene, seen from the user: the direction follows its bearing and its
 * height above or below the eye, and the length its distance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VESphericalMathsTest {

    private static Location at(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void placesNorthEastAndAboveGetTheirOwnAxes() {
        Location user = at(50.5, 13.0);
        Vector3 north = VESphericalMaths.getSpherical(user, at(50.51, 13.0), 800, 800);
        Vector3 east = VESphericalMaths.getSpherical(user, at(50.5, 13.014), 800, 800);
        Vector3 northHigher = VESphericalMaths.getSpherical(user, at(50.51, 13.0), 800, 1000);

        // about 1112 m north and 990 m east
        assertEquals(1112, north.length(), 5);
        assertEquals(990, east.length(), 5);
        // north and east are at right angles, both on the horizon
        assertEquals(0, north.dot(east) / north.length() / east.length(), 0.01);
        // a place 200 m higher moves off the horizon towards the other side of the up axis
        double up = northHigher.z - north.z;
        assertTrue(Math.abs(up) > 150);
        assertEquals(north.x, northHigher.x, 1);
        assertEquals(north.y, northHigher.y, 5);
    }
}
