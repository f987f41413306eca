/*
 * Shared GeoProjection constructed with zero, created on the first getInstance call and reused
 * afterwards.
 */
package com.zendelix.geo2;

public class GeoSystem extends GeoProjection
{
	private static GeoSystem instance;


	public GeoSystem() {
		super((short) 0);
	}

	public static GeoSystem getInstance() {

		if (instance == null) {
			instance = new GeoSystem();
		}
		return instance;
	}
}
