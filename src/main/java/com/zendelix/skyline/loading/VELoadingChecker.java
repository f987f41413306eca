/*
 * Decides whether the view can start by first obtaining a location and then checking that
 * elevation and label tiles load around it. checkforErrors chains getGPS into the tile checks and
 * emits one list of problem tags. The list holds "gps" when no usable fix arrived, otherwise
 * "height" and/or "labels" for failed loads, and is empty when all is well. A position set through
 * enforcePosition replaces live location, both in getGPS and in the area checked. getGPS reads it
 * when checkforErrors is called, so it must be set before that call. LoadingMessages separately
 * supplies timed status texts.
 */
package com.zendelix.skyline.loading;

import android.content.Context;
import android.location.Location;

import androidx.core.util.Pair;

import com.zendelix.cache.ElevationService;
import com.zendelix.elevation.StoreStatus;
import com.zendelix.geo2.BoundingBox2;
import com.zendelix.geo2.FixedGeoPoint;
import com.zendelix.location2.LocationProvider;
import com.zendelix.location2.LocationUpdateInterval;
import com.zendelix.skyline.R;
import com.zendelix.skyline.main.VEMainActivity;
import com.zendelix.skyline.misc.CoordinateUtil;
import com.zendelix.tilecache.LabelTileManager;
import com.zendelix.util.Cancellable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VELoadingChecker {
    private Context mContext;
    /**
     * Set once a usable location reaches the tile checks and never reset; read through
     * hasReceivedGps.
     */
    private boolean mReceivedGPS = false;
    private Location mEnforceCoordinate = null;

    public VELoadingChecker(Context context) {
        mContext = context;
    }

    /**
     * Emits exactly one list, because getGPS yields one location and both branches below end in a
     * single item. The cancellable is passed on to both tile loads.
     */
    public Observable<List<String>> checkforErrors(final Cancellable cancellable) {

        return getGPS().flatMap(new Func1<Location, Observable<List<String>>>() {
            @Override
            public Observable<List<String>> call(Location location) {
                return checkWithLocation(location);
            }

            public Observable<List<String>> checkWithLocation(Location location) {
                // A null location means getGPS found no valid fix, failed, or completed without a
                // match. In that case only "gps" is reported and no tiles are checked.
                if (location == null) {
                    List<String> result = new ArrayList<>(1);
                    result.add("gps");
                    return Observable.just(result);
                }
                mReceivedGPS = true;
                // The enforced position is preferred here too, even when the emitted location came
                // from live updates.
                return checkForErrors(mEnforceCoordinate != null ? mEnforceCoordinate : location,
                                      VEMainActivity.RADIUS, cancellable);
            }
        });
    }

    public void enforcePosition(Location location) {
        mEnforceCoordinate = location;
    }


    /**
     * Both checks append to one shared list, each adding its tag on failure. An error in either
     * check counts as a failure instead of ending the stream. The two streams are merged and
     * last() keeps the final emission, by which time both have added their tags.
     */
    private Observable<List<String>> checkForErrors(final Location loc, int radius,
            final Cancellable cancellable) {
        BoundingBox2 bb = BoundingBox2.aroundPoint(
                new FixedGeoPoint(loc.getLatitude(), loc.getLongitude()), radius);

        final List<String> result = new ArrayList<>();
        return checkHeightTiles(bb, cancellable).onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable t) {
                return false;
            }
        }).map(new Func1<Boolean, List<String>>() {
            @Override
            public List<String> call(Boolean isOk) {
                if (!isOk) {
                    result.add("height");
                }
                return result;
            }
        }).mergeWith(checkLabelTiles(bb, cancellable).onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable t) {
                return false;
            }
        }).map(new Func1<Boolean, List<String>>() {
            @Override
            public List<String> call(Boolean isOk) {
                if (!isOk) {
                    result.add("labels");
                }
                return result;
            }
        })).last();

    }

    /**
     * Each progress pair from the elevation load counts as ok unless its status is error or
     * unavailable. Only failures are kept, so the result is false if any occurred and true
     * otherwise, including when the load emits nothing.
     */
    private Observable<Boolean> checkHeightTiles(BoundingBox2 bb, Cancellable cancellable) {
        return ElevationService.getInstance().loadArea(bb, cancellable).map(
                new Func1<Pair<StoreStatus, Double>, Boolean>() {
                    @Override
                    public Boolean call(Pair<StoreStatus, Double> p) {
                        return (p.first != StoreStatus.error && p.first != StoreStatus.unavailable);
                    }
                }).filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean b) {
                return !b;
            }
        }).lastOrDefault(true);
    }

    /**
     * Same rule as checkHeightTiles, applied to the label tile load.
     */
    private Observable<Boolean> checkLabelTiles(BoundingBox2 bb, Cancellable cancellable) {
        return LabelTileManager.getInstance().loadBounds(bb, cancellable).map(
                new Func1<Pair<StoreStatus, Double>, Boolean>() {
                    @Override
                    public Boolean call(Pair<StoreStatus, Double> p) {
                        return (p.first != StoreStatus.error && p.first != StoreStatus.unavailable);
                    }
                }).filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean b) {
                return !b;
            }
        }).lastOrDefault(true);
    }

    public boolean hasReceivedGps() {
        return mReceivedGPS;
    }

    /**
     * With an enforced position, emits it after one second. Otherwise merges the last known
     * location with live updates requested at interval 1000 and takes the first one that is
     * non-null, valid and accurate enough. An error, or completion without a match, becomes a
     * single null, delivered on the main thread.
     */
    public Observable<Location> getGPS() {
        if (mEnforceCoordinate != null) {
            return Observable.just(mEnforceCoordinate).delay(1000, TimeUnit.MILLISECONDS);
        }

        return Observable.just(LocationProvider.getInstance(mContext).getLastKnownLocation(-1))
                .mergeWith(
                        LocationProvider.getInstance(mContext).observe(new LocationUpdateInterval(1000)))
                .filter(new Func1<Location, Boolean>() {
                    @Override
                    public Boolean call(Location location) {
                        return
                                location != null
                                        && CoordinateUtil.isValid(location)
                                        && CoordinateUtil.isAccurateForVirtualEye(location, false);
                    }
                })
                .take(1)
                .onErrorReturn(new Func1<Throwable, Location>() {
                    @Override
                    public Location call(Throwable throwable) {
                        return null;
                    }
                })
                .defaultIfEmpty((Location) null)
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Emits four status strings on the main thread. Each delay shifts everything merged before it,
     * so locating_you appears at 3 s, loading_views at 6 s, downloading_data at 9 s and
     * skyline_loading at 15 s.
     */
    public Observable<String> LoadingMessages() {
        return
                Observable.just(mContext.getString(R.string.skyline_main_skyline_loading))
                        .delay(6, TimeUnit.SECONDS)
                        .mergeWith(Observable.just(mContext.getString(R.string.skyline_main_downloading_data)))
                        .delay(3, TimeUnit.SECONDS)
                        .mergeWith(Observable.just(mContext.getString(R.string.skyline_main_loading_views)))
                        .delay(3, TimeUnit.SECONDS)
                        .mergeWith(Observable.just(mContext.getString(R.string.skyline_main_locating_you)))
                        .delay(3, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread());
    }


}
