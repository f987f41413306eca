package com.zendelix.sdk;

import android.content.Context;
import android.util.Log;

import com.zendelix.framework.display.StreamUtils;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.coroutine.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;

/**
 * Serves requests through ApiCache according to the CachingOptions policy. The key comes from the
 * apiCacheKey query parameter, or else the options tag.
 */
public class ApiCacheRequestDelegate implements OARequestDelegate {

    public static final String API_CACHE_KEY_PARAMETER = "apiCacheKey";

    private final ApiCache mApiCache;

    private OAX mOA;

    ApiCacheRequestDelegate(Context context) {
        this.mApiCache = ApiCache.instance(context);
    }

    @Override
    public InputStream request(RequestHandler handler, Request request, CachingOptions options) {
        // DONT_CACHE skips the cache entirely.
        if (options.getPolicy() == CachingOptions.Policy.DONT_CACHE) {
            return handler.request(request, options);
        }
        // get cached stream first
        String cacheKey = request.url().queryParameter(API_CACHE_KEY_PARAMETER);
        if (cacheKey == null) {
            cacheKey = options.getTag();
        }
        if (cacheKey == null) {
            // just use the default method
            return handler.request(request, options);
        }
        // remove our internal api cache key param before doing the actual request
        Request cleanRequest = dropApiCacheKey(request);
        // get cached file
        ApiCache.Entry entry = mApiCache.get(cacheKey);
        InputStream cachedStream = null;
        if (entry != null) {
            cachedStream = entry.mStream;
        }
        long lastModified = 0;
        if (entry != null) {
            lastModified = entry.mLastModified;
        }
        // USE_CACHED_VALUE returns any cached copy regardless of age, and fetches only on a miss.
        if (options.getPolicy() == CachingOptions.Policy.USE_CACHED_VALUE) {
            if (cachedStream == null) {
                // trigger a remote request
                Log.d(ApiCacheRequestDelegate.class.getName(), "Cache miss for " + cacheKey + ", Policy=" + options.getPolicy().name());
                try {
                    cachedStream = handler.request(cleanRequest, CachingOptions.builder().policy(CachingOptions.Policy.USE_CACHED_VALUE).build());
                    // set consumes the stream, so the stored file is reopened. A failed set may
                    // leave the stream partly read or closed, so it is dropped.
                    if (cachedStream != null && mApiCache.set(cacheKey, cachedStream)) {
                        ApiCache.Entry newEntry = mApiCache.get(cacheKey);
                        if (newEntry != null) {
                            cachedStream = newEntry.mStream;
                        } else {
                            cachedStream = null;
                        }
                    } else if (cachedStream != null) {
                        StreamUtils.close(cachedStream);
                        cachedStream = null;
                    }
                } catch (Exception e) {
                    // the handler may throw an undeclared IOException
                    if (!(e instanceof IOException)) {
                        // Unchecked exceptions are rethrown. Only IOException becomes a null
                        // result.
                        throw e;
                    }
                    cachedStream = null;
                }
                return cachedStream;
            } else {
                // read from cache
                Log.d(ApiCacheRequestDelegate.class.getName(), "Cache hit for " + cacheKey + ", Policy=" + options.getPolicy().name());
                return cachedStream;
            }
        } else {
            // trigger a remote request if cache file is to old
            long now = System.currentTimeMillis();
            // Age in seconds, compared against getMaxStale. Asset entries have lastModified 0 and
            // so always count as stale.
            long diff = (now - lastModified) / 1000;
            if (cachedStream == null || lastModified <= 0 || diff > options.getMaxStale()) {
                // With UPDATE_BACKGROUND and stale data allowed, old data is returned at once and
                // the refresh runs asynchronously.
                if (options.getPolicy() == CachingOptions.Policy.UPDATE_BACKGROUND && options.getAllowStaleDataBeforeFailing()) {
                    // get cached stream via the request handler
                    if (cachedStream == null) {
                        try {
                            cachedStream = handler.request(cleanRequest, CachingOptions.builder().policy(CachingOptions.Policy.USE_CACHED_VALUE).build());
                        } catch (Exception e) {
                            // the handler may throw an undeclared IOException
                            if (!(e instanceof IOException)) {
                                throw e;
                            }
                            cachedStream = null;
                        }
                    }
                    // start request in background
                    if (cachedStream != null) {
                        // Without an OAX instance no background refresh runs, but the stale stream
                        // is still returned.
                        if (mOA != null) {
                            final String finalCacheKey = cacheKey;
                            mOA.util().after(mOA.util().inputStream(cleanRequest, options), stream -> {
                                // The background result replaces the file. The caller already
                                // holds the old stream.
                                mApiCache.set(finalCacheKey, stream);
                                Log.d(ApiCacheRequestDelegate.class.getName(), "Update for " + finalCacheKey + ", Policy=" + options.getPolicy().name());
                                return null;
                            }).async(null);
                        }
                        return cachedStream;
                    }
                }
                // directly return from remote result
                try {
                    InputStream remoteStream = handler.request(cleanRequest, options);
                    if (remoteStream != null) {
                        if (mApiCache.set(cacheKey, remoteStream)) {
                            Log.d(ApiCacheRequestDelegate.class.getName(), "Update for " + cacheKey + ", Policy=" + options.getPolicy().name());
                            StreamUtils.close(cachedStream);
                            ApiCache.Entry newEntry = mApiCache.get(cacheKey);
                            return newEntry != null ? newEntry.mStream : null;
                        }
                        // If storing fails, the remote stream may already be partly read or closed
                        // by set, so it is dropped and the stale data handling below applies.
                        StreamUtils.close(remoteStream);
                    }
                } catch (Exception e) {
                    // the handler may throw an undeclared IOException
                    if (!(e instanceof IOException)) {
                        throw e;
                    }
                    Log.d(ApiCacheRequestDelegate.class.getName(), "Update for " + cacheKey + ", Policy=" + options.getPolicy().name() + ", failed with Exception: ");
                    e.printStackTrace();
                }
                // return cached file if available
                if (options.getAllowStaleDataBeforeFailing()) {
                    Log.d(ApiCacheRequestDelegate.class.getName(), "Update for " + cacheKey + " failed, using the stale cache data, Policy=" + options.getPolicy().name());
                    return cachedStream;
                } else {
                    Log.d(ApiCacheRequestDelegate.class.getName(), "Update for " + cacheKey + "failed and no cached data found, Policy=" + options.getPolicy().name());
                    return null;
                }
            } else {
                // The cached copy is fresh enough, so no request is made.
                return cachedStream;
            }
        }
    }

    @Override
    public void setOA(OAX oax) {
        mOA = oax;
    }

    /**
     * When requesting a caching URL you can add an apiCacheKey to the query
     * <p>
     * If not set, the tag from CachingOptions.builder().tag(TAG).build()
     * is used as the cache key
     *
     * @param request requested URL
     * @param cacheName caching key name
     * @return requested URL with the additional apiCacheKey query parameter
     */
    public static Request injectApiCacheKey(Request request, String cacheName) {
        // Adds the key as a query parameter. dropApiCacheKey removes it before the request goes
        // out.
        return request.newBuilder().url(request.url().newBuilder().addQueryParameter(API_CACHE_KEY_PARAMETER, cacheName).build()).build();
    }

    /**
     * Removes the internal apiCacheKey query parameter
     *
     * @param request requested URL
     * @return requested URL with REMOVED apiCacheKey query parameter
     */
    private static Request dropApiCacheKey(Request request) {
        return request.newBuilder().url(request.url().newBuilder().removeAllQueryParameters(API_CACHE_KEY_PARAMETER).build()).build();
    }
}
