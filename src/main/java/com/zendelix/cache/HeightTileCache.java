/*
 * Holds loaded tiles by key in an access-ordered map, so reads move an entry to the end and
 * iteration runs from least to most recently read. lastTile remembers the latest hit so repeated
 * point queries skip the scan, and validate hides pending placeholders whose isValid has turned
 * false. store evicts entries idle for more than 5000 ms.
 */
package com.zendelix.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class HeightTileCache implements com.zendelix.elevation.TileStore<HeightTile> {

    private LinkedHashMap<String, HeightTile> tiles;
    private HeightTile lastTile = null;

    public HeightTileCache() {
        this.tiles = new LinkedHashMap<String, HeightTile>(10, 0.75f, true);
    }

    /**
     * Scanning values() does not reorder the map; the first tile whose bounds hold the point
     * becomes lastTile even if validate then rejects it.
     */
    public HeightTile findTile(final double x, final double y) {
        HeightTile t = lastTile;
        t = validate(t);

        if (t != null && t.contains(x, y)) {
            return t;
        }

        t = null;
        synchronized (tiles) {
            for (HeightTile tile : tiles.values()) {
                if (tile.contains(x, y)) {
                    lastTile = tile;
                    t = tile;
                    break;
                }
            }
        }

        return validate(t);
    }

    public HeightTile getTile(String key) {
        HeightTile tile;
        synchronized (tiles) {
            tile = lastTile = tiles.get(key);
        }
        return validate(tile);
    }

    @Override
    public void store(String key, HeightTile tile) {
        tile.touch();
        synchronized (tiles) {
            tiles.put(key, tile);
        }
        evictExpired(false);
    }

    public void clear() {
        synchronized (tiles) {
            tiles.clear();
        }
    }

    public void evictExpired(boolean keepLast) {
        long now = System.currentTimeMillis();
        HeightTile t = null;

        synchronized (tiles) {
            for (Iterator<HeightTile> i = tiles.values().iterator(); i.hasNext(); ) {
                t = i.next();
                if (now - t.getLastAccess() > 5000) {
                    i.remove();
                    if (t == lastTile) {
                        lastTile = null;
                    }
                }
            }

            // t is the entry visited last in the first pass, the most recently read one; every
            // other entry is removed, and t as well when it had already expired.
            if (keepLast && t != null) {
                for (Iterator<HeightTile> i = tiles.values().iterator(); i.hasNext(); ) {
                    if (i.next() == t) {
                        continue;
                    }
                    i.remove();
                }
                lastTile = null;
            }
        }
    }

    private HeightTile validate(HeightTile in) {
        if (in == null) {
            return null;
        } else if (in instanceof PendingHeightTile) {
            if (!((PendingHeightTile) in).isValid()) {
                return null;
            }
        }
        return in;
    }

}
