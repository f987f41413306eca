package com.zendelix.tilecache;

import com.zendelix.elevation.TileSource;

/**
 * abstract interface for loading label tile data from disk or network
 */
public interface LabelTileSource extends TileSource {
}
