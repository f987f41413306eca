/*
 * A GeoPoint whose coordinates are given at construction, so computed is set at once and compute
 * has nothing to derive.
 */
package com.zendelix.geo2;

public class FixedGeoPoint extends GeoPoint
{
	public FixedGeoPoint(double latitude, double longitude) {

		this.latitude = latitude;
		this.longitude = longitude;
		computed = true;
	}

	@Override
	protected void compute() {

		computed = true;
	}

	@Override
	public String toString() {

		return String.format("(%.12f, %.12f)", latitude, longitude);
	}
}
