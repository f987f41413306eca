package com.zendelix.showcase.content.verbose

import android.content.Context
import com.zendelix.sdk.objects.ooi.DangerLevels
import com.zendelix.skyline.R

/**
 * Formats danger level descriptions.
 */
object DangerLevelDescriber {

    /**
     * Formats a danger level description.
     *
     * @param context The context.
     * @param dangerLevels The danger levels.
     *
     * @return A description of the given danger levels.
     */
    fun describe(context: Context, dangerLevels: DangerLevels): String {
        return when (dangerLevels.top) {
            1 -> context.getString(com.zendelix.erzgebirge.R.string.avalanche_dangerLevel_1)
            2 -> context.getString(com.zendelix.erzgebirge.R.string.avalanche_dangerLevel_2)
            3 -> context.getString(com.zendelix.erzgebirge.R.string.avalanche_dangerLevel_3)
            4 -> context.getString(com.zendelix.erzgebirge.R.string.avalanche_dangerLevel_4)
            5 -> context.getString(com.zendelix.erzgebirge.R.string.avalanche_dangerLevel_5)
            else -> context.getString(R.string.unknown)
        }
    }
}
