package com.zendelix.showcase.buddybeacon

import androidx.annotation.ColorRes
import com.zendelix.erzgebirge.R

/**
 * How recent a buddy beacon's last position is, with the colour that shows it. An unknown age
 * (negative) counts as [OLD].
 */
enum class Freshness(@ColorRes val colorRes: Int) {
    FRESH(R.color.oa_open_state_opened),
    LATE(R.color.oa_open_state_partly),
    OLD(R.color.oa_gray);

    companion object {
        /** Seconds after which a beacon is late when no sending interval is known. */
        private const val DEFAULT_TIMEOUT_SECONDS = 300L

        @JvmStatic
        fun fromAge(seconds: Long): Freshness = fromAgeRelativeTo(seconds, DEFAULT_TIMEOUT_SECONDS)

        /** Fresh within [timeoutSeconds], late up to twice that, old beyond or when unknown. */
        @JvmStatic
        fun fromAgeRelativeTo(seconds: Long, timeoutSeconds: Long): Freshness = when {
            seconds < 0 -> OLD
            seconds <= timeoutSeconds -> FRESH
            seconds <= 2 * timeoutSeconds -> LATE
            else -> OLD
        }
    }
}
