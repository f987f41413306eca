/*
 * Fetches height tiles from a remote tile server and caches the raw archives in a
 * DiskLruTileCache. getTile asks getStream for bytes, which tries the cache first and then
 * downloads when online and not cancelled, and turns them into a BitmapHeightTile, or a
 * PendingHeightTile when no bytes or unparsable bytes arrive. saveTile instead downloads into a
 * DiskCache the caller passes. Without setContext there is no cache and no toast, and isOnline
 * assumes a connection.
 */
package com.zendelix.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zendelix.util.Cancellable;
import com.zendelix.util.StreamCache;
import com.zendelix.cache2.DiskCache;

import rx.Subscriber;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class HeightTileLoader {

    /**
     * Shared by every caller through getInstance, so the context and cache held here are global.
     */
    private static HeightTileLoader instance;
    private StreamCache storage;
    private Context context;
    private boolean showToast;

    {
        this.storage = null;
        this.context = null;
        this.showToast = false;
    }

    public static HeightTileLoader getInstance() {
        if (instance == null) {
            instance = new HeightTileLoader();
        }
        return instance;
    }

    /**
     * Keeps the application context so the cache and connectivity checks do not hold a
     * shorter-lived context.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * Returns null only if the UTF-8 encoder is unavailable; getTile and getStream then emit null
     * at once.
     */
    private String buildUrl(String hash) {
        try {
            return "https://height.tiles.example/hm/" + URLEncoder.encode(hash, "utf8") + ".vrzh";
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * A null stream, from being offline, cancelled or inside an error back-off, also yields a
     * PendingHeightTile. When a download was cancelled, no item arrives at all.
     */
    public rx.Observable<HeightTile> getTile(final String key, final double originX, final double originY, final Cancellable cancellable) {
        final String url = buildUrl(key);

        if (url == null) {
            return rx.Observable.just((HeightTile) null);
        }

        // Parsing runs on the scheduler from rx.schedulers.Schedulers.io(); an undecodable stream is recorded as
        // error -1 and yields a pending tile.
        return getStream(key, cancellable).observeOn(rx.schedulers.Schedulers.io()).map(new rx.functions.Func1() {
            @Override
            public Object call(Object stream) {
                return toTile((InputStream) stream);
            }

            public HeightTile toTile(InputStream is) {
                if (is != null) {
                    BitmapHeightTile tile = BitmapHeightTile.load(is, key, originX, originY);
                    if (tile != null) {
                        return tile;
                    } else {
                        StreamCache storage = getStorage();

                        if (storage != null) {
                            storage.putError(key, -1);
                        }
                    }
                }
                return new PendingHeightTile(key, originX, originY);
            }
        });
    }

    /**
     * Emits the cached stream when present; otherwise emits null when cancelled or offline, else
     * downloads. A CacheStatusException from the cache fetch is handled in onErrorResumeNext.
     */
    public rx.Observable<InputStream> getStream(final String key, final Cancellable cancellable) {
        final String url = buildUrl(key);

        if (url == null) {
            return rx.Observable.just((InputStream) null);
        }

        return getCachedStream(key).flatMap(new rx.functions.Func1() {
            @Override
            public Object call(Object stream) {
                return resolveStream((InputStream) stream);
            }

            public rx.Observable<InputStream> resolveStream(InputStream is) {
                if (is != null) {
                    return rx.Observable.just(is);
                }

                if (cancellable != null && cancellable.isCancelled()) {
                    return rx.Observable.just((InputStream) null);
                } else if (!isOnline()) {
                    return rx.Observable.just((InputStream) null);
                }

                return fetchTile(url, key, cancellable);
            }
        }).onErrorResumeNext(new rx.functions.Func1() {
            @Override
            public Object call(Object throwable) {
                return resolveError((Throwable) throwable);
            }

            public rx.Observable<? extends InputStream> resolveError(Throwable throwable) {
                if (throwable instanceof StreamCache.CacheStatusException) {
                    StreamCache.CacheStatusException exception = (StreamCache.CacheStatusException) throwable;
                    // Example: a 404 recorded an hour ago is 3600000 ms old, under 7200000, so
                    // null is emitted without a download, while one three hours old triggers a new
                    // fetch. Any other error emits null.
                    long delay = 300; // 5 Minutes
                    if (exception.status.equals("404")) {
                        delay = 7200; // 2 Hours
                    }
                    if (System.currentTimeMillis() - exception.timestamp < delay * 1000) {
                        return rx.Observable.just((InputStream) null);
                    } else {
                        return fetchTile(url, key, cancellable);
                    }
                }
                return rx.Observable.just((InputStream) null);
            }
        });
    }

    public rx.Observable<InputStream> getCachedStream(String key) {
        StreamCache storage = getStorage();

        // Without a context there is no cache, so getStream goes straight to the download path.
        if (storage == null) {
            return rx.Observable.just((InputStream) null);
        }

        return storage.fetch(key, 0L);
    }

    /**
     * Emits true only when more than 50 bytes arrive and writeBytes reports success. A
     * FileNotFoundException, as URLConnection raises for a not-found HTTP response, writes a 404
     * marker under the key's .vrzh.error name; a cancelled download completes with no item.
     */
    public rx.Observable<Boolean> saveTile(final String key, final DiskCache cache, final Cancellable cancellable) {
        final String url = buildUrl(key);
        final String cacheKey = key + ".vrzh";

        return downloadBytes(url, cancellable).observeOn(rx.schedulers.Schedulers.io()).onErrorReturn(new rx.functions.Func1() {
            @Override
            public Object call(Object throwable) {
                return recordError((Throwable) throwable);
            }

            public byte[] recordError(Throwable throwable) {
                if (throwable instanceof FileNotFoundException && cache != null) {
                    byte[] bytes = "404".getBytes();
                    cache.writeBytes(cacheKey + ".error", bytes);
                }

                return null;
            }
        }).map(new rx.functions.Func1() {
            @Override
            public Object call(Object data) {
                return writeCached((byte[]) data);
            }

            public Boolean writeCached(byte[] data) {
                // Payloads of 50 bytes or less, including an empty body, are not stored.
                if (data == null || data.length <= 50) {
                    return false;
                }
                if (cache != null) {
                    try {
                        return cache.writeBytes(cacheKey, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Download errors become null, so this never fails; short or missing data records error -2 in
     * the cache.
     */
    private rx.Observable<InputStream> fetchTile(final String url, final String key, final Cancellable cancellable) {
        return downloadBytes(url, cancellable).onErrorReturn(new rx.functions.Func1() {
            @Override
            public Object call(Object throwable) {
                return ignoreError((Throwable) throwable);
            }

            public byte[] ignoreError(Throwable throwable) {
                return null;
            }
        }).observeOn(rx.schedulers.Schedulers.io()).map(new rx.functions.Func1() {
            @Override
            public Object call(Object data) {
                return toStream((byte[]) data);
            }

            public InputStream toStream(byte[] data) {
                StreamCache storage = getStorage();

                if (data == null || data.length <= 50) {
                    if (storage != null) {
                        storage.putError(key, -2);
                    }
                    if (data != null) {
                        // Short data is still handed on as a stream; only null data yields null.
                        return new ByteArrayInputStream(data);
                    }
                    return null;
                }

                if (storage != null) {
                    try {
                        // put gets its own stream, so the one returned below starts at the first
                        // byte.
                        storage.put(key, new ByteArrayInputStream(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return new ByteArrayInputStream(data);
            }
        });
    }

    /**
     * Runs on the io scheduler and emits the whole response body, or null if reading fails
     * partway; connection errors go to onError. When already cancelled it completes with no item,
     * so each caller's map emits nothing.
     */
    private rx.Observable<byte[]> downloadBytes(final String url, final Cancellable cancellable) {
        return rx.Observable.create(new rx.Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(rx.Subscriber<? super byte[]> subscriber) {
                if (cancellable != null && cancellable.isCancelled()) {
                    subscriber.onCompleted();
                    return;
                }

                if (showToast && context != null) {
                    // The toast goes through the scheduler from rx.android.schedulers.AndroidSchedulers.mainThread() so it is shown from
                    // there rather than the download thread.
                    rx.Observable.just(null).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Object>() {
                        @Override
                        public void call(Object param) {
                            Toast.makeText(context, "loading height tile from network: " + url, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                try {
                    InputStream is = new URL(url).openConnection().getInputStream();
                    subscriber.onNext(HeightUtils.readAllBytes(is));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                    subscriber.onCompleted();
                }
            }

        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Synchronized so concurrent callers on io threads share one cache; returns null until
     * setContext has been called.
     */
    public synchronized StreamCache getStorage() {
        if (context == null) {
            return null;
        }

        if (storage == null) {
            storage = new DiskLruTileCache("heightmap", 100, context);
        }

        return storage;
    }

    /**
     * Without a context the loader assumes a connection, so getStream will attempt a download.
     */
    protected boolean isOnline() {
        if (context == null) {
            return true;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return !(activeNetworkInfo == null || !activeNetworkInfo.isConnected());
    }

}
