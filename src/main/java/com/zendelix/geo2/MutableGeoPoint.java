/*
 * A latitude/longitude pair with public fields that is changed in place, unlike the immutable
 * GeoPoint subclasses.
 */
package com.zendelix.geo2;

public class MutableGeoPoint
{
	public double latitude;
	public double longitude;

	public MutableGeoPoint() {
		this(0, 0);
	}

	public MutableGeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setCoordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Uses the same great-circle formula as GeoPoint.destination but with a radius of 6,378.1 km.
	 * The same distance therefore gives an angle about 0.11% smaller (6378.1/6371≈1.0011). Bearing
	 * is in radians, and longitude is not wrapped.
	 */
	public void offset(double bearing, double distanceMeters) {

		double φ1 = Math.toRadians(latitude);
		double λ1 = Math.toRadians(longitude);
		double sφ1 = Math.sin(φ1);
		// angular distance on a sphere with the equatorial earth radius in meters
		double ang = distanceMeters / 6.3781E06;
		double φ2 = Math.asin(sφ1 * Math.cos(ang) + Math.cos(φ1) * Math.sin(ang) * Math.cos(bearing));
		double λ2 = λ1 + Math.atan2(Math.sin(bearing) * Math.sin(ang) * Math.cos(φ1), Math.cos(ang) - sφ1 * Math.sin(φ2));
		latitude = Math.toDegrees(φ2);
		longitude = Math.toDegrees(λ2);
	}

	public String toString() {
		return String.format("(%.12f, %.12f)", latitude, longitude);
	}
}
