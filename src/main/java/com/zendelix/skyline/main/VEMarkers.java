/*
 * Keeps the places to show around the user: a pool of candidates near the user's position, and a
 * visible subset that passes a filter chain. update() first prunes the pool by bounds and load
 * flags. It then merges the POI, label, route-waypoint and buddy loaders, each followed by
 * updateVisible, which queues places on WorkQueue and drains it with four workers on the
 * computation scheduler. The pool, the visible list and the per-place status map are shared across
 * these threads, hence the concurrent collections and locks. setUserPos and setFilterChain have to
 * run before update, because loadBuddys reads the bounds and drainQueue calls the filter without
 * null checks.
 */
package com.zendelix.skyline.main;

import android.content.Context;
import android.location.Location;

import com.zendelix.geo2.BoundingBox2;
import com.zendelix.util.Cancellable;
import com.zendelix.tilecache.LabelTileManager;
import com.zendelix.location3.EmptyPlace;
import com.zendelix.location3.GeoPoint;
import com.zendelix.location3.Marker2;
import com.zendelix.location3.Place;
import com.zendelix.location3.Route;
import com.zendelix.skyline.dummys.BuddyManager;
import com.zendelix.skyline.dummys.DummyRouteNavigator;
import com.zendelix.skyline.dummys.INavigator;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.POIStorage;
import com.zendelix.skyline.main.filter.LabelFilterChain;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class VEMarkers {

	/**
	 * Set only by setUserPos; while it is null, removeUnwantedObjects treats every place as out of
	 * bounds and drops it.
	 */
	private BoundingBox2 mBounds = null;
	private Location mUserPos = null;
	private double mRadius = 0;

	private boolean mLoadLabels = true;
	/**
	 * Maps a label rank to whether it is loaded; only a rank mapped to false is pruned, so a
	 * missing rank or a true entry keeps the marker.
	 */
	private HashMap<Integer, Boolean> mLoadLabelTypes = new HashMap<Integer, Boolean>();
	private boolean mLoadPOIs = true;
	private boolean mLoadBuddys = true;

	/**
	 * Candidate pool, also handed to the POI and label loaders. The pruning pass, the loaders and
	 * the drain workers iterate it; ConcurrentLinkedQueue iterators do not throw when another
	 * thread changes the queue, but the queue allows duplicates, hence the contains checks before
	 * adds.
	 */
	private final Collection<Place> mAllObjects = new ConcurrentLinkedQueue<Place>();
	/**
	 * Places that passed the filter on their last evaluation; CopyOnWriteArrayList gives readers a
	 * stable snapshot while workers add and remove in batches.
	 */
	private final List<Place> mVisibleObjects = new CopyOnWriteArrayList<Place>();

	/**
	 * The route point last chosen by loadImportantRouteWaypoints, compared by identity in
	 * isNavigationTargetReloadNecessary.
	 */
	private Place mNavigationTarget = null;
	/**
	 * Per-place evaluation state; weak keys let entries vanish once a place is no longer
	 * referenced elsewhere, and every access locks the map because WeakHashMap is not thread-safe.
	 */
	private final WeakHashMap<Place, UpdateStatus> mUpdateStatus = new WeakHashMap<Place, UpdateStatus>();

	private LabelFilterChain mFilterChain = null;

	private WorkQueue mWorkQueue = new WorkQueue();
	private Context context;
		
	public VEMarkers(Context context) {
		this.context = context;
	}

	/**
	 * location must not be null; the box is rebuilt from it on each call, so the next update
	 * prunes against the new area.
	 */
	public void setUserPos(Location location, double radius) {
		mUserPos = location;
		mRadius = radius;
		mBounds = BoundingBox2.aroundCoordinates(location.getLatitude(), location.getLongitude(), radius);
	}

	public void setFilterChain(LabelFilterChain filterChain) {
		mFilterChain = filterChain;
	}

	/**
	 * The label-type map is stored by reference, so later changes the caller makes to it affect
	 * pruning.
	 */
	public void setWhatToLoad(boolean loadLabels, HashMap<Integer, Boolean> loadLabelTypes, boolean loadPOIs, boolean loadBuddys) {
		mLoadLabels = loadLabels;
		mLoadLabelTypes = loadLabelTypes;
		mLoadPOIs = loadPOIs;
		mLoadBuddys = loadBuddys;
	}

	/**
	 * Returns the live list itself, not a copy; iterating it walks a snapshot.
	 */
	public Collection<Place> getVisibleObjects() {
		return mVisibleObjects;
	}

	/**
	 * Nothing runs until the result is subscribed. concatWith subscribes to the merged loaders
	 * only after pruning completes, so this call's loaders never add to a pool still being pruned.
	 * Within the merge the loaders may interleave, and each loader's emission triggers its own
	 * visibility pass. Route waypoints are loaded regardless of the flags, and emitted items are
	 * nulls that only signal progress.
	 */
	public Observable<Object> update() {
		List<Observable<Object>> markerObservables = new ArrayList<Observable<Object>>();
		Func1<Object, Observable<Object>> afterLoadMapper = new Func1<Object, Observable<Object>>() {
            @Override
            public Observable<Object> call(Object result) {
				return updateVisible();
			}
		};
		if (mLoadPOIs)
			markerObservables.add(loadPois().flatMap(afterLoadMapper));
		if (mLoadLabels)
			markerObservables.add(loadLabels(mLoadLabelTypes).flatMap(afterLoadMapper));

		markerObservables.add(loadImportantRouteWaypoints().flatMap(afterLoadMapper));
		
		if (mLoadBuddys)
			markerObservables.add(loadBuddys().flatMap(afterLoadMapper));

		return removeUnwantedObjects().concatWith(Observable.merge(markerObservables));
	}

	
	/**
	 * Refreshes only the navigation waypoint and visibility, without pruning or reloading other
	 * places.
	 */
	public Observable<Object> updateNaviWaypoint() {
		Func1<Object, Observable<Object>> afterLoadMapper = new Func1<Object, Observable<Object>>() {
            @Override
            public Observable<Object> call(Object result) {
				return updateVisible();
			}
		};

		return loadImportantRouteWaypoints().flatMap(afterLoadMapper);
	}
	
	/**
	 * Removes markers from the list that are too far away.
	 */
	private Observable<Object> removeUnwantedObjects() {
		// Two passes: the first marks every place outside mBounds, the second marks places whose
		// kind is switched off. A place can be marked twice, which removeAll tolerates. Example: a
		// Marker2 of rank 3 is dropped when the map holds 3 -> false, and kept when it holds 3 ->
		// true or has no entry for 3.
		return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
				ArrayList<Place> toDelete = new ArrayList<Place>();

				for (Place place : mAllObjects) {
					if (mBounds != null && mBounds.contains(place.getLocation().getLatitude(),place.getLocation().getLongitude())) {
						continue;
					}
					toDelete.add(place);
				}
				
				for (Place place : mAllObjects) {
					if (place instanceof Marker2 ) {
						if (!mLoadLabels) {
							toDelete.add(place);
							continue;
						}
						else if (mLoadLabelTypes != null){
							if (mLoadLabelTypes.get(((Marker2)place).getRank()) !=null && !mLoadLabelTypes.get(((Marker2)place).getRank())) {
								toDelete.add(place);
								continue;
							}
						}
					}
					
					// GeoPoints with a route are route waypoints; they are exempt here and handled
					// by loadImportantRouteWaypoints.
					if (!mLoadPOIs && place instanceof GeoPoint && place.getRoute() == null) {
						toDelete.add(place);
					}

					if (!mLoadBuddys && place instanceof EmptyPlace) {
						toDelete.add(place);
					}
				}

				if (!toDelete.isEmpty())
					mAllObjects.removeAll(toDelete);

				// Runs on the computation scheduler; this single null and completion let
				// concatWith move on to the loaders.
				subscriber.onNext(null);
				subscriber.onCompleted();
			}
		}).cast(Object.class).subscribeOn(rx.schedulers.Schedulers.computation());
	}

	/**
	 * Drops visible places that left the pool, requests re-evaluation of the visible places and
	 * then of the whole pool, then drains the queue. Requests are deduplicated, so a place in both
	 * collections is queued once.
	 */
	private Observable<Object> updateVisible() {
		return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
            	
                ArrayList<Place> toRemove = null;
                for (Place visible : mVisibleObjects) {
                	if (!mAllObjects.contains(visible)) {
                		if (toRemove == null)
                			toRemove = new ArrayList<Place>();
                		toRemove.add(visible);
                	}
                }
                if (toRemove != null) {
                	mVisibleObjects.removeAll(toRemove);
                	// This extra emission also passes through the flatMap below, so a removal
                	// starts one more drain of the same shared queue; each queued place is still
                	// polled by just one worker.
                	subscriber.onNext(null);
                } 

				for (Place place : mVisibleObjects) {
					mWorkQueue.requestUpdate(place);
				}
				
				for (Place place : mAllObjects) {
					mWorkQueue.requestUpdate(place);
				}

				subscriber.onNext(null);
				subscriber.onCompleted();
			}
		}).flatMap(new Func1<Object, Observable<Object>>() {
            @Override
            public Observable<Object> call(Object result) {
				// A null cancellable means the drain runs until the queue is empty.
				return mWorkQueue.processQueue((Cancellable) null);
			}
		});
	}

	private Observable<Object> loadPois() {
		// The loader receives the pool and the current bounds; what it adds is decided there.
		return POIStorage.getInstance().loadPoisInBounds(context, mBounds, mAllObjects).cast(Object.class);
	}

	private Observable<Object> loadLabels(HashMap<Integer, Boolean> loadRanks) {
		return LabelTileManager.getInstance().loadMarkers(mAllObjects, mBounds,loadRanks, null).cast(Object.class);
	}

	/**
	 * Loads fake markers in VE showing buddy positions
	 */
	private Observable<Object> loadBuddys() {
		// No scheduler is set here, so this runs on whichever thread subscribes.
		return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
				Collection<EmptyPlace> buddyList = BuddyManager.getInstance().getBuddyList();
				if (buddyList != null) {
					for (EmptyPlace place : buddyList) {
						// A buddy is added only if it is not deleted, valid and inside the bounds. A
						// null mBounds would throw here.
						if (!place.isDeleted() && place.isValid() && mBounds.contains(place.getLocation().getLatitude(),place.getLocation().getLongitude()))
							if (!mAllObjects.contains(place))
								mAllObjects.add(place);
					}
				}

				subscriber.onNext(null);
				subscriber.onCompleted();
			}
		});
	}

	/**
	 * Loads the route points associated with a) the current navigation route if any and b) the next navigation point 
	 * to have it visible at all times
	 */
	private Observable<Object> loadImportantRouteWaypoints() {
		// Picks the target: the next interesting target for a DummyRouteNavigator, otherwise the
		// controller's current navi object; when not navigating it stays null.
		return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
            	
            	NavigatorController controller = NavigatorController.getInstance();
            	Place naviObject = null;
            	if (controller.isNavigating()) {
            		INavigator navigator = controller.getCurrentNavigator();
            		if (navigator instanceof DummyRouteNavigator)
            			naviObject = ((DummyRouteNavigator)navigator).getNextInterestingTarget();
            		else
            			naviObject = controller.getCurrentNaviObject();
            	}
            	
            	boolean foundIt = false;
            	// Keeps the chosen target by identity and removes every other route waypoint
            	// through the iterator. Example: with waypoints A and B in the pool and B as
            	// target, A is removed and B stays without being added again; when not navigating,
            	// both go.
            	for (Iterator<Place> iterator = mAllObjects.iterator(); iterator.hasNext();) {
            		Place marker = iterator.next();
        			if (marker instanceof GeoPoint && marker.getRoute() != null) {
        				// keep the current navigation target, remove all other route points
        				if (naviObject != null && naviObject == marker)
        					foundIt = true;
        				else 
        					iterator.remove();
        			}
	            }
            	
            	// Recorded even when null, and isNavigationTargetReloadNecessary compares against
            	// it.
            	mNavigationTarget = naviObject;
            	// if we have a new one and we have not found it above, add it
            	if (naviObject != null && !foundIt) {
        			mAllObjects.add(naviObject);
            	}

            	subscriber.onNext(null);
				subscriber.onCompleted();
			}
		});
	}

	// checks whether the current navigation target differs from the loaded one
	public boolean isNavigationTargetReloadNecessary() {
		// Compares by identity. When the navi object is a Route, the expected target is the
		// navigator's next interesting target, otherwise the navi object itself. When not
		// navigating, it is true only while a target is still loaded, so a finished navigation
		// triggers one more reload, which clears it.
		NavigatorController controller = NavigatorController.getInstance();
		Place naviObject = controller.getCurrentNaviObject();
		if (controller.isNavigating() && naviObject != null) {
			INavigator navigator = controller.getCurrentNavigator();
			if (naviObject instanceof Route) {
				return (mNavigationTarget == null || mNavigationTarget != navigator.getNextInterestingTarget());
			}
			return (mNavigationTarget == null || mNavigationTarget != naviObject);
		}
		return mNavigationTarget != null;
	}

	/**
	 * @return an observable that fires when any place is updated
	 */
	public Observable<Object> getUpdatedObservable() {
		// Subscribers receive only signals emitted after they subscribe; a signal is sent when a
		// drain adds visible places.
		return mWorkQueue.getUpdates();
	}

	private class WorkQueue {
		/**
		 * Guarded by synchronizing on the deque itself.
		 */
		private final ArrayDeque<Place> queue = new ArrayDeque<Place>();
		private rx.subjects.PublishSubject<Object> updateSubject = rx.subjects.PublishSubject.create();

		/**
		 * Workers poll from the back, so among queued places every non-marker comes out before any
		 * Marker2, the latest queued first, while Marker2 places come out in the order they were
		 * queued. Example: queuing A, M1, B, M2 yields B, A, M1, M2.
		 */
		private void enqueue(Place place) {
			synchronized (queue) {
                if (place instanceof Marker2) {
                    queue.addFirst(place);
                } else {
                    queue.addLast(place);
                }
			}
		}

		/**
		 * Requests an update of a place to be queued. If the place already
		 * is in the queue it will not be added again.
		 */
		public void requestUpdate(Place place) {
			synchronized (queue) {
				if (queue.contains(place))
					return;
			}

			// A new status has no last location, so a first request always queues the place.
			UpdateStatus status;
			synchronized (mUpdateStatus) {
				status = mUpdateStatus.get(place);
				if (status == null)
					status = new UpdateStatus(null);
				mUpdateStatus.put(place, status);
			}

			// pending stays true until a worker has evaluated the place, which keeps it from being
			// queued again meanwhile.
			if (status.pending)
				return;

			// Re-evaluation happens only after the user has moved more than 15 metres
			// (Location.distanceTo returns metres) since the place was last evaluated. Example:
			// evaluated at P, user now 10 m away means skipped; 20 m away means queued.
			if ((status.lastLocation == null || status.lastLocation
					.distanceTo(mUserPos) > 15)) {
				status.pending = true;
				enqueue(place);
			}
		}

		/**
		 * @return an observable that fires when any place is updated
		 */
		public Observable<Object> getUpdates() {
			return updateSubject.asObservable();
		}

		/**
		 * Drains the queue with four concurrent workers.
		 *
		 * @param cancellable checked after each processed place. Can be <tt>null</tt>.
		 * @return an observable that fires completion when the queue was processed
		 */
		public Observable<Object> processQueue(Cancellable cancellable) {
			// Run the queue drain routine concurrently but only
			// update maximally once for each path by putting it
			// inside an ArrayDeque.
			List<Cancellable> cancellables = new ArrayList<Cancellable>();
			for (int i = 0; i < 4; i++) {
				cancellables.add(cancellable);
			}

			// Four copies of the same cancellable become four inner observables, each subscribed
			// on the computation scheduler, so four drainQueue calls compete for places;
			// lastOrDefault(null) emits one null after all four complete.
			return Observable.from(cancellables).flatMap(new Func1<Object, Observable<Object>>() {
                @Override
                public Observable<Object> call(Object cancellable) {
					return Observable.just((Cancellable) cancellable).subscribeOn(rx.schedulers.Schedulers.computation()).map(new Func1<Object, Object>() {
                        @Override
                        public Object call(Object cancellable) {
							drainQueue((Cancellable) cancellable);
							return null;
						}
					});
				}
			}).lastOrDefault(null);
		}

		private void drainQueue(Cancellable cancellable) {
			ArrayList<Place> removeList = null;
			ArrayList<Place> addList = null;
			boolean quit = false;
			do {
				// Read afresh for each place, so a position change mid-drain applies to later
				// places.
				Location location = mUserPos;
				// With no user position the worker returns at once and leaves the queued places
				// for a later drain.
				if (location == null)
					return;

				Place place;
				synchronized (queue) {
					// Polling under the lock hands each queued place to exactly one worker.
					place = queue.pollLast();
				}

				if (place != null) {
					boolean filtered = mFilterChain.isFiltered(location,place);

					UpdateStatus status;
					synchronized (mUpdateStatus) {
						status = mUpdateStatus.get(place);
					}
					if (status != null) {
						// Clearing pending lets requestUpdate queue the place again; lastLocation
						// is the position the filter just used.
						status.pending = false;
						status.lastLocation = location;
						status.lastUpdated = System.currentTimeMillis();
					}

					// Changes are collected and applied in one batch after the loop, so each
					// worker copies the CopyOnWriteArrayList at most twice. A place that passes
					// and is already visible is left as is.
					if (filtered) {
						if (removeList == null)
							removeList = new ArrayList<Place>();
						removeList.add(place);
					} else if (!mVisibleObjects.contains(place)) {
						if (addList == null)
							addList = new ArrayList<Place>();
						addList.add(place);
					}
				} else {
					quit = true;
				}
			} while (!quit &&
					(cancellable == null || !cancellable.isCancelled()));

			if (removeList != null) {
				mVisibleObjects.removeAll(removeList);
			}
			if (addList != null) {
				mVisibleObjects.addAll(addList);				
				// Listeners are signalled only when places were added; a drain that only removes
				// places emits nothing.
				updateSubject.onNext(null);
			}
		}
	}

	/**
	 * pending runs from enqueue until a worker processes the place; lastLocation is the user
	 * position at that evaluation.
	 */
	private static class UpdateStatus {
		long lastUpdated = 0;
		Location lastLocation = null;
		boolean pending = false;

		public UpdateStatus(Location lastLocation) {
			this.lastLocation = lastLocation;
			lastUpdated = System.currentTimeMillis();
		}
	}

}
