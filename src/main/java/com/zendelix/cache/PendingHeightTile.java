/*
 * Placeholder tile with a single NaN sample, standing in for a tile that could not be loaded.
 */
package com.zendelix.cache;

public class PendingHeightTile extends HeightTile {

    private long createdAt;
    private boolean wasOffline;

    public PendingHeightTile(String key, double originX, double originY) {
        super(key, originX, originY);

        this.createdAt = System.currentTimeMillis();
        this.wasOffline = !HeightTileLoader.getInstance().isOnline();
    }

    /**
     * Valid for the first 500 ms and never after 5000 ms; in between it expires early only if it
     * was created offline and the device is now online.
     */
    public boolean isValid() {
        if (System.currentTimeMillis() - createdAt < 500) {
            return true;
        } else if (System.currentTimeMillis() - createdAt > 5000) {
            return false;
        }
        return !wasOffline || !HeightTileLoader.getInstance().isOnline();
    }

    @Override
    protected double getValue(int x, int y) {
        return Double.NaN;
    }

    @Override
    protected int getRows() {
        return 1;
    }

    @Override
    protected int getColumns() {
        return 1;
    }
}
