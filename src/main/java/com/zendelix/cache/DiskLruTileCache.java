/*
 * Gives the stream cache step an on-disk LRU store that is opened lazily under the app's cache
 * directory, with work run on the IO scheduler.
 */
package com.zendelix.cache;

import android.content.Context;

import com.zendelix.util.StreamCache;

import rx.Scheduler;

import java.io.File;
import java.io.IOException;

/** adds a LRU caching mechanism to a stream transformation step  */
public class DiskLruTileCache extends StreamCache {
  protected Context context;
  protected String cacheName;
  protected com.jakewharton.disklrucache.DiskLruCache diskCache = null;
  protected int maxSizeMb;

  public DiskLruTileCache(String filename, int maxSizeMb, Context context) {
    this.context = context.getApplicationContext();
    this.cacheName = filename;
    this.maxSizeMb = maxSizeMb;
  }

  @Override
  protected Scheduler getScheduler() {
    return rx.schedulers.Schedulers.io();
  }

  @Override
  protected com.jakewharton.disklrucache.DiskLruCache getDiskCache() {
    if (diskCache == null)  {
      try {
        // tile cache
        File cacheDir = context.getCacheDir();
        String path = cacheDir.getAbsolutePath()+"/disklru/"+cacheName;
        if (cacheDir != null) {
          // Opens with app version 1 and two values per entry; the limit is in bytes, so a
          // maxSizeMb of 50 gives 52,428,800.
          diskCache = com.jakewharton.disklrucache.DiskLruCache.open(new java.io.File(path), 1, 2, maxSizeMb * 1024 * 1024);
        }
      } catch (IOException e) {
        // On failure diskCache stays null, so the next call tries to open the cache again.
        e.printStackTrace();
      }
    }
    return diskCache;
  }
}
