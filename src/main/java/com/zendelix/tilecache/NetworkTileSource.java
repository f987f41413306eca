/*
 * Tile source that always uses the downloader's full load path, which checks its own cache before
 * downloading; reset does nothing.
 */
package com.zendelix.tilecache;

import com.zendelix.util.Cancellable;

import rx.Observable;

public class NetworkTileSource implements LabelTileSource {

    @Override
    public void reset() {
    }

    @Override
    public Observable<SqliteMarkerSource> fetch(final String tileId, double latitude, double longitude, Cancellable cancellable) {
        return LabelTileDownloader.getInstance().loadLabelTile(tileId, false, cancellable);
    }
}
