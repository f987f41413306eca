/*
 * Implements INavigator with fixed answers: no target, zero distance to finish, never navigating.
 */
package com.zendelix.skyline.dummys;

import com.zendelix.location3.Place;

public class DummyNavigator implements INavigator {
	@Override
	public Place getNextInterestingTarget() {
		return null;
	}

	@Override
	public double getDistanceToFinish() {
		return 0;
	}

	@Override
	public boolean isNavigating() {
		return false;
	}
}
