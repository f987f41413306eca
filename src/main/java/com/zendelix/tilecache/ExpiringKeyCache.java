package com.zendelix.tilecache;

/**
 * prevents flooding a backend with failed requests on the same URL
 */
public class ExpiringKeyCache {
    /**
     * Records when a key was stored and whether the device was offline at that moment.
     */
    private static class Entry {
        boolean storedOffline = false;
        long timestamp;

        public Entry() {
            timestamp = System.currentTimeMillis();
        }
    }

    androidx.collection.LruCache<String, Entry> entries;
    private boolean refreshWhenOnline = false;
    private long maxAgeMillis;

    /**
     * extent is passed as the size of the backing map; maxAgeMillis is how long a stored key stays
     * valid.
     */
    public ExpiringKeyCache(int extent, boolean storeOffline, long maxAgeMillis) {
        this.refreshWhenOnline = storeOffline;
        entries = new androidx.collection.LruCache<String, Entry>(extent);
        this.maxAgeMillis = maxAgeMillis;
    }

    public void store(String key) {
        // Only marked offline when refreshWhenOnline is set, so reconnecting can release the key
        // early.
        boolean storedOffline = refreshWhenOnline && !LabelTileDownloader.getInstance().isNetworkAvailable();
        Entry entry = new Entry();
        entry.storedOffline = storedOffline;
        entries.put(key, entry);
    }

    public boolean isValid(String key) {
        // we need to remember failed requests for this durations
        // don't try to resend them before then
        Entry entry = entries.get(key);
        if (entry == null) {
            return false;
        }
        // A key stored offline is dropped as soon as the network is back, so it gets exactly one
        // more try.
        if (entry.storedOffline && refreshWhenOnline && LabelTileDownloader.getInstance().isNetworkAvailable()) {
            // was stored while offline and online again: try once more
            entries.remove(key);
            return false;
        }
        // Expired entries are removed on read, so a key becomes retryable once maxAgeMillis has
        // passed since store.
        if (entry.timestamp < (System.currentTimeMillis() - maxAgeMillis)) {
            entries.remove(key);
            return false;
        }
        return true;
    }
}
