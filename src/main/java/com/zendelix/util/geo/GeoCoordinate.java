package com.zendelix.util.geo;

/**
 * A point given by latitude and longitude in degrees.
 */
public interface GeoCoordinate {
    double getLatitude();

    double getLongitude();
}
