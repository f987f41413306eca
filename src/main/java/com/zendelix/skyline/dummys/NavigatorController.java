/*
 * Reports that no navigation is running. The status observable completes at once, there is no
 * current object, and every call hands out a fresh DummyNavigator.
 */
package com.zendelix.skyline.dummys;

import com.zendelix.location3.Place;

import rx.Observable;

public class NavigatorController {

	public static NavigatorController getInstance(){
		return new NavigatorController();
	}

	public boolean isNavigating() {
		return false;
	}

	public Observable<Void> getStatusChangedObservable() {
		return Observable.empty();
	}

	public Place getCurrentNaviObject() {
		return null;
	}

	public INavigator getCurrentNavigator(){
		return new DummyNavigator();
	};
}
