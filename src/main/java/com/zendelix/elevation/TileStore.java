package com.zendelix.elevation;

/**
 * Receives tiles that a request resolved from any source, keyed by tile name.
 */
public interface TileStore<T extends Tile> {
  /** adds the tile to the store */
  public void store(String name, T tile);
}
