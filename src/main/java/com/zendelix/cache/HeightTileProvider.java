package com.zendelix.cache;

/**
 * Marker type for sources of height tiles.
 */
public interface HeightTileProvider extends com.zendelix.elevation.TileSource {
}
