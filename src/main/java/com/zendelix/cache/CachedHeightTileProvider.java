package com.zendelix.cache;

import android.content.Context;

import com.zendelix.util.Cancellable;
import com.zendelix.cache2.DiskCache;

import d.j_2;

import java.io.InputStream;

/**
 * Serves tiles only from the app's files/height/ directory, never from the network.
 */
public class CachedHeightTileProvider implements HeightTileProvider {

    DiskCache storage = null;
    private String directory;

    @Override
    public d.d_2<HeightTile> getTile(final String key, final double originX, final double originY, final Cancellable cancellable) {
        return d.d_2.a(new d.d_2.a_2<HeightTile>() {
            @Override
            public void a(j_2<? super HeightTile> subscriber) {
                // Cancelled, storage-less or unreadable cases all emit null and complete, so
                // subscribers must handle null.
                if (cancellable != null && cancellable.isCancelled()) {
                    subscriber.a_(null);
                    subscriber.V_();
                    return;
                }

                if (getStorage() == null) {
                    subscriber.a_(null);
                    subscriber.V_();
                    return;
                }

                InputStream stream = getStorage().openStream(key + ".vrzh");
                if (stream != null) {
                    BitmapHeightTile tile = BitmapHeightTile.load(stream, key, originX, originY);
                    if (tile != null) {
                        subscriber.a_(tile);
                        subscriber.V_();
                        return;
                    }
                }

                subscriber.a_(null);
                subscriber.V_();
            }
        });

    }

    @Override
    public void reset() {
        if (storage != null) {
            storage.clear();
        }
    }

    protected d.d_2<Boolean> loadIfAvailable(final String key, boolean forceDownload, final Cancellable cancellable) {
        // forceDownload skips the existence check and downloads anyway.
        return (forceDownload ? d.d_2.b(false) : existsInStorage(key)).c(new d.c.e() {
            @Override
            public Object call(Object exists) {
                return loadIfMissing((Boolean) exists);
            }

            public d.d_2<Boolean> loadIfMissing(Boolean exists) {
                if (exists) {
                    return d.d_2.b(true);
                }

                if (cancellable != null && cancellable.isCancelled()) {
                    return d.d_2.b(false);
                }

                return HeightTileLoader.getInstance().saveTile(key, getStorage(), cancellable);
            }
        });
    }


    protected d.d_2<Boolean> existsInStorage(final String key) {
        return d.d_2.a(new d.d_2.a_2<Boolean>() {
            @Override
            public void a(j_2<? super Boolean> subscriber) {
                DiskCache storage = getStorage();

                boolean exists = false;
                if (storage != null) {
                    // A stored error marker counts as present, so a known 404 is not downloaded
                    // again.
                    exists = storage.exists2(key + ".vrzh") || storage.exists2(key + ".vrzh.error");
                }

                subscriber.a_(exists);
                subscriber.V_();
            }
        }).b(d.h.a_2.b());
    }

    /**
     * Built lazily once a context is available; stays null until then.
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
