package com.zendelix.location2

/**
 * How often to request updates from the location sources.
 */
class LocationUpdateInterval(
    interval: Long
) {

    /**
     * Milliseconds.
     */
    val interval: Long? = interval

    /**
     * Higher updates are thinned out.
     */
    val throttledInterval: Long? = interval / 3

    /**
     * Enable or disable the location updates / interval.
     */
    val enabled: Boolean = true

    /**
     * Timeout, in milliseconds.
     */
    val timeout: Long? = null

    /**
     * Whether network and fused fixes are good enough; when not, only GPS fixes are passed on.
     */
    val isCoarseAccepted: Boolean = true

    /**
     * Fixes taken before this elapsed-realtime instant are dropped; null keeps all.
     */
    val minElapsedRealtimeNanos: Long? = null

    /**
     * Minimum time between two emitted fixes, in milliseconds.
     */
    val minEmitIntervalMillis: Long?
        get() = throttledInterval

}
