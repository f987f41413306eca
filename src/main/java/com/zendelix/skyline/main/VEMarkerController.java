/*
 * Keeps a map of marker view models, one per visible place, built from a VEMarkers source and
 * refreshed as the user moves, buddies arrive or navigation changes. start() subscribes to
 * location, navigation and buddy streams. Each of these sets dirty flags and then calls
 * reloadIfNecessary, which refreshes the models and the details drawer and may start a waypoint
 * load or a full load. An AtomicBoolean keeps reloadIfNecessary from starting a load while another
 * holds it. Load results pass through addAndUpdateViewModels, which prunes, creates and updates
 * models and signals changes on a subject; getViewModels then places labels on a computation
 * thread for a given view direction. stop() drops the subscriptions, and start() may be called
 * again afterwards.
 */
package com.zendelix.skyline.main;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.cache.ElevationService;
import com.zendelix.geo2.BoundingBox2;
import com.zendelix.location2.LocationProvider;
import com.zendelix.location2.LocationUpdateInterval;
import com.zendelix.util.Cancellable;
import com.zendelix.location3.Marker2;
import com.zendelix.location3.Place;
import com.zendelix.location3.Route;
import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.BuddyManager;
import com.zendelix.skyline.dummys.DummyRouteNavigator;
import com.zendelix.skyline.dummys.INavigator;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.filter.LabelFilterChain;
import com.zendelix.skyline.main.filter.OcclusionLabelFilter;
import com.zendelix.skyline.main.filter.RadiusLabelFilter;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.CoordinateUtil;
import com.zendelix.skyline.misc.UnknownErrorDetailsDialog;

import rx.functions.Func1;
import rx.internal.util.SubscriptionList;
import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.Subscriber;
import rx.Subscription;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This Class is for controlling the VEMarkers.
 * It should be created from the activity that uses it.
 * It holds a markers object and converts them to Viewmodels that can directly be drawn to the screen.
 * Also takes care of reloading if position changes.
 */
@SuppressWarnings("deprecation")
public class VEMarkerController {
	/**
	 * Source of the visible places. It is given the radius and occlusion filter chain in the
	 * constructor.
	 */
	private VEMarkers mMarkers;
	private Activity mActivity;
	private BoundingBox2 mLoadedRect = null;
	private Location mUserPos = null;
	/**
	 * Ground elevation at mUserPos plus 1.8, used as the observer height. It is NaN until the
	 * first position arrives.
	 */
	private double mUserHeight = Double.NaN;
	/**
	 * Position used by the last full reload. A new full reload is requested once the user is more
	 * than 20 m from it, and setting it to null forces one on the next accepted location update.
	 */
	private Location mStickyUserPos = null;
	/**
	 * Once set by enforceUserPos, location updates no longer move the user. Nothing in this class
	 * sets it back to false.
	 */
	private boolean mEnforceUserPos = false;
	/**
	 * Hidden navigation target that is currently shown in the details activity, or null.
	 */
	private Place drawerTarget = null;

	public VEMarkerController(Activity activity) {
		mActivity = activity;
		mMarkers = new VEMarkers(activity);
		mMarkers.setFilterChain(createFilterChain());

		// Keys are ordered by toString(), so two places with equal strings share one entry. The
		// map is concurrent because it is written on computation threads while other callers read
		// its values.
		mViewModels =
				new ConcurrentSkipListMap<Place, VEBaseMarkerViewModel>(new Comparator<Place>() {
					@Override
					public int compare(Place lhs, Place rhs) {
						return lhs.toString().compareTo(rhs.toString());
					}
				});
	}

	private LabelFilterChain createFilterChain() {
		// Radius filtering runs first, then occlusion, in the order given to the chain.
		final RadiusLabelFilter rlf = new RadiusLabelFilter(VEMainActivity.RADIUS);
		final OcclusionLabelFilter olf = new OcclusionLabelFilter();

		return new LabelFilterChain(rlf, olf);
	}

	private boolean mLoadLabels = true;
	private boolean mLoadBuddys = true;
	/**
	 * Null means every label type is enabled; the map is created only when a type is first
	 * disabled.
	 */
	private HashMap<Integer, Boolean> mLoadLabelTypes = null;

	private boolean mLoadPOIs = true;

	private SubscriptionList mSubscriptions = new SubscriptionList();

	private PublishSubject<Boolean> mLoadedSubject = PublishSubject.create();
	/**
	 * Replay subject, so a caller that subscribes to start() late still sees earlier load
	 * completions.
	 */
	private ReplaySubject<Boolean> mLoadedEverythingSubject = ReplaySubject.create();
	private PublishSubject<Place> mDrawerSubject = PublishSubject.create();

	/**
	 * Stays -1 until the first full load completes.
	 */
	private long mLoadedTime = -1;
	/**
	 * reloadIfNecessary claims it with getAndSet(true), and each load releases it in onCompleted
	 * or onError.
	 */
	private AtomicBoolean mLoadingOngoing = new AtomicBoolean(false);

	private boolean mReloadNecessary = false;
	private boolean mReloadWaypointNecessary = false;
	private boolean mUpdateModelsNecessary = false;

	private boolean mHasSeenNetworkLabels = false;

	/**
	 * Set only on the first start() and kept across restarts.
	 */
	private long timeTostart = -1;

	/**
	 * Cancels any earlier subscriptions before subscribing again, so calling start() twice does
	 * not double the handlers. The returned stream is the replay subject; defaultIfEmpty(false)
	 * would emit only if the subject completed empty, and this class never completes it.
	 */
	public Observable<Boolean> start() {
		if(timeTostart == -1) {
			timeTostart = System.currentTimeMillis();
		}
		if(mSubscriptions != null) {
			mSubscriptions.unsubscribe();
		}
		mSubscriptions = new SubscriptionList();

		// The last known location is emitted first so a load can begin before the 1 s updates
		// arrive. Null, inaccurate and invalid fixes are dropped.
		final Subscription userLocChange =
				Observable.just(LocationProvider.getInstance(mActivity).getLastKnownLocation(-1L))
						.mergeWith(LocationProvider.getInstance(mActivity).observe(new LocationUpdateInterval(1000L)))
						.filter(new Func1<Location, Boolean>() {
							@Override
							public Boolean call(Location location) {
								if(location != null &&
										CoordinateUtil.isAccurateForVirtualEye(location, false) &&
										CoordinateUtil.isValid(location)) {
									return true;
								}
								return false;
							}
						})
						.observeOn(Schedulers.computation())
						.subscribe(new rx.functions.Action1<Location>() {
							public void call(Location pLocation) {

								if(!mEnforceUserPos) {
									// Moves of 3 m or less are ignored. For example, a fix 15 m
									// from the last full reload only updates model distances,
									// while one 25 m away also requests a reload.
									// reloadIfNecessary still runs either way, so pending flags
									// get a retry.
									if(mUserPos == null || mUserPos.distanceTo(pLocation) > 3) {

										mUserPos = pLocation;
										mUserHeight = ElevationService.getInstance().getElevation(mUserPos, true) + 1.8;

										mUpdateModelsNecessary = true;

										if(mStickyUserPos == null || mStickyUserPos.distanceTo(pLocation) > 20) {
											mReloadNecessary = true;
										}
									}

									reloadIfNecessary();
								}
							}
						});
		mSubscriptions.add(userLocChange);

		final Subscription navigationChange =
				NavigatorController.getInstance().getStatusChangedObservable().observeOn(Schedulers.computation())
						.subscribe(new rx.functions.Action1<Void>() {
							public void call(Void v) {

								// Only a navigation change that the markers report as affecting
								// the target causes a waypoint reload.
								if(mMarkers.isNavigationTargetReloadNecessary()) {
									mReloadWaypointNecessary = true;
								}

								reloadIfNecessary();
							}

						});
		mSubscriptions.add(navigationChange);

		final Subscription buddyChange =
				BuddyManager.getInstance().getBuddyReceiveObservable().observeOn(Schedulers.computation())
						.subscribe(new rx.functions.Action1<BuddyManager>() {
							public void call(BuddyManager pBuddyManager) {

								// Any buddy update requests a full reload.
								mReloadNecessary = true;

								reloadIfNecessary();
							}

						});
		mSubscriptions.add(buddyChange);

		return mLoadedEverythingSubject.defaultIfEmpty(false);
	}

	public void stop() {
		if(mSubscriptions != null) {
			mSubscriptions.unsubscribe();
		}
	}

	/**
	 * Models are refreshed first, then a waypoint load or a full load may start. If the waypoint
	 * load claims the loading flag, mReloadNecessary stays set and the full load waits for the
	 * next trigger.
	 */
	private void reloadIfNecessary() {
		if(mUpdateModelsNecessary) {
			addAndUpdateViewModels(null);
			updateDrawer();
		}


		if(mReloadWaypointNecessary) {
			if(!mLoadingOngoing.getAndSet(true)) {
				updateRouteWaypoint();
			}
		}

		if(mReloadNecessary) {
			if(!mLoadingOngoing.getAndSet(true)) {
				updateEverything();
			}
		}
	}

	/**
	 * Pins the user position, which makes location updates ignored, and requests a full reload at
	 * once.
	 */
	public void enforceUserPos(Location pLocation) {
		mEnforceUserPos = true;
		mUserPos = pLocation;
		mUserHeight = ElevationService.getInstance().getElevation(mUserPos, true) + 1.8;

		mReloadNecessary = true;
		reloadIfNecessary();
	}

	public Location getEnforcedUserPos() {
		if(!mEnforceUserPos) {
			return null;
		}

		return mUserPos;
	}

	public Location getUserPos() {
		return mUserPos;
	}

	private void setLoadLabels(boolean pLoad) {
		if(mLoadLabels != pLoad) {
			mLoadLabels = pLoad;
		}
	}

	private boolean getLoadLabels() {
		return mLoadLabels;
	}

	/**
	 * Enabling a type while the map is null changes nothing, since null already means all types
	 * are on. Labels load at all if any of types 0 to 2 is unset or true: with all three disabled,
	 * mLoadLabels becomes false, and re-enabling type 1 makes it true. The change takes effect at
	 * the next full reload.
	 */
	public void setLoadLabelType(int pType, boolean pLoad) {
		if(mLoadLabelTypes == null && pLoad) {
			return;
		}

		if(mLoadLabelTypes == null) {
			mLoadLabelTypes = new HashMap<Integer, Boolean>();
		}
		mLoadLabelTypes.put(pType, pLoad);
		boolean load = false;
		for(int i = 0; i < 3; i++) {
			if(mLoadLabelTypes.get(i) == null || mLoadLabelTypes.get(i)) {
				load = true;
			}
		}
		setLoadLabels(load);
	}

	/**
	 * Types with no entry count as enabled.
	 */
	public boolean getLoadLabelType(int pType) {
		if(mLoadLabelTypes == null) {
			return true;
		}

		if(mLoadLabelTypes.get(pType) == null) {
			return true;
		} else {
			return mLoadLabelTypes.get(pType);
		}
	}


	/**
	 * Clearing the sticky position makes the next location update that passes the 3 m check start
	 * a full reload with the new setting.
	 */
	public void setLoadPOIs(boolean pLoad) {
		if(mLoadPOIs != pLoad) {
			mLoadPOIs = pLoad;
			mStickyUserPos = null;
		}
	}

	public boolean getLoadPOIs() {
		return mLoadPOIs;
	}

	public boolean getLoadBuddys() {
		return mLoadBuddys;
	}

	public void setLoadBuddys(boolean pLoad) {
		if(mLoadBuddys != pLoad) {
			mStickyUserPos = null;
			mLoadBuddys = pLoad;
		}
	}

	public boolean hasSeenNetworkLabels() {
		return mHasSeenNetworkLabels;
	}

	public boolean hasLoaded() {
		return mLoadedTime > 0;
	}

	public boolean loadingStarted() {
		return timeTostart > 0;
	}


	ConcurrentSkipListMap<Place, VEBaseMarkerViewModel> mViewModels;

	public Collection<VEBaseMarkerViewModel> getViewModels() {
		return mViewModels.values();
	}

	public Observable<Pair<Double, Collection<VEBaseMarkerViewModel>>> getViewModels(double pAzi,
	                                                                          double pElev,
	                                                                          double pVert,
	                                                                          double pSpread,
	                                                                          Cancellable cancellable) {
		// Placement is computed from the current models for the given azimuth, elevation, vertical
		// and spread values, and the result arrives asynchronously.
		final VELabelPlacement placement = new VELabelPlacement(mViewModels.values(),
				pAzi,
				pElev,
				pVert,
				pSpread);

		return placeLabels(placement, cancellable);
	}

	public void reload() {
		updateEverything();
	}


	/**
	 * With no position yet, the method releases the loading flag and returns so a later trigger
	 * can retry. It sets the flag itself because reload() calls it without claiming the flag. The
	 * dirty flag is cleared before loading, so events that arrive during the load request another
	 * one.
	 */
	private void updateEverything() {
		if(mUserPos == null) {
			mLoadingOngoing.set(false);
			return;
		}

		mReloadNecessary = false;

		mLoadingOngoing.set(true);

		mMarkers.setUserPos(mUserPos, VEMainActivity.RADIUS);
		mStickyUserPos = mUserPos;
		mMarkers.setWhatToLoad(mLoadLabels, mLoadLabelTypes, mLoadPOIs, mLoadBuddys);
		// The 200 ms debounce collapses bursts of marker updates, so models are rebuilt only after
		// the stream has been quiet for that long.
		mMarkers.update().debounce(200L, TimeUnit.MILLISECONDS).observeOn(Schedulers.computation()).subscribe(new Subscriber<Object>() {
			@Override
			public void onCompleted() {
				// A nonzero time makes hasLoaded() true, and the replay subject tells start()
				// subscribers that a load finished.
				mLoadedTime = System.currentTimeMillis();
				mLoadingOngoing.set(false);
				mLoadedEverythingSubject.onNext(true);
			}

			@Override
			public void onError(Throwable e) {
				mLoadingOngoing.set(false);
				UnknownErrorDetailsDialog.show(mActivity, e);
			}

			@Override
			public void onNext(Object o) {

				if(addAndUpdateViewModels(mMarkers.getVisibleObjects())) {
					mLoadedSubject.onNext(true);
				}
			}
		});
	}

	/**
	 * Follows the same guard as updateEverything, but the models are rebuilt only once, on
	 * completion; intermediate items are ignored.
	 */
	private void updateRouteWaypoint() {
		if(mUserPos == null) {
			mLoadingOngoing.set(false);
			return;
		}

		mReloadWaypointNecessary = false;

		mLoadingOngoing.set(true);

		mMarkers.updateNaviWaypoint()
				.debounce(200L, TimeUnit.MILLISECONDS)
				.observeOn(Schedulers.computation())
				.subscribe(new Subscriber<Object>() {
					@Override
					public void onCompleted() {
						boolean change = addAndUpdateViewModels(mMarkers.getVisibleObjects());

						if(change) {
							mLoadedSubject.onNext(true);
						}

						mLoadingOngoing.set(false);
					}

					@Override
					public void onError(Throwable e) {
						mLoadingOngoing.set(false);
						UnknownErrorDetailsDialog.show(mActivity, e);
					}

					@Override
					public void onNext(Object o) {
					}
				});
	}

	/**
	 * Opens the details screen for the navigation target when the user is within the arrival alarm
	 * distance and the target is hidden. On a route with a DummyRouteNavigator, the next
	 * interesting target is used instead. With a 50 m threshold, 40 m opens the screen, 60 m
	 * closes it, and exactly 50 m leaves the state unchanged.
	 */
	private void updateDrawer() {
		if(mUserPos == null) {
			return;
		}

		final NavigatorController controller = NavigatorController.getInstance();

		Place navigationTarget = null;

		if(controller.isNavigating()) {
			INavigator pNavigator = controller.getCurrentNavigator();
			navigationTarget = controller.getCurrentNaviObject();

			if(navigationTarget instanceof Route && pNavigator instanceof DummyRouteNavigator) {
				DummyRouteNavigator routeNav = (DummyRouteNavigator) pNavigator;
				navigationTarget = routeNav.getNextInterestingTarget();
			}
		}

		if(navigationTarget == null) {
			return;
		}

		// The arrival distance is the user's arrival alarm distance.
		int threshold = UserSettings.getInstance().getArrivalAlarmDistance();

		if(mUserPos.distanceTo(navigationTarget.getLocation()) < threshold && navigationTarget.isHidden()) {
			// When a different target (by label) takes over, the open details screen is closed
			// first.
			if(drawerTarget != null && !navigationTarget.getLabel().equals(drawerTarget.getLabel())) {
				VEMarkerDetailsActivity.setClosed();
			}

			drawerTarget = navigationTarget;

			// The screen is not opened while a details screen is already open or while the loading
			// view is visible.
			if(!VEMarkerDetailsActivity.isOpen() &&
					mActivity.findViewById(R.id.loading_wrapper).getVisibility() == View.GONE) {

				final Intent intent = VEMarkerDetailsActivity.createIntent(mActivity, navigationTarget);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivityForResult(intent, 110);
				mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

		} else if(drawerTarget != null && mUserPos.distanceTo(drawerTarget.getLocation()) > threshold) {
			drawerTarget = null;
			if(VEMarkerDetailsActivity.isOpen()) {
				VEMarkerDetailsActivity.setClosed();
			}
		}

		// Emits on every call that reaches this point, including null when no target is held.
		mDrawerSubject.onNext(drawerTarget);

	}


	/**
	 * @return True when a view model was added or changed
	 */
	private boolean addAndUpdateViewModels(Collection<Place> pObjects) {
		// The flag is cleared at the start, so a request made while this runs is not lost.
		mUpdateModelsNecessary = false;

		boolean change = false;

		// Local copies keep a concurrent location change from mixing two positions within one
		// pass.
		double userHeight = mUserHeight;
		final Location userLoc = mUserPos;

		final org.rajawali3d.math.vector.Vector3 userEcef = VESphericalMaths.latLonToEcef(userLoc.getLatitude(), userLoc.getLongitude(), userHeight);

		//prune
		if(pObjects != null) {
			// Pruning happens only when a collection is passed. A null argument, as from
			// reloadIfNecessary, just refreshes positions.
			Iterator<Place> it = mViewModels.keySet().iterator();
			while(it.hasNext()) {
				final Place p = it.next();
				if(!pObjects.contains(p)) {
					it.remove();
				}
			}
		}

		if(pObjects != null && !pObjects.isEmpty()) {

			for(final Place place : pObjects) {

				VEBaseMarkerViewModel viewModel;

				if((viewModel = mViewModels.get(place)) == null) {
					// New models get the current position before they are inserted, and they are
					// updated again in the loop below.
					viewModel = VEBaseMarkerViewModel.create(mActivity, place);
					viewModel.updateUserPos(userLoc, userEcef, userHeight);
					mViewModels.put(place, viewModel);
					change = true;
				}
			}

		}

		if(mViewModels != null) {
			// update all models each time...
			for(final Map.Entry<Place, VEBaseMarkerViewModel> entry : mViewModels.entrySet()) {

				if(entry.getValue().updateUserPos(userLoc, userEcef, userHeight)) {
					change = true;
				}

				// Set once any Marker2 model has a map altitude, and never reset in this class.
				if ( entry.getKey() instanceof Marker2 && ! Double.isNaN( entry.getValue().mapAltitude ) )
					mHasSeenNetworkLabels = true;
			}
		}

		if(change) {
			mLoadedSubject.onNext(true);
		}

		return change;
	}

	/**
	 * Keeps a place if any of the lists contains it, holding each list's lock while checking it.
	 */
	private boolean removeViewModels(List<Collection<Place>> pObjects) {
		boolean changes = false;

		if(mViewModels != null) {

			Iterator<Place> it;
			it = mViewModels.keySet().iterator();

			while(it.hasNext()) {

				Place place = it.next();

				boolean newContains = false;

				for(Collection<Place> list : pObjects) {
					synchronized(list) {
						if(list.contains(place)) {
							newContains = true;
						}
					}
				}

				if(!newContains) {
					it.remove();
					changes = true;
				}
			}

		}

		return changes;
	}

	private void clearViewModels() {
		mViewModels.clear();
	}

	public Observable<Object> getUpdatedObservable() {
		// Merges this controller's change signals with the marker source's own update signals.
		return mLoadedSubject.asObservable().cast(Object.class).mergeWith(mMarkers.getUpdatedObservable());
	}

	private Observable<Pair<Double, Collection<VEBaseMarkerViewModel>>> placeLabels(final VELabelPlacement pPlacement,
	                                                                          final Cancellable cancellable) {
		return Observable
				.just(pPlacement)
				.observeOn(Schedulers.computation())
				.map(new Func1<VELabelPlacement, Pair<Double, Collection<VEBaseMarkerViewModel>>>() {
					@Override
					public Pair<Double, Collection<VEBaseMarkerViewModel>> call(VELabelPlacement labelPlacement) {
						// A caller that is already cancelled gets null instead of a pair.
						// Otherwise the cancellable is passed on so calculate can check it.
						if(cancellable != null && cancellable.isCancelled()) {
							return null;
						}

						labelPlacement.calculate(cancellable);

						return new Pair<Double, Collection<VEBaseMarkerViewModel>>(labelPlacement.getCenterAngle(),
								labelPlacement.getResult());
					}
				});
	}

	public Observable<Place> getDrawerObservable() {
		// The 500 ms debounce hides quick target flips, and share() lets all subscribers use one
		// debounced subscription.
		return mDrawerSubject.asObservable().debounce(500L, TimeUnit.MILLISECONDS).share();
	}

	public Place getNavigationTarget() {
		return null;
	}
}
