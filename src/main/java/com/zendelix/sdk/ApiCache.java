/*
 * Caches API responses as files under the app's files directory in "apicache", one file per key.
 * get reads a cached file, falls back to a bundled asset with the same relative path, or returns
 * null. set overwrites a file from a stream, and evictAll clears the directory. All three
 * synchronize on the single shared instance, so their file operations never interleave.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.content.res.AssetManager;

import com.zendelix.sdk.api.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ApiCache {

    private static final String API_CACHE_BASE_DIR = "apicache";
    
    /**
     * Volatile so that the double-checked locking in instance() never hands out a partly built
     * object.
     */
    private volatile static ApiCache unique;

    public static ApiCache instance(Context context) {
        if (unique == null) {
            synchronized (ApiCache.class) {
                if (unique == null) {
                    unique = new ApiCache(context);
                }
            }
        }
        return unique;
    }
    
    private final Context mContext;
    private final AssetManager mAssetManager;

    private ApiCache(Context context) {
        // Keeps the application context rather than the caller's context, because the singleton
        // lives for the whole process.
        mContext = context.getApplicationContext();
        mAssetManager = mContext.getAssets();
    }

    private String getFilePath(String key) {
        return String.format(Locale.ENGLISH, "%s/%s", API_CACHE_BASE_DIR, key);
    }    
    
    public synchronized Entry get(String key) {
        try {
            File rootCacheDir = new File(mContext.getFilesDir(), API_CACHE_BASE_DIR);
            File cacheFile = new File(rootCacheDir, key);
            // A missing, non-file, unreadable or empty entry is deleted and treated as a miss, so
            // a zero-length file left by a failed write is never served.
            if (!cacheFile.exists() || !cacheFile.isFile() || !cacheFile.canRead() || (cacheFile.length() == 0)) {
                cacheFile.delete();
                throw new IOException("Cache file was invalid, drop to AssetManager");
            } else {
                FileInputStream input = new FileInputStream(cacheFile);
                InputStream clone = StreamUtils.cloneStream(input);
                input.close();
                return new Entry(key, clone, cacheFile.lastModified());
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // Asset fallback is reported with lastModified 0, which ApiCacheRequestDelegate
                // treats as stale and refreshes; null is returned when the asset is also absent.
                return new Entry(key, mAssetManager.open(getFilePath(key)), 0L);
            } catch (IllegalArgumentException | IOException innerE) {
                innerE.printStackTrace();
                return null;
            }
        }
    }

    public synchronized boolean set(String key, InputStream input) {
        File rootCacheDir = new File(mContext.getFilesDir(), API_CACHE_BASE_DIR);
        if (rootCacheDir.exists() || rootCacheDir.mkdirs()) {
            // try-with-resources closes the input even when copying fails, so the caller's stream
            // is always used up; the target file is truncated before writing.
            try (InputStream source = input;
                 FileOutputStream output = new FileOutputStream(new File(rootCacheDir, key))) {
                StreamUtils.copyStream(input, output);
                output.flush();
                output.close();
                input.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes each entry and then the directory itself.
     */
    public synchronized void evictAll() {
        File rootCacheDir = new File(mContext.getFilesDir(), API_CACHE_BASE_DIR);
        if (rootCacheDir.exists()) {
            File[] files = rootCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            rootCacheDir.delete();
        }
    }

    /**
     * lastModified is the file time in milliseconds, or 0 for a bundled asset.
     */
    protected static class Entry {

        protected final String mKey;
        protected final InputStream mStream;
        protected final long mLastModified;

        protected Entry(String key, InputStream stream, long lastModified) {
            this.mKey = key;
            this.mStream = stream;
            this.mLastModified = lastModified;
        }
    }
}
