package com.zendelix.elevation;

import com.zendelix.util.CompositeCancellable;
import com.zendelix.util.Cancellable;

import java.util.HashMap;
import java.util.List;

/** turns one asynchronous source into another by introducing request coalescing and multi-source support */
public class RequestCoalescer<T extends Tile> {
    /** use a tilename as a key for the given observable. The list is automatically
     * cleaned when requests are completed. */
    private HashMap<String, PendingRequest> pending = new HashMap<>();

    /** a running request together with the cancellables of everyone waiting for it */
    static private class PendingRequest<T extends Tile> {
        public rx.Observable<T> observable;
        public CompositeCancellable subscriber;

        public PendingRequest(rx.Observable<T> observable, CompositeCancellable subscriber) {
            this.subscriber = subscriber;
            this.observable = observable;
        }

        public boolean isDone() {
            return subscriber.isCancelled();
        }

        public rx.Observable<T> resumeWith(Cancellable subscriber) {
            this.subscriber.add(subscriber);
            return observable;
        }

        public rx.Observable<T> getObservable() {
            return observable;
        }
    }

    /** retrieves T from the given list of sources. Default result is returned when all sources fail to
     * load the tile, making sure that the returned observable is always valid. The result may be null */
    public rx.Observable<T> request(final String tileName, final double lat,
                                          final double lon,
                                          final List<TileSource<T>> sources,
                                          final TileStore<T> destination,
                                          final Cancellable cancellable) {

        // look for a previous request
        PendingRequest<T> r;
        // The map is shared across threads, so every read and write holds its lock.
        synchronized (pending) {
            r = pending.get(tileName);
        }

        // join the running request
        if (r != null && !r.isDone()) {
            // Joining adds the caller's cancellable to the shared composite, so the running
            // request is cancelled only when its composite reports cancellation.
            return r.resumeWith(cancellable != null ? cancellable : new Cancellable());
        }

        // prepare a new request
        if (r == null || r.isDone()) {
            // A finished or absent entry starts over, replacing any stale entry under the same
            // name.
            final CompositeCancellable collector = new CompositeCancellable();
            collector.add(cancellable != null ? cancellable : new Cancellable());
            // The chain starts from a null result so the first source always runs; each later
            // source runs only while the result is still null.
            rx.Observable<T> o = rx.Observable.just((T) null);
            for (TileSource<T> s : sources) {
                final TileSource<T> t = s;
                o = o.concatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object result) {
                        return resolve((T)result);
                    }

                    public rx.Observable<T> resolve(T result) {
                        // A failing source is mapped to null here, letting the next source try
                        // instead of failing the whole chain.
                        return result != null ? rx.Observable.just(result) : t.fetch(tileName, lat, lon, collector).defaultIfEmpty((T) null)
                                .onErrorReturn(new rx.functions.Func1<Throwable, T>() {
                                    @Override
                                    public T call(Throwable e) {
                                        return null;
                                    }
                                });
                    }
                });
            }
            rx.Observable<T> latestResult =
                    o.map(new rx.functions.Func1<T, T>() {
                        @Override
                        public T call(T result) {
                            return resolve(result);
                        }

                        public T resolve(T result) {
                            if (result != null && destination != null)
                                destination.store(tileName, result);
                            synchronized (pending) {
                                pending.remove(tileName);
                            }
                            return result;
                        }
                    }).cache();

            // Two callers missing the same name at once can both get here and both start requests;
            // the later put wins.
            r = new PendingRequest<>(latestResult, collector);
            synchronized (pending) {
                pending.put(tileName, r);
            }
        }
        return r.getObservable();
    }
}
