/*
 * Wipes cached Skyline data by resetting the elevation service singleton and then clearing the
 * label tile caches.
 */
package com.zendelix.skyline.misc

import com.zendelix.cache.ElevationService
import com.zendelix.tilecache.LabelTileManager
import kotlin.jvm.JvmStatic

class SkylineDataUtils {
    fun deleteAllSkylineData() {
        ElevationService.getInstance().reset()
        LabelTileManager.getInstance().clearCaches()
    }

    companion object {
        @JvmStatic
        fun newInstance(): SkylineDataUtils {
            return SkylineDataUtils()
        }
    }
}
