package com.zendelix.geo.model;

import com.zendelix.util.geo.GeoCoordinate;

/**
 * A position on the earth in degrees.
 */
public interface GeoPosition extends GeoCoordinate {
}
