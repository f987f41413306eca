package com.zendelix.elevation;

public enum StoreStatus {
    stored,      // new tile stored
    error,      // tile not stored
    /**
     * Reported when no tile could be obtained for the position at all.
     */
    unavailable
}
