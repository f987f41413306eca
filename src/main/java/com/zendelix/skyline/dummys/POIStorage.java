/*
 * Supplies places for a bounding box by passing back the caller's own collection. When the debug
 * option is on, debug points are added to it first. The box argument is not read.
 */
package com.zendelix.skyline.dummys;

import android.content.Context;

import com.zendelix.geo2.BoundingBox2;
import com.zendelix.location3.GeoPoint;
import com.zendelix.location3.Place;

import rx.Observable;
import rx.Subscriber;

import java.util.Collection;
import java.util.List;

public class POIStorage {

	public static POIStorage getInstance(){
		return new POIStorage();
	}

	public Observable<Collection<Place>> loadPoisInBounds(final Context context, BoundingBox2 boundingBox, final Collection<Place> places){

		// Nothing runs until subscription. Each subscription adds any non-empty debug point list
		// to the passed collection in place, then emits that same collection once and completes.
		return Observable.create(new Observable.OnSubscribe<Collection<Place>>() {
			@Override
			public void call(Subscriber<? super Collection<Place>> subscriber) {

				if (UserSettings.getInstance().isDebugOptionEnabled()) {
					List<GeoPoint> debugPois;
					debugPois = com.zendelix.skyline.debugsettings.DebugSettings.getInstance().getDebugPOI(context);
					if (debugPois != null && debugPois.size() > 0) {
						places.addAll(debugPois);
					}
				}
				subscriber.onNext(places);
				subscriber.onCompleted();
			}
		});
	}

}
