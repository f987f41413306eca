/*
 * Memberless marker type that bounds the tile type of sources, stores and coalescers.
 */
package com.zendelix.elevation;

public interface Tile {
}
