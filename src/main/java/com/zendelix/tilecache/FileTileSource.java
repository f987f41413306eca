/*
 * Serves label tiles from a database-file cache under the app's files directory, and fills that
 * cache through the shared downloader. fetch emits a marker source for an existing "<tileId>.VRDT"
 * file, or a single null when the file is absent, the cache is unavailable or the request is
 * already cancelled. loadWithDownload checks the same cache first and downloads only on a miss.
 * Both paths share one lazily built DiskCache.
 */
package com.zendelix.tilecache;

import android.content.Context;

import com.zendelix.cache2.DiskCache;
import com.zendelix.util.Cancellable;

import rx.Observable;
import rx.Subscriber;

import java.io.File;

public class FileTileSource implements LabelTileSource {
    DiskCache tileCache = null;// db files

    /**
     * Builds the cache on first use. It returns null until the manager has a context, so callers
     * must treat a null cache as nothing cached.
     */
    private DiskCache getTileCache() {
        if (tileCache == null) {
            Context context = LabelTileManager.getInstance().getContext();
            if (context == null) {
                return null;
            }

            String path = context.getFilesDir().getAbsolutePath() + "/skylinelabels/";
            if (path != null) {
                tileCache = new DiskCache(path);
            }
        }
        return tileCache;
    }

    /**
     * reads a tile from the local tile cache
     */
    @Override
    public Observable<SqliteMarkerSource> fetch(final String tileId, double latitude, double longitude, final Cancellable cancellable) {

        return Observable.create(new Observable.OnSubscribe<SqliteMarkerSource>() {
            @Override
            public void call(Subscriber<? super SqliteMarkerSource> subscriber) {
                // A null cancellable counts as not cancelled.
                if (cancellable == null || !cancellable.isCancelled()) {
                    String filename = tileId + ".VRDT";
                    DiskCache cache = getTileCache();
                    if (cache != null) {
                        File file = cache.entryFile(filename);
                        if (file != null && file.exists()) {
                            subscriber.onNext(new SqliteMarkerSource(tileId, file.getAbsolutePath()));
                            subscriber.onCompleted();
                            return;
                        }
                    }
                }
                // Every miss path ends here, so subscribers see a miss as a null value, never as
                // an error.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void reset() {
        if (tileCache != null) {
            tileCache.clear();
        }
    }

    /**
     * Emits true once the tile is present or was written, and false when cancelled or when the
     * download or write fails. skipCacheCheck forces the download by feeding false into the same
     * path.
     */
    protected Observable<Boolean> loadWithDownload(final String tileId, boolean skipCacheCheck, final Cancellable cancellable) {
        return (skipCacheCheck ? Observable.just(false) : hasCachedFile(tileId))
                .concatMap(new rx.functions.Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean hasFile) {
                        if (hasFile) {
                            // cache hit
                            return Observable.just(true);
                        }
                        if (cancellable != null && cancellable.isCancelled()) {
                            return Observable.just(false);
                        }

                        // cache miss, download
                        return LabelTileDownloader.getInstance().fetchIntoCache(tileId, getTileCache(), cancellable);
                    }
                });
    }

    protected Observable<Boolean> hasCachedFile(final String tileId) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DiskCache cache = getTileCache();
                // A ".VRDT.error" marker, written by the downloader after a not-found response,
                // also counts as cached. A tile known to be missing is therefore reported true and
                // not fetched again until the cache is reset.
                subscriber.onNext(cache != null && (cache.exists(tileId + ".VRDT") || cache.exists(tileId + ".VRDT.error")));
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

}
