/*
 * Place that carries a title, a description, a rank, a Location set by the caller and
 * integer-keyed numeric values; it has no route.
 */
package com.zendelix.location3;

import android.location.Location;

import java.util.HashMap;

public class Marker2 extends Place {
	private String title;
	private String description;
	private int rank = 0;
	/**
	 * Created on the first putValue call, so a marker with no values holds no map.
	 */
	private HashMap<Integer, Double> values = null; 
	private Location location = null;
	
	@Override
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return this.description;
	}
	public int getRank() { return rank;}
	public void setRank(int rank) { this.rank = rank; }
	
	public void putValue(int key, double value) {
		if (this.values == null) { this.values = new HashMap<Integer, Double>(); }
		this.values.put(key,value);
	}
	/**
	 * Returns NaN when there is no map and when the key is absent, so a stored NaN cannot be told
	 * apart from a missing value.
	 */
	public double getValue(int key) {
		if (this.values == null) { return Double.NaN; }
		if (this.values.get(key)==null) { return Double.NaN; }
		else { return this.values.get(key); }
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	@Override
	public Location getLocation() {
		return this.location;
	}
	@Override
	public Route getRoute() {
		return null;
	}
}
