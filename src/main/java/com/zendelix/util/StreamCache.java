/*
 * Abstract disk cache over a DiskLruCache supplied by subclasses, with keys hashed to MD5 hex.
 * Each entry holds data at index 0 and metadata at index 1 in the form "<millis> <status>". put
 * stores data with status "OK", and putError stores an empty value with a status code. get checks
 * the status and age before returning the data, and fetch runs get on the subclass scheduler.
 */
package com.zendelix.util;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamCache {

    public static class CacheStatusException extends Exception {
        public long timestamp = 0;
        public String status = "";

        public CacheStatusException(String status, long timestamp) {
            super(status);
            this.status = status;
            this.timestamp = timestamp;
        }
    }

    /**
     * Async action to grab value from cache.
     * Subscribes on the scheduler returned by getScheduler().
     */
    public Observable<InputStream> fetch(final String key, final long maxAge) {
        // Emits exactly one value, which is null on a miss or an expired entry, or an error if get
        // throws.
        return Observable.create(new Observable.OnSubscribe<InputStream>() {
            @Override
            public void call(Subscriber<? super InputStream> subscriber) {
                InputStream data;
                try {
                    data = get(key, maxAge);
                } catch (Exception e) {
                    subscriber.onError(e);
                    subscriber.onCompleted();
                    return;
                }

                subscriber.onNext(data);
                subscriber.onCompleted();
            }
        })
                // subscribe on the cache's scheduler
                .subscribeOn(this.getScheduler());

    }

    /**
     * If maxAge is <= 0 then no maxAge test is performed.
     */
    public InputStream get(String key, long maxAge) throws CacheStatusException {

        // Hashed first because the caller's key is never used as a disk key directly; if hashing
        // fails the key becomes null.
        key = toKey(key);

        com.jakewharton.disklrucache.DiskLruCache diskCache = getDiskCache();
        if (diskCache != null) {
            try {
                com.jakewharton.disklrucache.DiskLruCache.Snapshot value = diskCache.get(key);
                if (value != null) {
                    // A status other than "OK" becomes an exception: the metadata "5000 404"
                    // throws with status "404" and timestamp 5000.
                    String metadata[] = value.getString(1).split(" ");
                    if ((metadata.length >= 2) && !metadata[1].equals("OK")) {
                        value.close();
                        throw new CacheStatusException(metadata[1], Long.parseLong(metadata[0]));
                    }

                    // Check Max Age
                    if (maxAge > 0) {
                        if ((metadata.length > 0) && (metadata[0] != null)) {
                            long then = Long.parseLong(metadata[0]);
                            long now = System.currentTimeMillis();
                            // maxAge is in seconds and the stored time in milliseconds; with
                            // maxAge 60, an entry 61000 ms old exceeds 60000 and yields null.
                            if ((now - then) > maxAge * 1000) {
                                // too old
                                value.close();
                                return null;
                            }
                        }
                    }

                    // The snapshot stays open while the caller reads the returned stream.
                    return value.getInputStream(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void put(String key, InputStream in) {
        com.jakewharton.disklrucache.DiskLruCache diskCache = getDiskCache();
        key = toKey(key);
        if (diskCache != null) {
            try {
                // DiskLruCache returns null when another edit of the same key is in progress, and
                // the write is then skipped.
                com.jakewharton.disklrucache.DiskLruCache.Editor entry = diskCache.edit(key);
                if (entry != null) {
                    OutputStream out = entry.newOutputStream(0);
                    byte buffer[] = new byte[1024];

                    try {
                        int n = in.read(buffer);

                        while (n != -1) {
                            out.write(buffer, 0, n);
                            n = in.read(buffer);
                        }
                    } catch (IOException e) {
                        // On a read failure the editor is aborted even if closing the output
                        // throws, so no partial entry is committed.
                        try {
                            out.close();
                        } finally {
                            entry.abort();
                        }
                        throw e;
                    }

                    out.close();
                    // Metadata is set only after the data is fully written, and commit publishes
                    // both values together.
                    entry.set(1, System.currentTimeMillis() + " " + "OK");
                    entry.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void putError(String key, int status) {
        com.jakewharton.disklrucache.DiskLruCache diskCache = getDiskCache();
        key = toKey(key);
        if (diskCache != null) {
            try {
                com.jakewharton.disklrucache.DiskLruCache.Editor entry = diskCache.edit(key);
                if (entry != null) {
                    // Value 0 must be set before commit, so an empty string stands in for the
                    // missing data.
                    entry.set(0, "");
                    entry.set(1, System.currentTimeMillis() + " " + status);
                    entry.commit();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when MD5 hashing throws.
     */
    protected String toKey(String key) {
        String sum = null;
        try {
            sum = Md5Util.md5(key);
        } catch (Exception e) {
        }
        return sum;
    }

    protected abstract Scheduler getScheduler();

    protected abstract com.jakewharton.disklrucache.DiskLruCache getDiskCache();

}
