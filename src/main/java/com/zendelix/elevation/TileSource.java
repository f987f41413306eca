package com.zendelix.elevation;

import com.zendelix.util.Cancellable;

public interface TileSource<T extends Tile> {
  /** asynchronously loads the given tile. Returned tile may be null */
  public rx.Observable<T> fetch(String tileName, double lat, double lon, Cancellable cancellable);

  /**
   * Called when the service is reset, after its tile cache has been cleared.
   */
  void reset();
}
