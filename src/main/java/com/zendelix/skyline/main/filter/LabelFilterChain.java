/*
 * Combines several filters into one. A place is filtered as soon as any member says so; members
 * are checked in the order given and the rest are skipped. The async variant runs the same check
 * on RxJava's computation scheduler and emits a single result.
 */
package com.zendelix.skyline.main.filter;

import android.location.Location;

import com.zendelix.location3.Place;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import java.util.ArrayList;

public class LabelFilterChain implements LabelFilter {

    private ArrayList<LabelFilter> mFilters = new ArrayList<>();

    public LabelFilterChain(LabelFilter... filters) {
        for (LabelFilter filter : filters) {
            mFilters.add(filter);
        }
    }

    @Override
    public boolean isFiltered(final Location currentPos, final Place vrObject) {
        if (mFilters == null) return false;
        // An empty chain returns false, so nothing is filtered.
        for (final LabelFilter filter : mFilters) {
            if (filter.isFiltered(currentPos, vrObject)) {
                return true;
            }
        }
        return false;
    }

    public Observable<Boolean> isFilteredAsync(final Location currentPos, final Place vrObject) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Evaluated lazily on each subscription rather than when isFilteredAsync is
                // called; it emits exactly one value and then completes.
                subscriber.onNext(isFiltered(currentPos, vrObject));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation());
    }
}
