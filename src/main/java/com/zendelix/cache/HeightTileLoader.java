package com.zendelix.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zendelix.util.request.CachedResponses;
import com.zendelix.util.Cancellable;
import com.zendelix.cache2.DiskCache;

import d.j_2;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Process-wide singleton that fetches tiles from the stream cache or network; getInstance is not
 * synchronized.
 */
public class HeightTileLoader {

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

    public void setContext(Context context) {
        // Keeps the application context so a short-lived caller context is not retained.
        this.context = context.getApplicationContext();
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    private String buildUrl(String hash) {
        try {
            return "https://height.tiles.example/hm/" + URLEncoder.encode(hash, "utf8") + ".vrzh";
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public d.d_2<HeightTile> getTile(final String key, final double originX, final double originY, final Cancellable cancellable) {
        final String url = buildUrl(key);

        if (url == null) {
            return d.d_2.b((HeightTile) null);
        }

        // Parsing runs on the scheduler from d.h.a_2.b(); an undecodable stream is recorded as
        // error -1 and yields a pending tile.
        return getStream(key, cancellable).a(d.h.a_2.b()).d(new d.c.e() {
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

    public d.d_2<InputStream> getStream(final String key, final Cancellable cancellable) {
        final String url = buildUrl(key);

        if (url == null) {
            return d.d_2.b((InputStream) null);
        }

        return getCachedStream(key).a(new d.c.e() {
            @Override
            public Object call(Object stream) {
                return resolveStream((InputStream) stream);
            }

            public d.d_2<InputStream> resolveStream(InputStream is) {
                if (is != null) {
                    return d.d_2.b(is);
                }

                // Cancelled or offline requests yield null instead of going to the network.
                if (cancellable != null && cancellable.isCancelled()) {
                    return d.d_2.b((InputStream) null);
                } else if (!isOnline()) {
                    return d.d_2.b((InputStream) null);
                }

                return fetchTile(url, key, cancellable);
            }
        }).e(new d.c.e() {
            @Override
            public Object call(Object throwable) {
                return resolveError((Throwable) throwable);
            }

            public d.d_2<? extends InputStream> resolveError(Throwable throwable) {
                // A cached failure blocks refetching for 5 minutes, or 2 hours after a 404; the
                // timestamp is in milliseconds, hence delay * 1000.
                if (throwable instanceof CachedResponses.CacheStatusException) {
                    CachedResponses.CacheStatusException exception = (CachedResponses.CacheStatusException) throwable;
                    long delay = 300; // 5 Minutes
                    if (exception.status.equals("404")) {
                        delay = 7200; // 2 Hours
                    }
                    if (System.currentTimeMillis() - exception.timestamp < delay * 1000) {
                        return d.d_2.b((InputStream) null);
                    } else {
                        return fetchTile(url, key, cancellable);
                    }
                }
                return d.d_2.b((InputStream) null);
            }
        });
    }

    public d.d_2<InputStream> getCachedStream(String key) {
        StreamCache storage = getStorage();

        if (storage == null) {
            return d.d_2.b((InputStream) null);
        }

        return storage.get(key, 0L);
    }

    /**
     * Saves the download under key.vrzh; a 404 writes key.vrzh.error so existsInStorage stops
     * further attempts.
     */
    public d.d_2<Boolean> saveTile(final String key, final DiskCache cache, final Cancellable cancellable) {
        final String url = buildUrl(key);
        final String cacheKey = key + ".vrzh";

        return downloadBytes(url, cancellable).a(d.h.a_2.b()).f(new d.c.e() {
            @Override
            public Object call(Object throwable) {
                return recordError((Throwable) throwable);
            }

            public byte[] recordError(Throwable throwable) {
                if (throwable instanceof FileNotFoundException) {
                    byte[] bytes = "404".getBytes();
                    cache.writeBytes(cacheKey + ".error", bytes);
                }

                return null;
            }
        }).d(new d.c.e() {
            @Override
            public Object call(Object data) {
                return writeCached((byte[]) data);
            }

            public Boolean writeCached(byte[] data) {
                // Responses of 50 bytes or less are taken to be no tile and are not written.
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

    private d.d_2<InputStream> fetchTile(final String url, final String key, final Cancellable cancellable) {
        return downloadBytes(url, cancellable).f(new d.c.e() {
            @Override
            public Object call(Object throwable) {
                return ignoreError((Throwable) throwable);
            }

            public byte[] ignoreError(Throwable throwable) {
                return null;
            }
        }).a(d.h.a_2.b()).d(new d.c.e() {
            @Override
            public Object call(Object data) {
                return toStream((byte[]) data);
            }

            public InputStream toStream(byte[] data) {
                StreamCache storage = getStorage();

                // Short responses are logged as error -2 but still passed on, where loading then
                // fails and yields a pending tile.
                if (data == null || data.length <= 50) {
                    if (storage != null) {
                        storage.putError(key, -2);
                    }
                    if (data != null) {
                        return new ByteArrayInputStream(data);
                    }
                    return null;
                }

                if (storage != null) {
                    try {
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
     * Emits the body or an error, then completes; an already cancelled request completes without
     * emitting.
     */
    private d.d_2<byte[]> downloadBytes(final String url, final Cancellable cancellable) {
        return d.d_2.a(new d.d_2.a_2<byte[]>() {
            @Override
            public void a(j_2<? super byte[]> subscriber) {
                if (cancellable != null && cancellable.isCancelled()) {
                    subscriber.V_();
                    return;
                }

                if (showToast && context != null) {
                    // The toast goes through the scheduler from d.a.b.a_2.a() so it is shown from
                    // there rather than the download thread.
                    d.d_2.b((Object) null).a(d.a.b.a_2.a()).a(new d.c.b_2<Object>() {
                        @Override
                        public void a(Object param) {
                            Toast.makeText(context, "loading height tile from network: " + url, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                try {
                    InputStream is = new URL(url).openConnection().getInputStream();
                    subscriber.a_(HeightUtils.readAllBytes(is));
                    subscriber.V_();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.a(e);
                    subscriber.V_();
                }
            }

        }).b(d.h.a_2.b());
    }

    /**
     * Created lazily on first use after setContext; returns null before that.
     */
    public StreamCache getStorage() {
        if (context == null) {
            return null;
        }

        if (storage == null) {
            storage = new StreamCache("heightmap", 100, context);
        }

        return storage;
    }

    protected boolean isOnline() {
        // Without a context, connectivity is unknown, so the loader assumes it is online.
        if (context == null) {
            return true;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return !(activeNetworkInfo == null || !activeNetworkInfo.isConnected());
    }

}
