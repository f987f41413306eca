/*
 * Place that has no location or route, and always reports itself as valid and not deleted.
 */
package com.zendelix.location3;

import android.location.Location;

/**
 * Place without a location or route.
 */
public class EmptyPlace extends Place {
	public EmptyPlace() {	}
	@Override
	public Location getLocation() { return null;}
	@Override
	public Route getRoute() { return null; }
	
	public boolean isValid()   { return true; }
	public boolean isDeleted() { return false; }
}
