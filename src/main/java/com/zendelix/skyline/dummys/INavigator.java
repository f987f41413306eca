/*
 * Contract for a navigator: next target, remaining distance, and whether navigation is active.
 */
package com.zendelix.skyline.dummys;

import com.zendelix.location3.Place;

public interface INavigator {
	public Place getNextInterestingTarget();
	public double getDistanceToFinish();
	public boolean isNavigating();
}
