/*
 * Base point with lazily derived coordinates. Both getters call compute on first access while
 * computed is false, and subclasses must set latitude, longitude and computed there. Until then,
 * both fields are NaN.
 */
package com.zendelix.geo2;

import java.io.Serializable;

public abstract class GeoPoint implements Serializable, com.zendelix.geo.model.GeoPosition
{
	protected double latitude = Double.NaN;
	protected double longitude = Double.NaN;
	protected boolean computed = false;

	protected abstract void compute();

	public double getLatitude() {

		if (!computed) {
			compute();
		}
		return latitude;
	}

	public double getLongitude() {

		if (!computed) {
			compute();
		}
		return longitude;
	}

	/**
	 * Great-circle destination on a sphere of radius 6,371 km. The bearing is in radians clockwise
	 * from north, and the distance is in meters. Bearing 0 and 111195 m from the equator give
	 * ang≈0.01745 rad, about 1° north. The result's longitude is not normalized to ±180.
	 */
	public GeoPoint destination(double bearing, double distance) {

		double φ1 = Math.toRadians(getLatitude());
		double λ1 = Math.toRadians(getLongitude());
		double sφ1 = Math.sin(φ1);
		// angular distance on a sphere with the mean earth radius in meters
		double ang = distance / 6.371E06;
		double φ2 = Math.asin(sφ1 * Math.cos(ang) + Math.cos(φ1) * Math.sin(ang) * Math.cos(bearing));
		double λ2 = λ1 + Math.atan2(Math.sin(bearing) * Math.sin(ang) * Math.cos(φ1), Math.cos(ang) - sφ1 * Math.sin(φ2));
		return new FixedGeoPoint(Math.toDegrees(φ2), Math.toDegrees(λ2));
	}

	public String toString() {

		return "lat: " + getLatitude() + "; lon: " + getLongitude();
	}
}
