package com.zendelix.skyline.dummys;

/**
 * Navigator for a route; like DummyNavigator it never navigates, so it has no next target.
 */
public class DummyRouteNavigator extends DummyNavigator {
}
