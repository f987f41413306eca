/*
 * Models a latitude/longitude rectangle held as its south-west and north-east corners, with the
 * other two corners derived from them. The four-number constructor sorts its inputs with min and
 * max, so argument order does not matter. The corner constructor stores the points as given.
 * aroundPoint and expand move corners along the diagonals with GeoPoint.destination.
 */
package com.zendelix.geo2;

import java.io.Serializable;

public class BoundingBox2 implements Serializable
{
	private GeoPoint southWest = null;
	private GeoPoint northEast = null;

	public BoundingBox2(double lat1, double lon1, double lat2, double lon2) {

		this.southWest = new FixedGeoPoint(Math.min(lat1, lat2), Math.min(lon1, lon2));
		this.northEast = new FixedGeoPoint(Math.max(lat2, lat1), Math.max(lon2, lon1));
	}

	public BoundingBox2(GeoPoint southWest, GeoPoint northEast) {

		this.southWest = southWest;
		this.northEast = northEast;
	}

	/**
	 * Moving √2·d at 225° and at 45° puts each corner about d south and west, or north and east,
	 * of the point. For d=1000, each corner lies 1414.2 m away, and the sides are roughly 2 km.
	 */
	public static BoundingBox2 aroundPoint(GeoPoint point, double distance) {

		GeoPoint sw = point.destination(Math.toRadians(225), Math.sqrt(2) * distance);
		GeoPoint ne = point.destination(Math.toRadians(45), distance * Math.sqrt(2));
		return new BoundingBox2(sw, ne);
	}

	public static BoundingBox2 aroundCoordinates(double latitude, double longitude, double distance) {

		GeoPoint point = new FixedGeoPoint(latitude, longitude);
		return aroundPoint(point, distance);
	}

	public GeoPoint southEast() {

		return new FixedGeoPoint(southWest.getLatitude(), northEast.getLongitude());
	}

	public GeoPoint northWest() {

		return new FixedGeoPoint(northEast.getLatitude(), southWest.getLongitude());
	}

	public GeoPoint southWest() {

		return southWest;
	}

	public GeoPoint northEast() {

		return northEast;
	}

	public double minLongitude() {

		return Math.min(northWest().getLongitude(), southWest().getLongitude());
	}

	public double maxLongitude() {

		return Math.max(northEast().getLongitude(), southEast().getLongitude());
	}

	public double maxLatitude() {

		return Math.max(northEast().getLatitude(), northWest().getLatitude());
	}

	public double minLatitude() {

		return Math.min(southEast().getLatitude(), southWest().getLatitude());
	}

	/**
	 * Edges are inclusive. Longitude does not wrap at ±180, so a box whose south-west longitude
	 * exceeds its north-east longitude contains no point.
	 */
	public boolean contains(double latitude, double longitude) {

		return (longitude >= minLongitude() && longitude <= maxLongitude() && latitude >= minLatitude() && latitude <= maxLatitude());
	}

	/**
	 * Returns a new box grown by about the given meters on every side; this box is left unchanged.
	 */
	public BoundingBox2 expand(double meters) {

		GeoPoint ne = northEast.destination(Math.toRadians(45), Math.sqrt(2) * meters);
		GeoPoint sw = southWest.destination(Math.toRadians(225), meters * Math.sqrt(2));
		return new BoundingBox2(sw, ne);
	}

	public String toString() {

		return "SW: " + southWest.toString() + "    NE: " + northEast.toString();
	}
}
