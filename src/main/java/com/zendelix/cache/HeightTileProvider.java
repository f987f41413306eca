package com.zendelix.cache;

/**
 * Marker type for sources of height tiles.
 */
public interface HeightTileProvider extends com.zendelix.elevation.TileSource<HeightTile> {

    rx.Observable<HeightTile> getTile(String key, double originX, double originY, com.zendelix.util.Cancellable cancellable);

    /**
     * A provider serves the coalescer's fetch with its tile, keyed by the tile name.
     */
    @Override
    default rx.Observable<HeightTile> fetch(String tileName, double lat, double lon, com.zendelix.util.Cancellable cancellable) {
        return getTile(tileName, lat, lon, cancellable);
    }
}
