/*
 * Delegates every tile request to the HeightTileLoader singleton, which reads its own cache or
 * downloads; reset does nothing.
 */
package com.zendelix.cache;

import com.zendelix.util.Cancellable;

public class DefaultHeightTileProvider implements HeightTileProvider {

    @Override
    public rx.Observable<HeightTile> getTile(String key, double originX, double originY, Cancellable cancellable) {
        return HeightTileLoader.getInstance().getTile(key, originX, originY, cancellable);
    }

    @Override
    public void reset() {

    }
}
