/*
 * Serves height tiles from a disk cache in the app's files directory under height/, where each
 * tile is stored under its key plus .vrzh. getTile opens that file and parses it with
 * BitmapHeightTile.load. loadIfAvailable checks existsInStorage and, when the file is missing or a
 * download is forced, hands the key and the same DiskCache to HeightTileLoader.saveTile.
 * getStorage builds the cache lazily from ElevationService's context, so without that context
 * getTile emits null and existsInStorage emits false.
 */
package com.zendelix.cache;

import android.content.Context;

import com.zendelix.util.Cancellable;
import com.zendelix.cache2.DiskCache;

import rx.Subscriber;

import java.io.InputStream;

public class CachedHeightTileProvider implements HeightTileProvider {

    DiskCache storage = null;
    private String directory;

    /**
     * Each path emits one item and completes: the parsed tile, or null when cancelled, without
     * storage, without the file or when parsing fails. No scheduler is applied, so the disk read
     * runs on the subscribing thread.
     */
    @Override
    public rx.Observable<HeightTile> getTile(final String key, final double originX, final double originY, final Cancellable cancellable) {
        return rx.Observable.create(new rx.Observable.OnSubscribe<HeightTile>() {
            @Override
            public void call(Subscriber<? super HeightTile> subscriber) {
                if (cancellable != null && cancellable.isCancelled()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                if (getStorage() == null) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                InputStream stream = getStorage().openStream(key + ".vrzh");
                if (stream != null) {
                    BitmapHeightTile tile = BitmapHeightTile.load(stream, key, originX, originY);
                    if (tile != null) {
                        subscriber.onNext(tile);
                        subscriber.onCompleted();
                        return;
                    }
                }

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });

    }

    @Override
    public void reset() {
        if (storage != null) {
            storage.clear();
        }
    }

    /**
     * A forced download skips the check by starting from false; a stored tile emits true, and a
     * cancelled request emits false without downloading.
     */
    protected rx.Observable<Boolean> loadIfAvailable(final String key, boolean forceDownload, final Cancellable cancellable) {
        return (forceDownload ? rx.Observable.just(false) : existsInStorage(key)).concatMap(new rx.functions.Func1() {
            @Override
            public Object call(Object exists) {
                return loadIfMissing((Boolean) exists);
            }

            public rx.Observable<Boolean> loadIfMissing(Boolean exists) {
                if (exists) {
                    return rx.Observable.just(true);
                }

                if (cancellable != null && cancellable.isCancelled()) {
                    return rx.Observable.just(false);
                }

                return HeightTileLoader.getInstance().saveTile(key, getStorage(), cancellable);
            }
        });
    }


    protected rx.Observable<Boolean> existsInStorage(final String key) {
        return rx.Observable.create(new rx.Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DiskCache storage = getStorage();

                boolean exists = false;
                if (storage != null) {
                    // The .error marker, which saveTile writes after a not-found download, counts
                    // as present, so loadIfAvailable does not fetch that key again.
                    exists = storage.exists(key + ".vrzh") || storage.exists(key + ".vrzh.error");
                }

                subscriber.onNext(exists);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Returns null while ElevationService has no context; once built, the same cache serves
     * getTile, existsInStorage and reset.
     */
    private DiskCache getStorage() {
        if (storage == null) {
            Context context = ElevationService.getInstance().getContext();
            if (context == null) {
                return null;
            }
            directory = context.getFilesDir().getAbsolutePath() + "/height/";
            if (directory != null) {
                storage = new DiskCache(directory);
            }
        }

        return storage;
    }
}
