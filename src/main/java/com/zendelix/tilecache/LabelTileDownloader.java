/*
 * Downloads label tiles over HTTPS, stores them in disk caches and hands them out as SQLite marker
 * sources. loadLabelTile is the main path: it skips tiles that failed recently, looks in its own
 * external-cache DiskCache, downloads on a miss, then validates the database and records a failure
 * when the file is unusable. fetchIntoCache is a second path that writes "<tileId>.VRDT" into a
 * cache the caller supplies and leaves a ".error" marker on not-found. The single instance shares
 * the context, the failure memory and the lazily built cache across both paths.
 */
package com.zendelix.tilecache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zendelix.cache2.DiskCache;
import com.zendelix.framework.display.StreamUtils;
import com.zendelix.util.Cancellable;
import com.zendelix.util.StreamCache;

import rx.Observable;
import rx.Subscriber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * downloads label tiles and stores them in a disk cache for later retrieval
 */
public class LabelTileDownloader {

    private DiskCache diskCache = null;
    /**
     * Remembers up to 40 failed tile ids for 2 * 60 * 1000 = 120000 ms. With the flag true, a
     * failure recorded while offline is forgotten as soon as the network is back.
     */
    private ExpiringKeyCache recentCache = new ExpiringKeyCache(40, true, 2 * 60 * 1000);
    private Context context = null;
    private boolean showToasts = false;

    private static LabelTileDownloader instance;

    /**
     * Lazily creates one shared instance on the first call.
     */
    public static LabelTileDownloader getInstance() {
        if (instance == null) {
            instance = new LabelTileDownloader();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // component passed in.
        this.context = context.getApplicationContext();
    }

    public void setShowToasts(boolean showToasts) {
        this.showToasts = showToasts;
    }

    /**
     * Only the tile id is URL-encoded. An encoding failure yields null, which loadLabelTile turns
     * into an immediate null result.
     */
    private String buildUrl(String tileId) {
        try {
            return "https://labeltiles.example/live/" + URLEncoder.encode(tileId, "utf8") + ".VRDT";
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public Observable<SqliteMarkerSource> loadLabelTile(final String tileId, boolean skipCacheCheck, final Cancellable cancellable) {
        final String uri = buildUrl(tileId);
        if (uri == null) {
            return Observable.just(null);
        }
        // A hit means the tile failed within the last two minutes, or failed while offline and the
        // network is still down, so the network is not asked again.
        if (recentCache.isValid(tileId)) {
            // this tile failed recently: don't retry before the timeout
            return Observable.just(null);
        }
        // skipCacheCheck feeds in a null path, which the next step treats as a miss and so
        // downloads.
        return (skipCacheCheck ? Observable.just((String) null) : findCachedFile(tileId))
                .flatMap(new rx.functions.Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(String foundPath) {
                        if (foundPath != null) {
                            // cache hit
                            return Observable.just(foundPath);
                        }
                        if (cancellable != null && cancellable.isCancelled()) {
                            return Observable.just(null);
                        }
                        // An offline miss returns null without marking the tile as failed, so the
                        // tile is retried on the next call.
                        if (!isNetworkAvailable()) {
                            return Observable.just(null);
                        }
                        // cache miss, download
                        return downloadAndCache(uri, tileId, cancellable);
                    }
                })
                .onErrorResumeNext(new rx.functions.Func1<Throwable, Observable<? extends String>>() {
                    @Override
                    public Observable<? extends String> call(Throwable throwable) {
                        // Cache status errors carry a status and the time they were recorded. A
                        // "404" is held back for 120 minutes and any other status for 5. Example:
                        // a 404 recorded 30 minutes ago is 1800000 ms old, below 7200000, so null
                        // is returned; at 121 minutes the tile is downloaded again. Every other
                        // error type becomes a null result.
                        if (throwable instanceof StreamCache.CacheStatusException) {
                            StreamCache.CacheStatusException cacheException = (StreamCache.CacheStatusException) throwable;
                            long ttl = 5 * 60;
                            if (cacheException.status.equals(("404"))) {
                                ttl = 120 * 60;
                            }
                            // only pass if the error from the cache has expired
                            if ((System.currentTimeMillis() - cacheException.timestamp) < ttl * 1000) {
                                return Observable.just((String) null);
                            }

                            return downloadAndCache(uri, tileId, cancellable);
                        }
                        return Observable.just((String) null);
                    }
                })
                .observeOn(rx.schedulers.Schedulers.computation())
                .map(new rx.functions.Func1<String, SqliteMarkerSource>() {
                    @Override
                    public SqliteMarkerSource call(String sqlitePath) {
                        // read from cache
                        if (sqlitePath != null) {
                            SqliteMarkerSource source = new SqliteMarkerSource(tileId, sqlitePath);
                            // A file that fails to open or fails the integrity check is deleted,
                            // so the next lookup misses it. The id is also stored in recentCache,
                            // which blocks new downloads for two minutes.
                            if (source.isDatabaseOk()) {
                                return source;
                            }

                            try {
                                new File(sqlitePath).delete();
                            } catch (Exception ee) {
                            }

                            recentCache.store(tileId);
                        }
                        return null;
                    }
                });
    }

    /**
     * Emits the entry path when the file exists and null otherwise. With no disk cache it emits
     * null at once. The existence check runs on the subscribing thread.
     */
    public Observable<String> findCachedFile(final String tileId) {
        final DiskCache cache = getDiskCache();
        if (cache == null) {
            return Observable.just((String) null);
        }

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String path = cache.entryPath(tileId);
                if (new File(path).exists()) {
                    subscriber.onNext(path);
                } else {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Unlike downloadAndCache, this writes under "<tileId>.VRDT" into the given cache. It emits
     * true only when the write reports success; any failure, including cancellation, emits false.
     */
    public Observable<Boolean> fetchIntoCache(final String tileId, final DiskCache dc2, final Cancellable cancellable) {
        final String uri = buildUrl(tileId);
        final String filename = tileId + ".VRDT";
        return openNetworkStream(uri, cancellable).onErrorReturn(new rx.functions.Func1<Throwable, InputStream>() {
            @Override
            public InputStream call(Throwable throwable) {
                // A FileNotFoundException, which HttpURLConnection throws for a not-found
                // response, leaves a "<tileId>.VRDT.error" file holding "404", so
                // FileTileSource.hasCachedFile reports the tile as present. Other errors leave
                // nothing behind.
                if (throwable instanceof FileNotFoundException) {
                    byte[] error = "404".getBytes();
                    dc2.writeBytes(filename + ".error", error);
                }
                return null;// eat passively
            }
        }).observeOn(rx.schedulers.Schedulers.io())
                .map(new rx.functions.Func1<InputStream, Boolean>() {
                    @Override
                    public Boolean call(InputStream stream) {
                        if (stream != null) {
                            try {
                                return dc2.write(filename, stream);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Writes the stream into the downloader's own cache under the bare tile id and emits the
     * resulting entry path, or null on failure.
     */
    private Observable<String> downloadAndCache(final String uri, final String tileId, final Cancellable cancellable) {
        return openNetworkStream(uri, cancellable).onErrorReturn(new rx.functions.Func1<Throwable, InputStream>() {
            @Override
            public InputStream call(Throwable throwable) {
                return null;// eat passively
            }
        }).observeOn(rx.schedulers.Schedulers.io())
                .map(new rx.functions.Func1<InputStream, String>() {
                    @Override
                    public String call(InputStream inputStream) {
                        DiskCache cache = getDiskCache();
                        if (inputStream != null && cache != null) {
                            try {
                                // A write that returns false yields null without marking the tile
                                // as failed. Only a missing stream or cache, or an exception,
                                // reaches the store below.
                                boolean ok = cache.write(tileId, inputStream);
                                if (!ok) {
                                    return null;
                                }
                                return cache.entryPath(tileId);// returns path
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                        // Reached when the stream is null (cancelled or failed to open), when the
                        // cache is unavailable or when the write threw. The tile is then blocked
                        // for two minutes.
                        StreamUtils.close(inputStream);
                        recentCache.store(tileId);

                        return null;
                    }
                });
    }

    /**
     * Emits one InputStream, a null when already cancelled, or an error when the URL cannot be
     * opened. It subscribes on the io scheduler, so the blocking open never runs on the caller's
     * thread.
     */
    private Observable<InputStream> openNetworkStream(final String uri, final Cancellable cancellable) {
        return Observable.create(new Observable.OnSubscribe<InputStream>() {
            @Override
            public void call(Subscriber<? super InputStream> subscriber) {
                if (cancellable != null && cancellable.isCancelled()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                // Toasts must be shown on the Android main thread, so a one-item observable hops
                // there only to display the URL.
                if (showToasts && context != null) {
                    Observable
                            .just(null)
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())// main
                            .subscribe(new rx.functions.Action1<Object>() {
                                @Override
                                public void call(Object result) {
                                    Toast.makeText(context, "loading label tile from network: " + uri, Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                try {
                    URL url = new URL(uri);
                    InputStream input = url.openConnection().getInputStream();
                    subscriber.onNext(input);
                    subscriber.onCompleted();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                    subscriber.onCompleted();
                    return;
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Creates the cache under the external cache directory on first use and trims it to 50000000
     * at that point. It returns null without a context, or when getExternalCacheDir gives null;
     * every path above then treats the tile as uncached.
     */
    public DiskCache getDiskCache() {
        if (diskCache == null) {
            if (context == null) {
                return null;
            }
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                return null; // no cache
            }
            String path = cacheDir.getAbsolutePath() + "/labeltiles";
            diskCache = new DiskCache(path);
            if (diskCache != null) {
                diskCache.trim(50000000);
            }
        }
        return diskCache;
    }

    protected boolean isNetworkAvailable() {
        // Without a context the network is assumed to be available.
        if (context == null) {
            return true;
        }
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conMan.getActiveNetworkInfo();
        return (network != null && network.isConnected());
    }

}
