/*
 * Place that holds a latitude and longitude, which Gson maps from the "latitude" and "longitude"
 * keys; it has no route.
 */
package com.zendelix.location3;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Point with latitude and longitude, used by Route.
 */
public class GeoPoint extends Place implements Serializable{
	/**
	 * Returns -1 for any input.
	 */
	public static int indexOf(String pointIndex) {
		return -1;	
	}
	@SerializedName("latitude")   private double latitude;
	@SerializedName("longitude")   private double longitude;
	/**
	 * Builds a new Location on each call, so a caller can change the result without altering this
	 * point.
	 */
	@Override
	public Location getLocation() {
		Location answer = new Location("");
		answer.setLatitude(latitude);
		answer.setLongitude(longitude);
		return answer;
	}
	@Override
	public Route getRoute() {
		return null;
	}
}
