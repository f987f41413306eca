/*
 * Stands in for a buddy-tracking service whose every query answers with nothing. Lookups give an
 * observable emitting one null, the list is empty, both flags are false, and the receive
 * observable completes without items.
 */
package com.zendelix.skyline.dummys;

import com.zendelix.location3.EmptyPlace;

import rx.Observable;

import java.util.ArrayList;
import java.util.Collection;

public class BuddyManager {

	/**
	 * Each call builds a new instance; no state is kept between calls.
	 */
	public static BuddyManager getInstance(){
		return new BuddyManager();
	}

	public Observable<EmptyPlace> getBuddyById(int id){
		return Observable.just(null);
	}

	public Collection<EmptyPlace> getBuddyList() {
		return new ArrayList<>();
	}


	public boolean isPeriodicRequestingBuddyPositions() {
		return false;
	}

	public boolean isBuddyLocateNowRequested() {
		return false;
	}


	public Observable<BuddyManager> getBuddyReceiveObservable() {
		return Observable.empty();
	};
}
