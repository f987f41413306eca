/*
 * Route that stores no points: getPoints returns a new empty Vector on each call and the count is
 * 0; location, route and scorer are null.
 */
package com.zendelix.location3;

import android.location.Location;

import java.util.Vector;

public  class Route extends Place {
	public Route() {
		super();
	}
	public Vector<GeoPoint> getPoints() { 
		return new Vector<GeoPoint>();
	}
	@Override
	public Location getLocation() {
		return null;
	}
	@Override
	public Route getRoute() {
		return null;
	}
	public int getPointCount() {
		return 0;
	}
	public LocationScorer getScorer() { return null; }
}
